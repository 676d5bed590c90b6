/*
 * Checked exception that Torrent.fromFile throws when reading a torrent file fails, carrying the
 * failure as cause.
 */
package tv.bitx.torrent;

public class TorrentParsingException extends Exception {

    public TorrentParsingException() {
        super();
    }

    public TorrentParsingException(String message) {
        super(message);
    }

    public TorrentParsingException(String message, Throwable cause) {
        super(message, cause);
    }

    public TorrentParsingException(Throwable cause) {
        super(cause);
    }
}
