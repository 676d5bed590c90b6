/*
 * Defines the contract the UI uses for one torrent at a time: start and stop it, fetch a torrent
 * file from a magnet link, steer which pieces download and in what order, and poll a status
 * snapshot. Both implementations treat piece ranges as inclusive at both ends.
 */
package tv.bitx.torrent.downloader;

import java.io.File;

import tv.bitx.torrent.SaveTorrentFromMagnetLinkTask;

public interface TorrentDownloader {

    void startDownload(File torrentFile, File saveDir, int fileIndex);
    void stopDownload();

    SaveTorrentFromMagnetLinkTask saveTorrentFromMagnetLinkTask(
            String magnetLink,
            String savePath,
            SaveTorrentFromMagnetLinkTask.Callback callback);

    void bufferTorrent() throws TorrentDownloaderException;
    void bufferPortion(int fromPiece, int toPiece) throws TorrentDownloaderException;
    void bufferPortionSequentially(int fromPiece, int toPiece, int extraFromPiece, int extraToPiece) throws TorrentDownloaderException;
    void additionallyBufferPieces(int fromPiece, int toPiece) throws TorrentDownloaderException;

    TorrentStatus getStatus() throws TorrentDownloaderException;

}
