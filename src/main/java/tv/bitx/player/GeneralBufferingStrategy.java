package tv.bitx.player;

import tv.bitx.settings.SettingsProvider;
import tv.bitx.torrent.TorrentService2;

/**
 * Playback as it goes: the preload buffer of the cast settings must be loaded from the playing
 * position on, and the end of the file (where a container keeps its index) too.
 */
public class GeneralBufferingStrategy implements BufferingStrategy {

    private static final int TAIL_BYTES = 10 * 1024 * 1024;

    private final TorrentService2 torrentService;
    private final SettingsProvider settingsProvider;
    private final long length;

    public GeneralBufferingStrategy(TorrentService2 torrentService, SettingsProvider settingsProvider, long lengthMs) {
        this.torrentService = torrentService;
        this.settingsProvider = settingsProvider;
        this.length = lengthMs;
    }

    static double fraction(long positionMs, long lengthMs) {
        return Math.max(0.0, Math.min(1.0, (double) positionMs / lengthMs));
    }

    @Override
    public void buffer(long positionMs) {
        torrentService.seekToPosition(fraction(positionMs, length));
    }

    @Override
    public double bufferingProgress(long positionMs) {
        long preload = settingsProvider.getChromecastPreloadBufferSize() * 1024L * 1024L;
        double progress = torrentService.loadedProgress(fraction(positionMs, length), preload);
        return torrentService.lastBytesLoaded(TAIL_BYTES) ? progress : Math.min(progress, 0.98);
    }
}
