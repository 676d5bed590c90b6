/*
 * Implements the downloader contract by forwarding each call to native methods, while the native
 * side keeps the torrent state. Only the chosen file index is kept in Java, and it is passed to
 * nativeFilterFiles before each sequential buffering call. The status comes back as a
 * space-separated string and is parsed here into TorrentStatus. The magnet-link and
 * additional-buffer operations throw IllegalStateException.
 */
package tv.bitx.torrent.downloader;

import java.io.File;

import tv.bitx.torrent.SaveTorrentFromMagnetLinkTask;

public class NativeLibtorrentDownloader implements TorrentDownloader {

    static {
        System.loadLibrary("torrent-rasterbar");
        System.loadLibrary("torrent");
    }

    /**
     * Stored by startDownload and used only to filter files in bufferPortionSequentially.
     */
    private int fileIndex;

    @Override
    public void startDownload(File torrentFile, File saveDir, int fileIndex) {
        this.fileIndex = fileIndex;

        nativeStartTorrent(torrentFile.getPath(), saveDir.getPath());
    }

    @Override
    public void stopDownload() {
        nativeStopTorrent();
    }

    @Override
    public SaveTorrentFromMagnetLinkTask saveTorrentFromMagnetLinkTask(String magnetLink, String savePath, SaveTorrentFromMagnetLinkTask.Callback callback) {
        throw new IllegalStateException("Not implemented");
    }

    @Override
    public void bufferTorrent() throws TorrentDownloaderException {
        nativeBufferTorrent();
    }

    @Override
    public void bufferPortion(int fromPieceIncluding, int toPieceIncluding) throws TorrentDownloaderException {
        nativeBufferPortion(fromPieceIncluding, toPieceIncluding);
    }

    @Override
    public void bufferPortionSequentially(int fromPieceIncluding, int toPieceIncluding, int extraFromPieceIncluding, int extraToPieceIncluding) throws TorrentDownloaderException {
        // Files are filtered before the sequential ranges are applied on each call, matching the
        // order used by the jlibtorrent implementation.
        nativeFilterFiles(fileIndex);
        nativeBufferPortionSequentially(fromPieceIncluding, toPieceIncluding, extraFromPieceIncluding, extraToPieceIncluding);
    }

    @Override
    public void additionallyBufferPieces(int fromPieceIncluding, int toPieceIncluding) throws TorrentDownloaderException {
        throw new IllegalStateException("Not implemented");
    }

    @Override
    public TorrentStatus getStatus() throws TorrentDownloaderException {
        String rawStatus = nativeGetStatus();
        // Expects exactly four fields: seeds, speed, progress and a state code. For example, "12
        // 34567 0.42 3" yields 12 seeds, speed 34567, progress 0.42 and DOWNLOADING. Any other
        // field count is reported as no torrent, and a field that is not numeric throws
        // NumberFormatException.
        String[] statusParts = rawStatus.split(" ");

        if (statusParts.length != 4) {
            throw new TorrentDownloaderException("There is not torrent.");
        }

        long seeds = Long.parseLong(statusParts[0]);
        long speed = Long.parseLong(statusParts[1]);
        double progress = Double.parseDouble(statusParts[2]);
        TorrentStatus.State state = mapStatusCode(Integer.parseInt(statusParts[3]));

        boolean[] piecesReadiness = nativePiecesReadiness();

        return new TorrentStatus(seeds, speed, progress, state, piecesReadiness);
    }

    /**
     * Codes 4 and 5 both map to DOWNLOADING_FINISHED, and any code not listed falls back to
     * CHECKING_FILES.
     */
    private TorrentStatus.State mapStatusCode(int statusCode) {
        if (statusCode == 2) {
            return TorrentStatus.State.DOWNLOADING_METADATA;
        } else if (statusCode == 3) {
            return TorrentStatus.State.DOWNLOADING;
        } else if (statusCode == 4) {
            return TorrentStatus.State.DOWNLOADING_FINISHED;
        } else if (statusCode == 5) {
            return TorrentStatus.State.DOWNLOADING_FINISHED;
        } else if (statusCode == 7) {
            return TorrentStatus.State.CHECKING_RESUME_DATA;
        } else {
            return TorrentStatus.State.CHECKING_FILES;
        }
    }

    private native void nativeStartTorrent(String torrentFilePath, String saveDirPath);
    private native void nativeStopTorrent();
    private native void nativeBufferTorrent();
    private native void nativeBufferPortion(int fromPiece, int toPiece);
    private native void nativeBufferPortionSequentially(int fromPiece, int toPiece, int extraFromPiece, int extraToPiece);
    private native void nativeFilterFiles(int fileIndex);
    private native String nativeGetStatus();
    private native boolean[] nativePiecesReadiness();

}
