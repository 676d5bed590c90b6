/*
 * Checked exception that downloaders throw for a missing torrent or to wrap any failure from the
 * underlying library.
 */
package tv.bitx.torrent.downloader;

public class TorrentDownloaderException extends Exception {

    public TorrentDownloaderException() {
        super();
    }

    public TorrentDownloaderException(String message) {
        super(message);
    }

    public TorrentDownloaderException(String message, Throwable cause) {
        super(message, cause);
    }

    public TorrentDownloaderException(Throwable cause) {
        super(cause);
    }

}
