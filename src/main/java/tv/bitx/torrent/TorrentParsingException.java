package tv.bitx.torrent;

/**
 * Checked exception for a torrent file that cannot be read or parsed. fromFile wraps the
 * underlying cause.
 */
public class TorrentParsingException extends Exception {

    public TorrentParsingException() {
        super();
    }

    public TorrentParsingException(String s) {
        super(s);
    }

    public TorrentParsingException(String s, Throwable throwable) {
        super(s, throwable);
    }

    public TorrentParsingException(Throwable throwable) {
        super(throwable);
    }
}
