package tv.bitx.player;

import tv.bitx.torrent.TorrentService2;

/**
 * After a user's seek: a short buffer from the new position is enough to go on playing.
 */
public class SeekBufferingStrategy implements BufferingStrategy {

    private static final long SEEK_BUFFER_BYTES = 4 * 1024 * 1024;

    private final TorrentService2 torrentService;
    private final long length;

    public SeekBufferingStrategy(TorrentService2 torrentService, long lengthMs) {
        this.torrentService = torrentService;
        this.length = lengthMs;
    }

    @Override
    public void buffer(long positionMs) {
        torrentService.seekToPosition(GeneralBufferingStrategy.fraction(positionMs, length));
    }

    @Override
    public double bufferingProgress(long positionMs) {
        return torrentService.loadedProgress(GeneralBufferingStrategy.fraction(positionMs, length), SEEK_BUFFER_BYTES);
    }
}
