package tv.bitx.player;

/**
 * How much of a torrent is buffered ahead of a playing position, and how to ask for it.
 */
public interface BufferingStrategy {

    /** Asks the torrent for what playing from {@code positionMs} needs. */
    void buffer(long positionMs);

    /** From 0 to 1: how much of that is loaded. */
    double bufferingProgress(long positionMs);
}
