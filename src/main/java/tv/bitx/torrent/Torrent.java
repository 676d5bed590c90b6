/*
 * Reads a .torrent file through jlibtorrent's TorrentInfo and keeps the torrent file's path, a
 * name taken from that path, and one File entry for each contained file with its index, path, size
 * and the range of pieces it occupies. fromFile is the only way to build a Torrent. Callers read
 * the File entries to turn positions inside a file into piece numbers. Equality is value-based
 * over the path, the name and every file entry, so two parses of the same file compare equal.
 */
package tv.bitx.torrent;

import android.net.Uri;

import com.frostwire.jlibtorrent.FileStorage;
import com.frostwire.jlibtorrent.TorrentInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tv.bitx.util.Preconditions;
import tv.bitx.util.Utils;

public class Torrent {

    /**
     * Path of the .torrent file as given to fromFile. startDownload and the notification reopen
     * the file through it.
     */
    private final String mFilePath;
    private final String mName;
    /**
     * Built fresh inside fromFile and never handed out directly; getFiles returns only a read-only
     * view of it.
     */
    private final List<File> mFiles;

    public static Torrent fromFile(String filePath) throws TorrentParsingException {
        // The null check runs outside the try, so its failure is not wrapped in
        // TorrentParsingException.
        Preconditions.checkNotNull(filePath);
        try {
            List<File> files = new ArrayList<>();
            TorrentInfo info = new TorrentInfo(new java.io.File(filePath));
            FileStorage fs = info.files();
            for (int i = 0; i < fs.numFiles(); i++) {
                String path = fs.filePath(i);
                long size = fs.fileSize(i);
                // mapFile turns a byte offset inside file i into a torrent-wide piece request. For
                // example, with 1 MiB pieces, a 2 MiB file that starts 3.5 MiB into the torrent
                // begins in piece 3 and ends at byte 5.5 MiB - 1, which is piece 5.
                int startPiece = fs.mapFile(i, 0, 0).piece();
                // The offset of the last byte is size - 1, clamped to 0 so that an empty file maps
                // to its start piece and still counts as one piece.
                int endPiece = fs.mapFile(i, Math.max(size - 1, 0), 0).piece();
                int pieceLength = info.pieceLength();
                files.add(new File(i, path, size, startPiece, endPiece, pieceLength));
            }
            // The name comes from the last path segment of the torrent file, not from the
            // torrent's metadata.
            List<String> pathSegments = Uri.fromFile(new java.io.File(filePath)).getPathSegments();
            String name = Utils.normalizeTorrentFileName(pathSegments.get(pathSegments.size() - 1));
            return new Torrent(filePath, name, files);
        } catch (Throwable t) {
            throw new TorrentParsingException(t);
        }
    }

    private Torrent(String filePath, String name, List<File> files) {
        mFilePath = filePath;
        mName = name;
        mFiles = files;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public String getName() {
        return mName;
    }

    /**
     * Read-only view over the live list; callers cannot add or remove entries through it.
     */
    public List<File> getFiles() {
        return Collections.unmodifiableList(mFiles);
    }

    /**
     * Sums the per-file counts. A piece that straddles two files counts once for each file, so the
     * total can exceed the torrent's real piece count.
     */
    public int getPiecesCount() {
        int count = 0;
        for (File file : mFiles) {
            count += file.getPiecesCount();
        }
        return count;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Torrent torrent = (Torrent) o;

        return mFilePath.equals(torrent.mFilePath) && mName.equals(torrent.mName) && mFiles.equals(torrent.mFiles);

    }

    @Override
    public int hashCode() {
        int result = mFilePath.hashCode();
        result = 31 * result + mName.hashCode();
        result = 31 * result + mFiles.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "Torrent{" +
                "mFilePath='" + mFilePath + '\'' +
                ", mName='" + mName + '\'' +
                ", mFiles=" + mFiles +
                '}';
    }

    /**
     * One file inside the torrent. Pieces are torrent-wide indices, and start and end are both
     * inclusive.
     */
    public static class File {

        private final int mIndex;
        private final String mPath;
        private final long mSize;
        private final int mStartPiece;
        private final int mEndPiece;
        private final int mPieceLength;
        private final int mPiecesCount;

        public File(int index, String path, long size, int startPiece, int endPiece, int pieceLength) {
            mIndex = index;
            mPath = Preconditions.checkNotNull(path);
            mSize = size;
            mStartPiece = startPiece;
            mEndPiece = endPiece;
            mPieceLength = pieceLength;
            // Inclusive range, so start 3 and end 5 give 3 pieces.
            mPiecesCount = mEndPiece - mStartPiece + 1;
        }

        public int getIndex() {
            return mIndex;
        }

        public String getPath() {
            return mPath;
        }

        public long getSize() {
            return mSize;
        }

        public int getStartPiece() {
            return mStartPiece;
        }

        public int getEndPiece() {
            return mEndPiece;
        }

        public int getPieceLength() {
            return mPieceLength;
        }

        public int getPiecesCount() {
            return mPiecesCount;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            File file = (File) o;

            return mIndex == file.mIndex &&
                    mSize == file.mSize &&
                    mStartPiece == file.mStartPiece &&
                    mEndPiece == file.mEndPiece &&
                    mPieceLength == file.mPieceLength &&
                    mPiecesCount == file.mPiecesCount &&
                    mPath.equals(file.mPath);

        }

        @Override
        public int hashCode() {
            // Combines fields with the 31-multiplier scheme; every field it reads is also compared
            // in equals, so the two stay consistent.
            int result = mIndex;
            result = 31 * result + mPath.hashCode();
            result = 31 * result + (int) (mSize ^ (mSize >>> 32));
            result = 31 * result + (int) (mStartPiece ^ (mStartPiece >>> 32));
            result = 31 * result + (int) (mEndPiece ^ (mEndPiece >>> 32));
            result = 31 * result + (int) (mPieceLength ^ (mPieceLength >>> 32));
            result = 31 * result + (int) (mPiecesCount ^ (mPiecesCount >>> 32));
            return result;
        }

        @Override
        public String toString() {
            return "File{" +
                    "mIndex=" + mIndex +
                    ", mPath='" + mPath + '\'' +
                    ", mSize=" + mSize +
                    ", mStartPiece=" + mStartPiece +
                    ", mEndPiece=" + mEndPiece +
                    ", mPieceLength=" + mPieceLength +
                    ", mPiecesCount=" + mPiecesCount +
                    '}';
        }

    }

}
