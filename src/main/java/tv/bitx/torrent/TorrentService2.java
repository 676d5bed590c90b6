/*
 * Runs one torrent download for bound clients and keeps a snapshot of its state for the player and
 * the UI. startDownload hands the torrent to a TorrentDownloader. A single-thread scheduler then
 * polls the downloader every 1.5 seconds and chooses which pieces to prioritize: the whole
 * torrent, the whole target file in audio mode, or a window ahead of the playback piece plus the
 * file's tail. It posts each result to the main-thread Handler. The snapshot fields are written by
 * those posted runnables and by the start and stop calls, after which the foreground notification
 * and the listeners are updated. Seeks arrive through a volatile field read by the next poll, and
 * stopDownload ends polling, clears the state and may delete the downloaded files.
 */
package tv.bitx.torrent;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.videolan.libvlc.util.AndroidUtil;
import org.videolan.vlc.VLCApplication;

import tv.bitx.media.R;
import tv.bitx.media.TorrentManager;
import tv.bitx.settings.SettingsProvider;
import tv.bitx.torrent.downloader.JLibtorrentDownloader;
import tv.bitx.torrent.downloader.TorrentDownloader;
import tv.bitx.torrent.downloader.TorrentStatus;
import tv.bitx.ui.torrent.TorrentActivity;
import tv.bitx.util.BitXLog;
import tv.bitx.util.Preconditions;
import tv.bitx.util.Utils;

public class TorrentService2 extends Service {

    private static final String TAG = TorrentService2.class.getSimpleName();

    /**
     * Created with the service, so it runs on the thread that constructs Android services (the
     * main thread). Poll results are posted here so the snapshot fields are written on that thread
     * rather than on the scheduler thread.
     */
    private final Handler handler = new Handler();
    private final IBinder binder = new LocalBinder();
    /**
     * A plain list, so the same listener added twice is notified twice, and remove drops one
     * occurrence.
     */
    private final List<Listener> listeners = new ArrayList<>();

    private TorrentDownloader downloader;

    private StateType stateType;
    private Torrent torrent;
    private Torrent.File targetFile;
    private long seeds;
    private long speed;
    private double progress;
    /**
     * Torrent-wide readiness flags indexed by piece number. startDownload sizes a placeholder, and
     * each applied poll replaces it with the downloader's array. The query methods below read
     * whatever the last poll delivered.
     */
    private boolean[] piecesReadiness;

    private SettingsProvider settingsProvider;

    /**
     * Volatile because the poller thread advances it while startDownload and stopDownload reset it
     * from the caller's thread.
     */
    private volatile int currentPiece;
    /**
     * Written by seekToPosition from any thread and consumed and reset by the poller thread.
     */
    private volatile double seekPosition;

    private boolean audioMode;
    /**
     * Read by the poller on every tick. startDownload and stopDownload both clear it, so
     * enableWholeTorrent only has effect when called after a download has started.
     */
    private boolean wholeTorrent;
    /** True only while startDownloadInAudioMode starts its download. */
    private boolean startingInAudioMode;

    private NotificationHolder notificationHolder;
    private ScheduledExecutorService executor;

    @Override
    public void onCreate() {
        super.onCreate();
        // The downloader and the initial IDLE snapshot are set up only once per service instance.
        if (downloader == null) {

            settingsProvider = ((VLCApplication) getApplicationContext()).getSettingsProvider();

            downloader = new JLibtorrentDownloader();

            stateType = StateType.IDLE;
            torrent = null;
            targetFile = null;
            seeds = 0;
            speed = 0;
            progress = 0.0;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system does not recreate the service after killing it; it lives through its
        // bindings.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Polling and the download end with the service.
        stopDownload();
        super.onDestroy();
    }

    /**
     * Takes effect on the next poll: the downloader is asked to buffer every piece, and it is
     * asked again after the download finishes.
     */
    public void enableWholeTorrent() {
        wholeTorrent = true;
    }

    public void startDownloadInAudioMode(Torrent torrent, Torrent.File targetFile) {
        // Both modes are set before the call, and the flag keeps startDownload from resetting them
        // to video defaults.
        audioMode = true;
        wholeTorrent = false;
        startingInAudioMode = true;
        startDownload(torrent, targetFile);
        startingInAudioMode = false;
    }

    public void startDownload(final Torrent newTorrent, final Torrent.File newTargetFile) {
        BitXLog.d(TAG, "Start torrent downloading, torrent = " + newTorrent + ", targetFile = " + newTargetFile);
        // A plain start is a video download: an earlier audio download's modes don't carry over.
        if (!startingInAudioMode) {
            audioMode = false;
            wholeTorrent = false;
        }
        // When the same torrent is still active, the downloader keeps its session and only the
        // polling restarts. The old scheduler is shut down and its not-yet-run posted updates are
        // dropped. The downloader is not told about a different target file on this path.
        if (newTorrent.equals(torrent) && stateType != StateType.IDLE && stateType != StateType.ERROR) {
            if (executor != null) {
                executor.shutdown();
            }
            handler.removeCallbacksAndMessages(null);
        } else {
            // stopDownload clears both modes, so they are saved here and restored after it.
            // stopDownload may also delete the previous target's files.
            boolean storedAudioMode = audioMode;
            boolean storedWholeTorrent = wholeTorrent;
            stopDownload();
            audioMode = storedAudioMode;
            wholeTorrent = storedWholeTorrent;
            // Placeholder so the query methods have an array before the first poll replaces it.
            piecesReadiness = new boolean[newTorrent.getPiecesCount()];
            java.io.File torrentFile = new java.io.File(newTorrent.getFilePath());
            java.io.File saveDir = new java.io.File(settingsProvider.getTorrentStorageDirectory());
            downloader.startDownload(torrentFile, saveDir, newTargetFile.getIndex());
        }
        // The state is reported as DOWNLOADING immediately, before the first poll reports the real
        // downloader state.
        stateType = StateType.DOWNLOADING;
        torrent = newTorrent;
        targetFile = newTargetFile;
        seeds = 0;
        speed = 0;
        progress = 0.0;
        // Playback buffering begins at the target file's first piece until a seek or a loaded
        // window moves it.
        currentPiece = targetFile.getStartPiece();

        // A fresh scheduler is made for every start, because a shut-down executor cannot be
        // reused.
        executor = Executors.newScheduledThreadPool(1);
        executor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // Ticks that fire after a shutdown do nothing.
                if (!executor.isShutdown()) {
                    try {
                        final TorrentStatus status = downloader.getStatus();
                        double progressValue = status.getProgress();
                        final StateType type = toStateType(status.getState());
                        // Piece prioritization and the per-file progress only happen while pieces
                        // are being downloaded. In the other states the downloader's own overall
                        // progress is reported.
                        if (status.getState() == TorrentStatus.State.DOWNLOADING) {
                            // Double.MIN_VALUE marks "no pending seek". Any other value, including
                            // the field's initial 0.0, is consumed once. Example: target pieces
                            // 100..199 at position 0.25 give piece 125, and then the first
                            // not-yet-ready piece from 125 up to 199 becomes currentPiece.
                            if (seekPosition != Double.MIN_VALUE) {
                                currentPiece = pieceForPosition(seekPosition);
                                currentPiece = Math.max(currentPiece, newTargetFile.getStartPiece());
                                currentPiece = firstMissingPiece(currentPiece, newTargetFile.getEndPiece());
                                seekPosition = Double.MIN_VALUE;
                            }

                            int pieceLength = newTargetFile.getPieceLength();
                            // The setting is scaled by 1024*1024, so it is read as MiB. Example:
                            // 16 MiB over 1 MiB pieces gives a window of 16 pieces past
                            // currentPiece, clipped at the file's end piece.
                            long preloadBufferSize = settingsProvider.getTorrentPreloadBufferSize() * 1024 * 1024;
                            int endPreloadPiece = Math.min(newTargetFile.getEndPiece(),
                                    currentPiece + (int) Math.round((double) preloadBufferSize / pieceLength));


                            if (wholeTorrent) {
                                downloader.bufferTorrent();
                            } else {
                                // Audio mode asks for the whole target file at once instead of a
                                // sliding window.
                                if (audioMode) {
                                    downloader.bufferPortion(
                                            newTargetFile.getStartPiece(),
                                            newTargetFile.getEndPiece()
                                    );
                                } else {
                                    // The window gets sequential priority within the target file's
                                    // bounds.
                                    downloader.bufferPortionSequentially(
                                            currentPiece,
                                            endPreloadPiece,
                                            newTargetFile.getStartPiece(),
                                            newTargetFile.getEndPiece()
                                    );
                                    // Once the whole window is ready, the next tick's window
                                    // starts at this window's last piece, so buffering walks
                                    // forward through the file.
                                    if (isPortionLoaded(currentPiece, endPreloadPiece)) {
                                        currentPiece = endPreloadPiece;
                                    }

                                    // also buffer the last 10 MB of the target file (this task's
                                    // own, since a stop on the main thread clears the field)
                                    int end = newTargetFile.getEndPiece();
                                    // Example: with 2 MiB pieces the tail is 5 pieces, so pieces
                                    // end-5 to end are requested (six pieces), never starting
                                    // before the file's first piece.
                                    int start = Math.max(
                                            newTargetFile.getStartPiece(),
                                            newTargetFile.getEndPiece() - (int)(10*1024*1024 / newTargetFile.getPieceLength())
                                    );
                                    downloader.additionallyBufferPieces(start, end);
                                }
                            }
                            // Recalculate progress from the target file's pieces
                            boolean[] pieces = status.getPiecesReadiness();
                            int loadedPieces = 0;
                            // Example: 30 ready pieces out of the target's 100 give a progress of
                            // 0.3. Pieces of other files are ignored.
                            for (int i = newTargetFile.getStartPiece(); i <= newTargetFile.getEndPiece(); i++) {
                                if (pieces[i]) {
                                    loadedPieces++;
                                }
                            }
                            progressValue = (double) loadedPieces / newTargetFile.getPiecesCount();
                            BitXLog.d("###", "progress = " + progressValue);
                        }
                        if (type == StateType.DOWNLOADING_FINISHED && wholeTorrent) {
                            downloader.bufferTorrent();
                        }
                        // Copied into a final local so the main-thread runnable can read the value
                        // computed on this thread.
                        final double postedProgress = progressValue;
                        // Applied on the main thread. stopDownload and a restart remove runnables
                        // that have not run yet, and the check below skips any that run after a
                        // shutdown.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!executor.isShutdown()) {
                                    stateType = type;
                                    seeds = status.getSeeds();
                                    speed = status.getSpeed();
                                    progress = postedProgress;
                                    piecesReadiness = status.getPiecesReadiness();

                                    // Progress goes to the notification only while one is shown
                                    // and the state is neither IDLE nor ERROR.
                                    if (type != StateType.IDLE
                                            && type != StateType.ERROR
                                            && notificationHolder != null) {
                                        notificationHolder.updateNotificationProgress(postedProgress);
                                    }

                                    notifyListeners();
                                }
                            }
                        });
                    } catch (Exception e) {
                        BitXLog.e(TAG, "Torrent service exception.", e);
                        // On a polling failure the snapshot turns to ERROR without a torrent, and
                        // polling ends. The downloader session and the notification stay as they
                        // are until a later startDownload or stopDownload, which always goes
                        // through stopDownload because the torrent is now null.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                stateType = StateType.ERROR;
                                torrent = null;
                                targetFile = null;
                                seeds = 0;
                                speed = 0;
                                progress = 0.0;
                                notifyListeners();
                            }
                        });
                        executor.shutdown();
                    }
                }
            }
        }, 0, 1500, TimeUnit.MILLISECONDS);
        // Must come after torrent and targetFile are assigned, because the notification reads
        // both.
        showNotification();
    }

    public SaveTorrentFromMagnetLinkTask saveTorrentFromMagnetLinkTask(
            String uri,
            String path,
            SaveTorrentFromMagnetLinkTask.Callback callback) {
        // Delegates to the downloader; the task's result is delivered through the callback.
        return downloader.saveTorrentFromMagnetLinkTask(uri, path, callback);
    }

    public boolean isAudioMode() {
        return audioMode;
    }

    public void stopDownload() {
        // Polling is stopped and pending posted updates are dropped before the fields are cleared,
        // so a late poll result cannot refill them.
        if (executor != null) {
            executor.shutdown();
        }
        handler.removeCallbacksAndMessages(null);
        downloader.stopDownload();
        removeNotification();
        stateType = StateType.IDLE;
        torrent = null;
        // The first directory of the target path selects which storage entries get deleted. It
        // stays empty when the path has no directory part or starts with "/", and an empty value
        // selects every non-.torrent entry. With no target file nothing was downloaded, and
        // nothing is deleted.
        String firstDirectoryName = "";
        boolean downloaded = targetFile != null;
        if (targetFile != null) {
            // Example: the target path "Movie/part1.mkv" gives "Movie".
            int firstSlashIndex = targetFile.getPath().indexOf("/");
            if (firstSlashIndex > 0) {
                firstDirectoryName = targetFile.getPath().substring(0, firstSlashIndex);
            }
            targetFile = null;
        }
        seeds = 0;
        speed = 0;
        progress = 0.0;
        currentPiece = 0;
        audioMode = false;
        wholeTorrent = false;
        // Listeners hear the IDLE state before any files are deleted.
        notifyListeners();
        if (downloaded) {
            deleteTorrentFiles(firstDirectoryName);
        }
    }

    /**
     * Position is a fraction of the target file from 0.0 to 1.0. It is applied only on the next
     * poll while the downloader reports DOWNLOADING.
     */
    public void seekToPosition(double position) {
        seekPosition = position;
    }

    /**
     *
     * @param position position in file from 0.0 to 1.0 (end)
     * @param bytes number of bytes after the position to check
     * @return the loaded fraction of the pieces in that range
     */
    public double loadedProgress(double position, long bytes) {
        // Valid only while a download is active, since it needs a target file.
        if (stateType == StateType.IDLE || stateType == StateType.ERROR) {
            throw new IllegalStateException("The service doesn't load a torrent.");
        }
        if(position < 0.0 || position > 1.0){
            throw new IllegalArgumentException("The value " + position + " is not a valid position.");
        }
        // Example: 1 MiB pieces and bytes = 3 MiB check startPos..startPos+3, four pieces, capped
        // at the file's end piece.
        // Position 1.0 is one past the file's end piece, so the start is kept within the file.
        int startPos = Math.min(pieceForPosition(position), targetFile.getEndPiece());
        int startOffset = (int)(bytes / targetFile.getPieceLength());
        int endPos = Math.min(targetFile.getEndPiece(), startPos + startOffset);
        int loadedPieces = 0;
        for (int i = startPos; i <= endPos; i++) {
            if (piecesReadiness[i]) {
                loadedPieces++;
            }
        }
        // With a non-negative byte count, endPos is never below startPos, so the divisor is at
        // least 1.
        return (double) loadedPieces / (endPos - startPos + 1);
    }

    /**
     * Counts pieces across all given files. Pieces beyond the readiness array count as missing but
     * still add to the total. Example: files of 10 and 5 pieces with 6 ready give 0.4.
     */
    public double loadedProgress(List<Torrent.File> files) {
        int totalPieces = 0;
        int loadedPieces = 0;
        for (Torrent.File file : files) {
            for (int i = file.getStartPiece(); i <= file.getEndPiece(); i++) {
                if (i < piecesReadiness.length && piecesReadiness[i]) {
                    loadedPieces++;
                }
            }
            totalPieces += file.getPiecesCount();
        }
        return (double) loadedPieces / totalPieces;
    }

    /**
     * Fraction of the file's inclusive piece range that is ready, read from the last poll's flags.
     */
    public double loadedProgress(Torrent.File file) {
        int loadedPieces = 0;
        for (int i = file.getStartPiece(); i <= file.getEndPiece(); i++) {
            if (piecesReadiness[i]) {
                loadedPieces++;
            }
        }
        return (double) loadedPieces / file.getPiecesCount();
    }

    /**
     * Integer division picks the tail. Example: 4 MiB over 1 MiB pieces with end piece 199 checks
     * pieces 195..199 and returns true only if all of them are ready.
     */
    public boolean lastBytesLoaded(int bytesCount) {
        for (int i = Math.max(targetFile.getStartPiece(), targetFile.getEndPiece() - bytesCount / targetFile.getPieceLength());
             i <= targetFile.getEndPiece(); i++) {
            if (!piecesReadiness[i]) {
                return false;
            }
        }
        return true;
    }

    public StateType getStateType() {
        return stateType;
    }

    /**
     * Returns null-free data only in the active states; IDLE and ERROR throw instead.
     */
    public Torrent getTorrent() {
        if (stateType == StateType.IDLE || stateType == StateType.ERROR) {
            throw new IllegalStateException("The service doesn't have a torrent.");
        }
        return torrent;
    }

    public Torrent.File getTargetFile() {
        if (stateType == StateType.IDLE || stateType == StateType.ERROR) {
            throw new IllegalStateException("The service doesn't have a target file.");
        }
        return targetFile;
    }

    public long getSeeds() {
        return seeds;
    }

    public long getSpeed() {
        return speed;
    }

    public double getProgress() {
        return progress;
    }

    public void addListener(Listener listener) {
        listeners.add(Preconditions.checkNotNull(listener));
    }

    public void removeListener(Listener listener) {
        listeners.remove(Preconditions.checkNotNull(listener));
    }

    /**
     * Maps a fraction to a torrent-wide piece. Example: target pieces 100..199 at 0.5 give 150,
     * while 1.0 gives 200, one past the end.
     */
    private int pieceForPosition(double position) {
        return targetFile.getStartPiece() + (int) (targetFile.getPiecesCount() * position);
    }

    private void showNotification() {
        // Tapping the notification reopens TorrentActivity for this torrent file. CLEAR_TOP and
        // SINGLE_TOP reuse an existing instance instead of stacking a new one.
        Intent intent = new Intent(this, TorrentActivity.class);
        intent.setAction("SHOW_STATUS_ACTION");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setData(Uri.fromFile(new java.io.File(torrent.getFilePath())));
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new NotificationCompat.Builder(this)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.ic_stat_bitx)
                .setAutoCancel(false)
                .setOngoing(true)
                .setContentText("Downloading...")
                .setContentTitle("Torrent download")
                .setPriority(Integer.MAX_VALUE)
                .build();

        // On Jelly Bean and later, custom collapsed and expanded views show the target file's name
        // as the title.
        if (AndroidUtil.isJellyBeanOrLater()) {
            notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
            String title = Utils.normalizeTorrentFileName(targetFile.getPath());
            RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.rss_torrent_notification);
            contentView.setTextViewText(com.staticads.R.id.title, title);
            RemoteViews bigView = new RemoteViews(getPackageName(), R.layout.rss_torrent_download_notification_expanded);
            bigView.setTextViewText(com.staticads.R.id.title, title);
            notification.contentView = contentView;
            notification.bigContentView = bigView;
        }
        // Keeps the service in the foreground under notification id 1. The holder gets the same id
        // so its progress updates replace this notification.
        startForeground(1, notification);
        notificationHolder = new NotificationHolder(notification, 1, audioMode, this);
    }

    private void removeNotification() {
        // Leaves the foreground state and removes the notification, so later progress updates are
        // skipped.
        stopForeground(true);
        notificationHolder = null;
    }

    /**
     * Any downloader state other than the four named ones maps to CHECKING_FILES, so this never
     * yields IDLE or ERROR.
     */
    private StateType toStateType(TorrentStatus.State state) {
        return state == TorrentStatus.State.DOWNLOADING_METADATA ? StateType.DOWNLOADING_METADATA :
                state == TorrentStatus.State.DOWNLOADING ? StateType.DOWNLOADING :
                        state == TorrentStatus.State.DOWNLOADING_FINISHED ? StateType.DOWNLOADING_FINISHED :
                                state == TorrentStatus.State.CHECKING_RESUME_DATA ? StateType.CHECKING_RESUME_DATA :
                                        StateType.CHECKING_FILES;
    }

    private void notifyListeners() {
        // Iterates the live list, so a listener that adds or removes listeners during the callback
        // makes the iteration throw ConcurrentModificationException.
        for (Listener listener : listeners) {
            listener.onStateChanged();
        }
    }

    private void deleteTorrentFiles(@NonNull String firstDirectory) {
        // Nothing is deleted when removal is turned off or when the last progress is meant to be
        // kept.
        if (!settingsProvider.isRemovingFilesEnabled() || settingsProvider.isSaveLastProgress()) {
            return;
        }
        java.io.File storagePath = new java.io.File(settingsProvider.getTorrentStorageDirectory());
        if (!storagePath.exists()) {
            return;
        }
        List<String> files = new ArrayList<>();
        java.io.File[] storageFiles = storagePath.listFiles();
        if (storageFiles != null) {
            // Only top-level entries of the storage directory are examined, and .torrent files are
            // always kept. The match is a case-insensitive substring, so "Movie" also matches "My
            // Movie 2".
            for (java.io.File file : storageFiles) {
                if (!file.getAbsolutePath().endsWith(".torrent")) {
                    String fileName = file.getName();
                    if (firstDirectory.isEmpty() || fileName.toLowerCase().contains(firstDirectory.toLowerCase())) {
                        files.add(file.getAbsolutePath());
                    }
                }
            }
            TorrentManager.getInstance().scheduleTorrentFilesDeletion(files);
            TorrentManager.getInstance().deleteScheduledFiles();
        }
    }

    /**
     * Both ends are inclusive, and an empty range (start above end) counts as loaded.
     */
    public boolean isPortionLoaded(int startPiece, int endPiece) {
        for (int i = startPiece; i <= endPiece; i++) {
            if (!piecesReadiness[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the first piece in the inclusive range that is not ready, or endPiece when all are
     * ready. Example: with 120..199 ready except 130, a start of 120 gives 130.
     */
    private int firstMissingPiece(int startPiece, int endPiece) {
        for (int i = startPiece; i <= endPiece; i++) {
            if (!piecesReadiness[i]) {
                endPiece = i;
                break;
            }
        }
        return endPiece;
    }

    /**
     * Lets clients bound in the same process get the service object directly and call its methods.
     */
    public class LocalBinder extends Binder {

        public TorrentService2 getService() {
            return TorrentService2.this;
        }

    }

    /**
     * IDLE covers the time before a start and after a stop, and ERROR follows a polling failure.
     * The other values mirror the downloader's reported state.
     */
    public static enum StateType {
        IDLE,
        CHECKING_RESUME_DATA,
        CHECKING_FILES,
        DOWNLOADING_METADATA,
        DOWNLOADING,
        DOWNLOADING_FINISHED,
        ERROR
    }

    /**
     * Called after each applied poll result and from stopDownload. It carries no data, so
     * listeners read the getters.
     */
    public static interface Listener {

        void onStateChanged();

    }

}
