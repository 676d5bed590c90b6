/*
 * Immutable snapshot of a torrent's seeds, download speed, progress, mapped state and per-piece
 * readiness. The constructor is package-private, so only the downloaders in this package create
 * instances.
 */
package tv.bitx.torrent.downloader;

public class TorrentStatus {

    public static enum State {
        CHECKING_RESUME_DATA,
        CHECKING_FILES,
        DOWNLOADING_METADATA,
        DOWNLOADING,
        DOWNLOADING_FINISHED
    }

    private final long seeds;
    private final long speed;
    private final double progress;
    private final State state;
    private final boolean[] piecesReadiness;

    TorrentStatus(long seeds, long speed, double progress, State state,
                  boolean[] piecesReadiness) {
        this.seeds = seeds;
        this.speed = speed;
        this.progress = progress;
        this.state = state;
        this.piecesReadiness = piecesReadiness;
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

    public State getState() {
        return state;
    }

    /**
     * Returns the stored array itself, so a caller that changes it also changes what every other
     * holder of this snapshot sees.
     */
    public boolean[] getPiecesReadiness() {
        return piecesReadiness;
    }

}
