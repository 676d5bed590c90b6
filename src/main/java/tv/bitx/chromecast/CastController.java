package tv.bitx.chromecast;

import android.content.Context;
import android.os.Handler;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.util.ArrayList;
import java.util.List;

import org.videolan.vlc.VLCApplication;

import tv.bitx.player.BufferingStrategy;
import tv.bitx.player.GeneralBufferingStrategy;
import tv.bitx.player.SeekBufferingStrategy;
import tv.bitx.settings.SettingsProvider;
import tv.bitx.torrent.Torrent;
import tv.bitx.torrent.TorrentService2;
import tv.bitx.util.BitXLog;

/**
 * This class is maintaining Chromecast internals.
 *
 */
public class CastController {

    private final static String TAG = CastController.class.getSimpleName();

    private final List<EventListener> eventListeners = new ArrayList<>();
    /**
     * Bound to the looper of the thread that builds the controller, so the polling runnable runs
     * on that thread.
     */
    private final Handler handler = new Handler();

    private final SettingsProvider settingsProvider;

    /**
     * This interface is for widgets to react on controller situations.
     */
    public interface EventListener {
        void onStatusChanged();
    }

    /**
     * Registered for CastSession only, so each Session passed in can be cast to CastSession.
     */
    private final SessionManagerListener<CastSession> sessionListener = new SessionManagerListener() {
        @Override
        public void onSessionEnded(Session session, int error) { handleEnded((CastSession) session, error); }
        @Override
        public void onSessionEnding(Session session) { handleEnding((CastSession) session); }
        @Override
        public void onSessionResumeFailed(Session session, int error) { handleResumeFailed((CastSession) session, error); }
        @Override
        public void onSessionResumed(Session session, boolean wasSuspended) { handleResumed((CastSession) session, wasSuspended); }
        @Override
        public void onSessionResuming(Session session, String sessionId) { handleResuming((CastSession) session, sessionId); }
        @Override
        public void onSessionStartFailed(Session session, int error) { handleStartFailed((CastSession) session, error); }
        @Override
        public void onSessionStarted(Session session, String sessionId) { handleStarted((CastSession) session, sessionId); }
        @Override
        public void onSessionStarting(Session session) { handleStarting((CastSession) session); }
        @Override
        public void onSessionSuspended(Session session, int reason) { handleSuspended((CastSession) session, reason); }

        public void handleStarting(CastSession castSession) {}
        // Polling starts when a session starts or resumes. It stops when the session ends or is
        // suspended, and both of those also call killFfmpeg.
        public void handleStarted(CastSession castSession, String sessionId) {
            startStatusPolling();
        }
        public void handleStartFailed(CastSession castSession, int error) {}
        public void handleEnding(CastSession castSession) {}
        public void handleEnded(CastSession castSession, int error) {
            VLCApplication.getInstance().killFfmpeg();
            stopStatusPolling();
        }
        public void handleResuming(CastSession castSession, String sessionId) {}
        public void handleResumed(CastSession castSession, boolean wasSuspended) {
            startStatusPolling();
        }
        public void handleResumeFailed(CastSession castSession, int error) {}
        public void handleSuspended(CastSession castSession, int reason) {
            VLCApplication.getInstance().killFfmpeg();
            stopStatusPolling();
        }
    };

    private CastContext castContext;

    private TorrentService2 torrentService;

    /**
     * -1 means no user seek is pending. seekChromecast sets it, and the polling loop resets it
     * once the seek is sent.
     */
    private int chromecastSeekPosition = -1;
    private boolean buffering;
    private double bufferingProgress;

    public CastController(Context context, SettingsProvider settingsProvider) {
        try {
            // getSharedInstance throws when Google Play Services or Cast is unavailable.
            // castContext then stays null, and the polling loop checks for that.
            castContext = CastContext.getSharedInstance(context);
        } catch (Exception e) {
            // No or broken Google Cast. No Google Play Services etc.
            castContext = null;
        }

        if (castContext != null) {
            castContext.getSessionManager().addSessionManagerListener(sessionListener, CastSession.class);
        }

        this.settingsProvider = settingsProvider;
    }

    //** Implementation of media controllers **//

    /**
     * This should be used when seeking is initiated via a user gesture. E.g during automatic seeking
     * because of buffering we should not call this.
     *
     * @param position position to seek to
     */
    public void seekChromecast(int position) {
        chromecastSeekPosition = position;
    }

    /**
     * Gets the position to which chromecast should be seeked.
     *
     * @return the seek position, or -1 if none is pending
     */
    public int getChromecastSeekPosition() {
        return chromecastSeekPosition;
    }


    public long getDownloadedBytes() {
        if (torrentService == null) {
            return 0;
        }

        Torrent.File tf = torrentService.getTargetFile();

        double loadedProgress = torrentService.loadedProgress(tf);
        // Estimate is file size times the loaded fraction. For example, 200,000,000 bytes at 0.25
        // gives 50,000,000.
        return (long)(tf.getSize() * loadedProgress);
    }

    //** Query functions **//

    /**
     * Returns the downloading speed in bytes per second.
     *
     * @return the downloading speed
     */
    public long getSpeed() {
        // TODO torrentService might be null.
        return torrentService.getSpeed();
    }

    /**
     * Returns how much is needed to buffer before showing can resume.
     *
     * When this reaches 1.0 return resume the cast player. This does not mean
     * actual percentage of downloaded file.
     *
     * @return the buffering progress
     */
    public double getBufferingProgress() {
        return bufferingProgress;
    }

    /**
     * Returns whether this is a torrent or not.
     *
     * @return true if a torrent is active
     */
    public boolean isTorrent() {
        // A service that is set but IDLE does not count, so no polling starts for it.
        return torrentService != null && torrentService.getStateType() != TorrentService2.StateType.IDLE;
    }

    //** Settings setters **/

    public void setTorrentService(TorrentService2 torrentService) {
        this.torrentService = torrentService;

        // Forwards every torrent state change to all registered event listeners.
        torrentService.addListener(new TorrentService2.Listener() {
            @Override
            public void onStateChanged() {
                for (EventListener listener: eventListeners) {
                    listener.onStatusChanged();
                }
            }
        });
    }

    public void clearTorrentService() {
        this.torrentService = null;
    }

    //** Bind/unbind listeners **//

    /**
     * You need to unbind listener when it dies.
     *
     * @param listener listener to add
     */
    public void addEventListener(EventListener listener) {
        // The controller holds the listener until removeEventListener is called.
        this.eventListeners.add(listener);
    }

    /**
     * You need to unbind listener when it dies.
     *
     * @param listener listener to remove
     */
    public void removeEventListener(EventListener listener) {
        this.eventListeners.remove(listener);
    }

    //** Central refresh loop **//

    private void startStatusPolling() {
        // Clears any earlier loop first, so at most one polling runnable is queued.
        stopStatusPolling();

        // isTorrent is checked only here, so a session that started before a torrent became active
        // polls only after the next start or resume.
        if (!isTorrent()) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                // Rescheduled before any work, so an early return or an exception below still
                // keeps the one-second loop running until stopStatusPolling.
                handler.postDelayed(this, 1000);

                try {
                    if (torrentService == null || castContext == null) {
                        return;
                    }

                    final CastSession currentCastSession = castContext.getSessionManager().getCurrentCastSession();
                    if (currentCastSession == null || !currentCastSession.isConnected()) {
                        return;
                    }

                    RemoteMediaClient mediaClient = currentCastSession.getRemoteMediaClient();
                    if (mediaClient == null) {
                        return;
                    }

                    long length = mediaClient.getStreamDuration();
                    // A duration of 0 means the receiver has not reported a length yet, so this
                    // tick is skipped.
                    if (length == 0) {
                        // We still don't now how long is the object.
                        BitXLog.w(TAG, "The length is 0.");
                        return;
                    }

                    BufferingStrategy strategy;
                    long position;
                    // A pending seek replaces the receiver's position. One above 5000 ms takes the
                    // seek strategy; a smaller one, near the start, the general strategy.
                    if (chromecastSeekPosition > 5000) {
                        // If we have seek position we should use it and not current chromecast position
                        // because it might not be updated.
                        strategy = new SeekBufferingStrategy(torrentService, length);
                        position = chromecastSeekPosition;
                    } else {
                        strategy = new GeneralBufferingStrategy(torrentService, settingsProvider, length);
                        position = chromecastSeekPosition != -1 ? chromecastSeekPosition : mediaClient.getApproximateStreamPosition();
                    }

                    strategy.buffer(position);
                    bufferingProgress = strategy.bufferingProgress(position);
                    BitXLog.d(TAG, "Buffering " + bufferingProgress);

                    // Playback is held while progress is below 0.99 and the torrent is still
                    // downloading. Once it leaves DOWNLOADING, playback is never held here.
                    if (bufferingProgress < 0.99 && torrentService.getStateType() == TorrentService2.StateType.DOWNLOADING) {
                        // We need to pause. We are not in IDLE. Not finished.
                        if (mediaClient.isPlaying()) {
                            mediaClient.pause();
                        }
                        buffering = true;
                    } else {

                        // Leaving a buffering pause clears the pending seek. If the receiver is
                        // paused, it seeks to the position used for buffering and plays.
                        if (buffering) {
                            // Automatic seek for buffering
                            bufferingProgress = 1.0;
                            chromecastSeekPosition = -1;
                            buffering = false;
                            if (mediaClient.isPaused()) {
                                // If we are paused we should play again.
                                mediaClient.seek(position);
                                mediaClient.play();
                            }
                        } else if (chromecastSeekPosition != -1) {
                            // Manual user seek. We need to do some interruption.
                            bufferingProgress = 1.0;
                            // A user seek that needed no pause is sent at once, with play, and the
                            // pending position is cleared.
                            chromecastSeekPosition = -1;
                            mediaClient.seek(position);
                            mediaClient.play();
                        }
                    }

                    // Reached on each tick that gets past the early returns, so roughly once a
                    // second while connected.
                    for (EventListener listener : eventListeners) {
                        listener.onStatusChanged();
                    }
                } catch (Throwable e) {
                    // We should not crash.
                    BitXLog.e(TAG, e.getMessage());
                }
            }
        });
    }

    /**
     * A null token removes every callback and message on this handler, which only carries the
     * polling runnable.
     */
    private void stopStatusPolling() {
        // stop any recurring tasks
        handler.removeCallbacksAndMessages(null);
    }
}
