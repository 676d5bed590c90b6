/*
 * Wraps a single jlibtorrent session that is started in the constructor and kept for the object's
 * lifetime. startDownload adds one torrent to that session and keeps its handle. The buffering
 * methods then reshape piece and file priorities or piece deadlines on that handle, and getStatus
 * reads it back. stopDownload removes the torrent and clears the handle, so startDownload must run
 * before any buffering or status call; otherwise checkTorrentPresent throws
 * TorrentDownloaderException.
 */
package tv.bitx.torrent.downloader;

import com.frostwire.jlibtorrent.Bitfield;
import com.frostwire.jlibtorrent.FileStorage;
import com.frostwire.jlibtorrent.Priority;
import com.frostwire.jlibtorrent.SessionManager;
import com.frostwire.jlibtorrent.TorrentHandle;
import com.frostwire.jlibtorrent.TorrentInfo;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import tv.bitx.torrent.SaveTorrentFromMagnetLinkTask;

public class JLibtorrentDownloader implements TorrentDownloader {

    /**
     * Started once in the constructor and also handed to every magnet-link task, so those tasks
     * run on the same session as the downloads.
     */
    private SessionManager sessionManager;
    /**
     * Null until startDownload and again after stopDownload; checkTorrentPresent guards every
     * method that uses it.
     */
    private TorrentHandle torrentHandle;
    /**
     * Read only by bufferPortionSequentially, which ignores every other file of the torrent.
     */
    private int selectedFileIndex;

    public JLibtorrentDownloader() {
        sessionManager = new SessionManager();
        sessionManager.start();
    }

    @Override
    public void startDownload(File torrentFile, File saveDir, int fileIndex) {
        TorrentInfo torrentInfo = new TorrentInfo(torrentFile);
        sessionManager.download(torrentInfo, saveDir);

        // The handle is looked up by info hash right after adding, so it refers to the torrent
        // just added to the session.
        torrentHandle = sessionManager.find(torrentInfo.infoHash());
        torrentHandle.setAutoManaged(true);
        torrentHandle.resume();

        selectedFileIndex = fileIndex;
    }

    @Override
    public void stopDownload() {
        if (torrentHandle != null) {
            sessionManager.remove(torrentHandle);
            torrentHandle = null;
        }
    }

    @Override
    public SaveTorrentFromMagnetLinkTask saveTorrentFromMagnetLinkTask(
            String magnetLink, String savePath, SaveTorrentFromMagnetLinkTask.Callback callback) {
        SaveTorrentFromMagnetLinkTask task = new SaveTorrentFromMagnetLinkTask(
                sessionManager, magnetLink, savePath, callback);
        // Each call creates its own single-thread pool for the task; the pool ends with the task.
        ExecutorService executor = Executors.newFixedThreadPool(1);
        task.executeOnExecutor(executor);
        // Shutting down only refuses new submissions and does not cancel the task already handed
        // over, so the single thread finishes the task and then lets the pool end.
        executor.shutdown();
        return task;
    }

    @Override
    public void bufferTorrent() throws TorrentDownloaderException {
        // All work on the handle is wrapped so that any Throwable from the native layer reaches
        // callers as a checked TorrentDownloaderException.
        checkTorrentPresent();
        try {
            torrentHandle.resume();
            int piecesCount = torrentHandle.torrentFile().numPieces();
            // Every piece gets priority SEVEN, which also undoes an earlier IGNORE set by
            // bufferPortion or bufferPortionSequentially.
            for (int i = 0; i < piecesCount; ++i) {
                torrentHandle.piecePriority(i, Priority.SEVEN);
            }
        } catch (Throwable e) {
            throw new TorrentDownloaderException(e);
        }
    }

    @Override
    public void bufferPortion(int fromPieceIncluding, int toPieceIncluding)
            throws TorrentDownloaderException {
        checkTorrentPresent();
        try {
            torrentHandle.resume();
            int piecesCount = torrentHandle.torrentFile().numPieces();
            // The range is inclusive at both ends; for example, with 10 pieces, from=5 and to=7
            // give pieces 5, 6 and 7 priority SEVEN and the other seven IGNORE. If from is greater
            // than to, every piece is ignored.
            for (int i = 0; i < piecesCount; ++i) {
                if ((i < fromPieceIncluding) || (i > toPieceIncluding)) {
                    torrentHandle.piecePriority(i, Priority.IGNORE);
                } else {
                    torrentHandle.piecePriority(i, Priority.SEVEN);
                }
            }
        } catch (Throwable e) {
            throw new TorrentDownloaderException(e);
        }
    }

    @Override
    public void bufferPortionSequentially(int fromPieceIncluding, int toPieceIncluding,
            int extraFromPieceIncluding, int extraToPieceIncluding)
                    throws TorrentDownloaderException {
        checkTorrentPresent();
        try {
            torrentHandle.resume();

            // Every file except selectedFileIndex is set to IGNORE first, so pieces that belong
            // only to other files are not fetched.
            FileStorage fileStorage = torrentHandle.torrentFile().files();
            for(int i = 0; i < fileStorage.numFiles(); i++) {
                if (i != selectedFileIndex) {
                    torrentHandle.setFilePriority(i, Priority.IGNORE);
                }
            }

            // Holds the next deadline to hand out, so missing pieces in the main range get
            // deadlines 0, 1, 2 in index order.
            int sequentialShift = 0;

            int piecesCount = torrentHandle.torrentFile().numPieces();
            for (int i = 0; i < piecesCount; ++i) {
                // Example: from=10, to=13, with piece 11 already present; pieces 10, 12 and 13 get
                // deadlines 0, 1 and 2, and piece 11 is skipped because it is already present.
                if ((i >= fromPieceIncluding) && (i <= toPieceIncluding)) {
                    if (!torrentHandle.havePiece(i)) {
                        torrentHandle.setPieceDeadline(i, sequentialShift);
                        sequentialShift += 1;
                    }
                } else if ((i >= extraFromPieceIncluding) && (i <= extraToPieceIncluding)) {
                    // Pieces in the extra range lose any deadline but keep their priority, so they
                    // can still download without being urgent.
                    torrentHandle.resetPieceDeadline(i);
                } else {
                    // Pieces outside both ranges are ignored; if the two ranges overlap, the main
                    // range takes precedence because it is tested first.
                    torrentHandle.piecePriority(i, Priority.IGNORE);
                }
            }
        } catch (Throwable e) {
            throw new TorrentDownloaderException(e);
        }
    }

    @Override
    public void additionallyBufferPieces(int fromPieceIncluding, int toPieceIncluding)
            throws TorrentDownloaderException {
        checkTorrentPresent();
        try {
            torrentHandle.resume();

            // The shift is never increased in this method, so every missing piece in the range
            // gets the same deadline, zero; pieces outside the range are left untouched.
            int sequentialShift = 0;

            int piecesCount = torrentHandle.torrentFile().numPieces();
            for (int i = 0; i < piecesCount; ++i) {
                if ((i >= fromPieceIncluding) && (i <= toPieceIncluding)) {
                    if (!torrentHandle.havePiece(i)) {
                        torrentHandle.setPieceDeadline(i, sequentialShift);
                    }
                }
            }
        } catch (Throwable e) {
            throw new TorrentDownloaderException(e);
        }
    }

    @Override
    public TorrentStatus getStatus() throws TorrentDownloaderException {
        checkTorrentPresent();
        try {
            // QUERY_PIECES asks the session to fill in the pieces bitfield; readPieces depends on
            // it.
            com.frostwire.jlibtorrent.TorrentStatus status = torrentHandle.status(
                    TorrentHandle.StatusFlags.QUERY_PIECES.swig());

            long seeds = status.listSeeds();
            long speed = status.downloadRate();
            double progress = status.progress();
            TorrentStatus.State state = mapStatusState(status.state());

            boolean[] piecesReadiness = readPieces(status);

            return new TorrentStatus(seeds, speed, progress, state, piecesReadiness);
        } catch (Throwable e) {
            throw new TorrentDownloaderException(e);
        }
    }

    /**
     * Shared guard for every method that needs a started torrent; it throws instead of letting a
     * null handle be used.
     */
    private void checkTorrentPresent() throws TorrentDownloaderException {
        if (torrentHandle == null) {
            throw new TorrentDownloaderException("There is not torrent.");
        }
    }

    /**
     * FINISHED and SEEDING both become DOWNLOADING_FINISHED, and any state not listed here falls
     * through to CHECKING_FILES.
     */
    private TorrentStatus.State mapStatusState(com.frostwire.jlibtorrent.TorrentStatus.State state) {
        if (state == com.frostwire.jlibtorrent.TorrentStatus.State.DOWNLOADING_METADATA) {
            return TorrentStatus.State.DOWNLOADING_METADATA;
        } else if (state == com.frostwire.jlibtorrent.TorrentStatus.State.DOWNLOADING) {
            return TorrentStatus.State.DOWNLOADING;
        } else if (state == com.frostwire.jlibtorrent.TorrentStatus.State.FINISHED) {
            return TorrentStatus.State.DOWNLOADING_FINISHED;
        } else if (state == com.frostwire.jlibtorrent.TorrentStatus.State.SEEDING) {
            return TorrentStatus.State.DOWNLOADING_FINISHED;
        } else if (state == com.frostwire.jlibtorrent.TorrentStatus.State.CHECKING_RESUME_DATA) {
            return TorrentStatus.State.CHECKING_RESUME_DATA;
        } else {
            return TorrentStatus.State.CHECKING_FILES;
        }
    }

    /**
     * Copies the bitfield bit by bit into an array of the same length, so index i is true when the
     * session reports piece i as present.
     */
    private boolean[] readPieces(com.frostwire.jlibtorrent.TorrentStatus status) {
        Bitfield bitfield = status.pieces();
        boolean[] piecesReadiness = new boolean[bitfield.swig().size()];

        for(int i = 0; i < bitfield.swig().size(); i++) {
            piecesReadiness[i] = bitfield.swig().get_bit(i);
        }

        return piecesReadiness;
    }

}
