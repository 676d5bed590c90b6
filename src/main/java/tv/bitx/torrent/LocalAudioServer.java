package tv.bitx.torrent;

import android.os.Handler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.videolan.vlc.VLCApplication;

import tv.bitx.nanohttpd.IHTTPSession;
import tv.bitx.nanohttpd.NanoHTTPD;
import tv.bitx.nanohttpd.response.Response;
import tv.bitx.nanohttpd.response.Status;
import tv.bitx.settings.SettingsProvider;
import tv.bitx.util.BitXLog;

public class LocalAudioServer extends NanoHTTPD {

    private static final String TAG = LocalAudioServer.class.getSimpleName();

    public static final int PORT = 1240;
    /**
     * A request path after this URL names a file relative to the torrent storage directory.
     */
    public static final String URL = "http://127.0.0.1:" + PORT + "/";

    private SettingsProvider settingsProvider;
    private Handler handler;
    /**
     * Paths whose download is complete, written by handler checks and read by serving threads,
     * hence the concurrent map; it is cleared on every request.
     */
    private ConcurrentMap<String, Boolean> readyFiles;
    /**
     * volatile so serving threads and the handler thread see the newest request at once; a change
     * makes older waits and their pending checks stop.
     */
    private volatile String lastRequestedPath;

    private TorrentService2 torrentService;

    public LocalAudioServer(SettingsProvider settingsProvider) {
        super(PORT);

        this.settingsProvider = settingsProvider;
        this.handler = new Handler();
        this.readyFiles = new ConcurrentHashMap<>();
    }

    public void setTorrentService(TorrentService2 torrentService) {
        BitXLog.d(TAG, "Set torrent service, " + String.valueOf(torrentService != null));
        this.torrentService = torrentService;
    }

    public void clearTorrentService() {
        BitXLog.d(TAG, "Clear torrent service.");
        torrentService = null;
    }

    @Override
    public Response serve(IHTTPSession session) {
        BitXLog.d(TAG, "Serve uri " + session.getUri());

        // Drops the leading slash. An empty path, as for a bare "/", falls back to the path of the
        // media VLCApplication holds, also without its leading slash. Example: "/Show/ep1.mp3"
        // becomes "Show/ep1.mp3".
        StringBuilder sb = new StringBuilder(session.getUri().replaceFirst("/", ""));
        if (sb.length() < 1) {
            sb.append(VLCApplication.getInstance().getMedia().getUri().getPath());
            if (sb.toString().startsWith("/")) {
                sb.deleteCharAt(0);
            }
        }
        final String requestedPath = sb.toString();

        lastRequestedPath = requestedPath;

        // Discards checks still queued for an earlier request before this one starts waiting.
        handler.removeCallbacksAndMessages(null);
        readyFiles.clear();

        // Poll until the requested file is fully loaded, another file is requested or the server
        // stops.
        while (lastRequestedPath.equals(requestedPath) && !readyFiles.containsKey(requestedPath) && isAlive()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!lastRequestedPath.equals(requestedPath)) {
                        // Last added file has been changed.
                        BitXLog.d(TAG, "Last added file has been changed.");
                        return;
                    }

                    if (isTorrentServiceActive()) {
                        Torrent torrent = torrentService.getTorrent();
                        for (Torrent.File torrentFile : torrent.getFiles()) {
                            if (torrentFile.getPath().equals(requestedPath)) {
                                // Switches the download to this file only when the service targets
                                // another one, so repeated checks do not restart it.
                                if (!torrentService.getTargetFile().getPath().equals(requestedPath)) {
                                    torrentService.startDownloadInAudioMode(torrent, torrentFile);
                                }

                                // The file counts as complete only when the loaded fraction from
                                // byte 0 to its size is exactly 1.0; the whole torrent is then
                                // enabled and the path is marked ready.
                                double progress = torrentService.loadedProgress(0, torrentFile.getSize());
                                if (progress == 1.0) {
                                    torrentService.enableWholeTorrent();
                                    readyFiles.put(requestedPath, true);
                                    break;
                                }
                            }
                        }
                    } else {
                        BitXLog.w(TAG, "Torrent service is not active.");
                        BitXLog.w(TAG, String.valueOf(torrentService != null));
                        if (torrentService != null) {
                            BitXLog.w(TAG, String.valueOf(torrentService.getStateType() != TorrentService2.StateType.ERROR));
                            BitXLog.w(TAG, String.valueOf(torrentService.getStateType() != TorrentService2.StateType.IDLE));
                        }
                    }
                }
            });

            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                BitXLog.w(TAG, "", e);
                break;
            }
        }

        // The loop also ends when the server stops or the thread is interrupted; in every such
        // case the path is not ready, and the client gets 404.
        if (!lastRequestedPath.equals(requestedPath) || !readyFiles.containsKey(requestedPath)) {
            return Response.newFixedLengthResponse(Status.NOT_FOUND, "application/unknown", "File not found");
        }

        File file = new File(settingsProvider.getTorrentStorageDirectory() + "/" + requestedPath);
        // Comparing canonical paths rejects a request such as "../x" that resolves outside the
        // storage directory.
        if (!isInsideDirectory(new File(settingsProvider.getTorrentStorageDirectory()), file)) {
            return Response.newFixedLengthResponse(Status.NOT_FOUND, "application/unknown", "File not found");
        }
        if (!file.exists()) {
            return Response.newFixedLengthResponse(Status.NOT_FOUND, "application/unknown", "File not found");
        }

        try {
            Response response = newFileResponse(file);
            BitXLog.d(TAG, "Returned file response for " + requestedPath);
            return response;
        } catch (IOException e) {
            BitXLog.w(TAG, "Exception during building file response.", e);
        }

        return Response.newFixedLengthResponse(Status.NOT_FOUND, "application/unknown", "File not found");
    }

    private boolean isTorrentServiceActive() {
        return torrentService != null &&
                torrentService.getStateType() != TorrentService2.StateType.ERROR &&
                torrentService.getStateType() != TorrentService2.StateType.IDLE;
    }

    /**
     * A trailing separator is added before the prefix test, so that "/a/torrents/" does not match
     * "/a/torrents2/f". Any IOException counts as outside.
     */
    private static boolean isInsideDirectory(File directory, File file) {
        try {
            String directoryPath = directory.getCanonicalPath();
            if (!directoryPath.endsWith(File.separator)) {
                directoryPath += File.separator;
            }
            return file.getCanonicalPath().startsWith(directoryPath);
        } catch (IOException e) {
            BitXLog.w(TAG, "Cannot resolve requested path.", e);
            return false;
        }
    }

    /**
     * The open stream and the file's length are handed to the response as its body and content
     * length.
     */
    private Response newFileResponse(File file) throws IOException {
        return Response.newFixedLengthResponse(Status.OK, "application/unknown",
                new FileInputStream(file), file.length());
    }

}
