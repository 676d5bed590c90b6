/*
 * Resolves a magnet link into a .torrent file with jlibtorrent on a background thread. The
 * constructor appends a fixed tracker list to the link. doInBackground adds the torrent to the
 * session with extra DHT bootstrap nodes, polls once a second until metadata arrives, and writes
 * that metadata with the torrent's trackers next to its save path. While it waits, a progress
 * estimate built from elapsed time and download rate changes goes to onProgressChanged, and the
 * result goes to onSuccess with the file path or to onError; a cancelled task reports nothing.
 */
package tv.bitx.torrent;

import android.os.AsyncTask;

import com.frostwire.jlibtorrent.AddTorrentParams;
import com.frostwire.jlibtorrent.AnnounceEntry;
import com.frostwire.jlibtorrent.ErrorCode;
import com.frostwire.jlibtorrent.Pair;
import com.frostwire.jlibtorrent.SessionManager;
import com.frostwire.jlibtorrent.TorrentHandle;
import com.frostwire.jlibtorrent.TorrentInfo;
import com.frostwire.jlibtorrent.swig.torrent_handle;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;

import tv.bitx.util.BitXLog;

/**
 * Creates .torrent file from a magnet link.
 */
public class SaveTorrentFromMagnetLinkTask extends AsyncTask<Void, SaveTorrentFromMagnetLinkTask.ProgressInfo, String> {

    private static final String TAG = SaveTorrentFromMagnetLinkTask.class.getSimpleName();

    /**
     * Each entry is checked against the magnet text exactly as written and appended in that same
     * form, so an entry the link already holds in this form is not added twice.
     */
    private static final String[] TRACKERS = {
            "http%3A%2F%2F9.rarbg.com%3A2710%2Fannounce",
            "http%3A%2F%2Fannounce.torrentsmd.com%3A6969%2Fannounce",
            "http%3A%2F%2Fbt.careland.com.cn%3A6969%2Fannounce",
            "http%3A%2F%2Fexplodie.org%3A6969%2Fannounce",
            "http%3A%2F%2Fmgtracker.org%3A2710%2Fannounce",
            "http%3A%2F%2Ftracker.tfile.me%2Fannounce",
            "http%3A%2F%2Ftracker.torrenty.org%3A6969%2Fannounce",
            "http%3A%2F%2Ftracker.trackerfix.com%2Fannounce",
            "http%3A%2F%2Fwww.mvgroup.org%3A2710%2Fannounce",
            "udp%3A%2F%2F9.rarbg.com%3A2710%2Fannounce",
            "udp%3A%2F%2F9.rarbg.me%3A2710%2Fannounce",
            "udp%3A%2F%2F9.rarbg.to%3A2710%2Fannounce",
            "udp%3A%2F%2Fcoppersurfer.tk%3A6969%2Fannounce",
            "udp%3A%2F%2Fexodus.desync.com%3A6969%2Fannounce",
            "udp%3A%2F%2Fglotorrents.pw%3A6969%2Fannounce",
            "udp%3A%2F%2Fopen.demonii.com%3A1337%2Fannounce",
            "udp%3A%2F%2Ftracker.coppersurfer.tk%3A6969%2Fannounce",
            "udp%3A%2F%2Ftracker.glotorrents.com%3A6969%2Fannounce",
            "udp%3A%2F%2Ftracker.leechers-paradise.org%3A6969%2Fannounce",
            "udp%3A%2F%2Ftracker.openbittorrent.com%3A80%2Fannounce",
            "udp%3A%2F%2Ftracker.opentrackr.org%3A1337%2Fannounce",
            "udp%3A%2F%2Ftracker.publicbt.com%3A80%2Fannounce",
            "udp%3A%2F%2Ftracker4.piratux.com%3A6969%2Fannounce"
    };

    /**
     * These methods are called on the main thread from onProgressUpdate and onPostExecute.
     */
    public interface Callback {
        void onProgressChanged(String currentFileName, double totalProgress);

        void onSuccess(String torrentPath);

        void onError();
    }

    private final Callback callback;
    private final SessionManager sessionManager;
    private final String magnetLink;
    private final String savePath;
    // Initialized in onPreExecute().
    private long startTime;
    // Last version of download rate. Required for tracking download rate changes.
    private int lastDownloadRate;

    // Moments of download rate changes, used to estimate the progress during torrent resolving.
    // -1 means the moment has not happened yet.
    private long rateRiseStartTime = -1;
    private long rateDropTime = -1;
    private long rateRecoveryTime = -1;

    public SaveTorrentFromMagnetLinkTask(SessionManager sessionManager, String magnetLink, String savePath, Callback callback) {
        // Example: a link that already contains the first entry gets every other entry added as
        // "&tr=" plus the entry, and the first one skipped.
        for (int i = 0; i < TRACKERS.length; i++) {
            if (!magnetLink.contains(TRACKERS[i])) {
                magnetLink += "&tr=" + TRACKERS[i];
            }
        }

        this.sessionManager = sessionManager;
        this.magnetLink = magnetLink;
        this.savePath = savePath;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        // Taken on the main thread before the work starts; it is the base of the 150-second clock
        // in onProgressUpdate.
        startTime = System.currentTimeMillis();
    }

    @Override
    protected String doInBackground(Void... params) {
        String torrentPath = null;

        try {
            AddTorrentParams addTorrentParams = AddTorrentParams.createInstance();
            addTorrentParams.savePath(savePath);
            // dhtNodes() gives a copy, so the nodes are added to it and it is set back.
            java.util.ArrayList<Pair<String, Integer>> dhtNodes = addTorrentParams.dhtNodes();
            dhtNodes.add(new Pair<>("router.bittorrent.com", 6881));
            dhtNodes.add(new Pair<>("router.utorrent.com", 6881));
            dhtNodes.add(new Pair<>("router.bitcomet.com", 6881));
            dhtNodes.add(new Pair<>("dht.transmissionbt.com", 6881));
            addTorrentParams.dhtNodes(dhtNodes);
            addTorrentParams.url(magnetLink);
            ErrorCode errorCode = new ErrorCode();
            torrent_handle torrentHandle = sessionManager.swig().add_torrent(addTorrentParams.swig(), errorCode.swig());
            TorrentHandle torrent = new TorrentHandle(torrentHandle);
            while (torrent.isValid() && torrent.torrentFile() == null && !isCancelled()) {
                try {
                    // Each second sends the torrent name and current download rate to
                    // onProgressUpdate; an interrupt is logged and polling goes on.
                    publishProgress(new ProgressInfo(torrent.name(), torrent.status().downloadRate()));
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if (isCancelled()) {
                // A cancelled resolve removes the torrent without writing a file, and
                // onPostExecute then skips both callbacks.
                sessionManager.remove(torrent);
            } else {
                // -1000 is a sentinel rate that onProgressUpdate reads as finished, reporting
                // progress 1.0.
                publishProgress(new ProgressInfo(torrent.name(), -1000));
                // The save path and the name are joined with no separator. Example: save path
                // "/x/" and name "Movie" give "/x/Movie.torrent".
                String path = torrent.savePath() + torrent.name() + ".torrent";
                // The metadata holds no trackers: the magnet link's ones are written with it.
                TorrentInfo torrentInfo = torrent.torrentFile();
                for (AnnounceEntry tracker : torrent.trackers()) {
                    torrentInfo.addTracker(tracker.url());
                }
                OutputStream out = null;
                try {
                    out = new BufferedOutputStream(new FileOutputStream(path));
                    out.write(torrentInfo.bencode());
                    out.close();
                } finally {
                    if (out != null) {
                        out.close();
                    }
                }
                // Once the file is written the torrent is removed from the session, as on cancel,
                // so the session does not keep it.
                sessionManager.remove(torrent);
                torrentPath = path;
            }
        } catch (Exception e) {
            // Any failure, including a write error, leaves torrentPath null, which onPostExecute
            // reports as onError.
            BitXLog.d(TAG, "An exception during a magnet link resolving.", e);
        }

        return torrentPath;
    }

    @Override
    protected void onProgressUpdate(ProgressInfo... progressInfo) {
        if (!isCancelled()) {
            ProgressInfo info = progressInfo[0];
            if (info.downloadRate == -1000) {
                // Done, 100% progress.
                callback.onProgressChanged(info.name, 1.0);
            } else {
                // Records at most three moments, each set once and in order: the first rise above
                // the previous rate, which starts at 0, then a drop after that rise, then a rise
                // after that drop. Each moment starts its own weighted clock below.
                if (info.downloadRate > lastDownloadRate && rateRiseStartTime == -1) {
                    // First rise.
                    rateRiseStartTime = System.currentTimeMillis();
                } else if (info.downloadRate < lastDownloadRate && rateRiseStartTime != -1 && rateDropTime == -1) {
                    // Drop.
                    rateDropTime = System.currentTimeMillis();
                } else if (info.downloadRate > lastDownloadRate && rateDropTime != -1 && rateRecoveryTime == -1) {
                    // Rise after the drop.
                    rateRecoveryTime = System.currentTimeMillis();
                }
                lastDownloadRate = info.downloadRate;

                // Time since start weighs up to 0.4 over 150 s and each rate moment up to 0.2 over
                // 30 s, so the estimate reaches 1.0 only when all four periods have fully run.
                // Example: 60 s after start, with a rise 30 s ago and no drop, gives 0.4 ×
                // sqrt(60000/150000) ≈ 0.253 plus 0.2, about 0.453.
                double initialTimePassedWeight = computeProgressWeight(startTime, 150000, 0.4);
                double downloadRateRiseWeight = computeProgressWeight(rateRiseStartTime, 30000, 0.2);
                double downloadRateDropWeight = computeProgressWeight(rateDropTime, 30000, 0.2);
                double downloadRateRecoveryWeight = computeProgressWeight(rateRecoveryTime, 30000, 0.2);
                double totalProgressWeight = initialTimePassedWeight + downloadRateRiseWeight + downloadRateDropWeight + downloadRateRecoveryWeight;
                callback.onProgressChanged(info.name, totalProgressWeight);
            }
        }
    }

    /**
     * Weight is being increasing to desiredWeight for desiredTimeMillis by square root function.
     *
     * @param startTimeMillis  the beginning of the period of interest.
     * @param desiredTimeMillis the ending of the period of interest.
     * @param desiredWeight    the end value of weight.
     * @return a weight in a range from 0.0 to <code>desiredWeight</code>.
     */
    private double computeProgressWeight(long startTimeMillis, long desiredTimeMillis, double desiredWeight) {
        if (startTimeMillis == -1) {
            // Not started yet.
            return 0.0;
        } else {
            // Elapsed time is capped at desiredTimeMillis, so the result never exceeds
            // desiredWeight; the square root makes it grow fast at first and slowly near the end.
            // Example: a quarter of the period gives half the weight.
            double timePassed = Math.min(System.currentTimeMillis() - startTimeMillis, desiredTimeMillis);
            return Math.sqrt(timePassed) / Math.sqrt(desiredTimeMillis) * desiredWeight;
        }
    }

    @Override
    protected void onPostExecute(String torrentFile) {
        if (!isCancelled()) {
            if (torrentFile != null) {
                callback.onSuccess(torrentFile);
            } else {
                callback.onError();
            }
        }
    }

    /**
     * Carries one poll's torrent name and download rate from the worker thread to
     * onProgressUpdate.
     */
    static class ProgressInfo {

        private final String name;
        private final int downloadRate;

        private ProgressInfo(String name, int downloadRate) {
            this.name = name;
            this.downloadRate = downloadRate;
        }

    }

}
