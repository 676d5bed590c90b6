package tv.bitx.chromecast;

import android.os.Handler;

import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.videolan.vlc.VLCApplication;

import tv.bitx.nanohttpd.IHTTPSession;
import tv.bitx.nanohttpd.NanoHTTPD;
import tv.bitx.nanohttpd.response.Response;
import tv.bitx.nanohttpd.response.Status;
import tv.bitx.util.BitXLog;
import tv.bitx.util.Utils;

/**
 * Serves a playlist and its segment files from the playlist's directory. It pauses the receiver
 * while the next segment is not yet on disk and resumes it once the segment exists.
 */
public class WebServerPlaylist extends NanoHTTPD {

    private static final String TAG = WebServerPlaylist.class.getSimpleName();
    private RemoteMediaClient remoteClient;
    private File currentFile = null;
    private File playlistFile;
    /**
     * Atomic because it is set on the main thread and read on the server thread.
     */
    private AtomicBoolean paused = new AtomicBoolean(false);

    public WebServerPlaylist(File file, RemoteMediaClient remoteClient) {
        // Fixed port, so only one instance can listen at a time.
        super(1234);
        this.remoteClient = remoteClient;
        this.currentFile = file;
        this.playlistFile = file;
    }

    /**
     * Replaces the receiver client and playlist, and resets the segment directory to the
     * playlist's.
     */
    public void setFileAndClient(File file, RemoteMediaClient client) {
        this.remoteClient = client;
        this.currentFile = file;
        this.playlistFile = file;
    }

    @Override
    public Response serve(IHTTPSession session) {
        Response response = null;
        FileInputStream fileStream = null;
        try {
            String uri = session.getUri();
            BitXLog.d(TAG, "Serving uri: " + uri);
            // Short URIs such as "/" get the playlist; longer ones name a segment.
            if (uri.length() > 2) {
                // This is the parent of the last served file, which starts as the playlist's
                // directory.
                String prefix = currentFile.getParentFile().getAbsolutePath();
                File requestedFile = new File(prefix + uri);
                // Canonical paths resolve "..", so a URI cannot reach files outside prefix.
                if (!isInsideDirectory(requestedFile, new File(prefix))) {
                    BitXLog.w(TAG, "Requested file is outside of the playlist directory: " + uri);
                    return Response.newFixedLengthResponse(Status.NOT_FOUND, "application/x-mpegURL", "File not found");
                }
                currentFile = requestedFile;
                BitXLog.d(TAG, "processing file: " + currentFile);
                // A segment may not exist yet, so this polls once a second until it appears or the
                // server stops. The player's state is read on the main thread, so each pass looks
                // at the state that the pass before asked for.
                final AtomicInteger playerState = new AtomicInteger(100);
                while (!currentFile.exists() && this.isAlive()) {
                    BitXLog.d(TAG, "The " + currentFile + " is not yet ready, wait for it.");
                    try {
                        // Wait for file.
                        Thread.sleep(1000);
                        // user might hit pause, we should break if playback has been stopped
                        // RemoteMediaClient is called on the main thread, so the state is read
                        // there.
                        Handler handler = new Handler(VLCApplication.getInstance().getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                playerState.set(remoteClient.getPlayerState());
                            }
                        });

                        // Only idle or unknown states, which sort below PLAYING, end the wait.
                        if (playerState.get() < MediaStatus.PLAYER_STATE_PLAYING) {
                            break;
                        }
                    } catch (InterruptedException ie) {
                        BitXLog.w(TAG, "Unexpected interrupted exception.");
                        break;
                    }
                }
                fileStream = new FileInputStream(currentFile);
                // getting next segment index
                String name = Utils.getNameWithoutExtension(uri);
                // e.g. name "seg12" gives "12", so the next segment is prefix + "seg13.mp4". A
                // name with no trailing digits gives "", and parseInt then throws
                // NumberFormatException: the file is then served with no next segment to wait for.
                String segmentNumberStr = getTrailingNumber(name);
                int segmentNumber = Integer.parseInt(segmentNumberStr);
                String nameNoIndex = name.substring(0, name.length() - segmentNumberStr.length());
                final String nextSegmentFilePath = prefix + nameNoIndex + (segmentNumber + 1) + ".mp4";
                BitXLog.d(TAG, "Next segment file: " + nextSegmentFilePath);
                // if file doesn't exist we should pause streaming; the playlist's last segment has
                // no next one to wait for
                if (!(new File(nextSegmentFilePath).exists())
                        && isInPlaylist(nameNoIndex + (segmentNumber + 1) + ".mp4")) {
                    BitXLog.d(TAG, "Next segment file is not loaded");
                    Handler handler = new Handler(VLCApplication.getInstance().getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                remoteClient.pause();
                                paused.set(true);
                            } catch (Throwable t) {
                                // ignored
                            }
                        }
                    });
                } else {
                    // if we paused, we need to continue playing
                    if (paused.get()) {
                        Handler handler = new Handler(VLCApplication.getInstance().getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    remoteClient.play();
                                    paused.set(false);
                                } catch (Throwable t) {
                                    // ignored
                                }
                            }
                        });
                    }
                }
            } else { // playlist
                fileStream = new FileInputStream(playlistFile);
            }

        } catch (IOException | NumberFormatException e) {
            BitXLog.e(TAG, "Exception serving file: " + currentFile.toString(), e);
        }
        if (fileStream == null) {
            return Response.newFixedLengthResponse(Status.NOT_FOUND, "application/x-mpegURL", "File not found");
        }
        response = Response.newChunkedResponse(Status.OK, "application/x-mpegURL", fileStream);

        // Add CORS header to response in order
        // to load Ok cross domain
        response.addHeader("Access-Control-Allow-Origin", "*");
        response.addHeader("Content-Type", "application/x-mpegURL");
        return response;
    }

    /** True when the served playlist names this segment. */
    private boolean isInPlaylist(String segment) throws IOException {
        return Utils.inputstreamToCharsetString(new FileInputStream(playlistFile), "UTF-8").contains(segment);
    }

    private static boolean isInsideDirectory(File file, File dir) throws IOException {
        String base = dir.getCanonicalPath();
        // The trailing separator keeps "/a/b" from matching a sibling such as "/a/bc".
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Returns the digits at the end of name, or "" if it ends in none.
     */
    private String getTrailingNumber(String name) {
        int i = name.length();
        while (i > 0 && Character.isDigit(name.charAt(i - 1))) {
            i--;
        }
        return name.substring(i);
    }

}
