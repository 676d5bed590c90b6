/*
 * Keeps one torrent file parsed from string fields: the constructor turns size and piece bounds
 * into numbers and takes the extension from the path, and setProgress feeds the byte count that
 * getProgress and isDownloaded compare with size.
 */
package tv.bitx.model;

import tv.bitx.util.BitXLog;

public class FileData {
    private String path;
    private String extension;
    private long size;
    private long downloaded;
    private int startPiece;
    private int endPiece;
    private int piecesNumber;
    private long pieceLength;

    public FileData(String path, String size, String startPiece, String endPiece, String pieceLength) {
        this.path = path;
        // An empty size string means zero; any other unparsable string throws
        // NumberFormatException here, outside the try blocks.
        this.size = (size.isEmpty()) ? 0 : Long.valueOf(size);
        try {
            // Without a dot, lastIndexOf returns -1, so the whole path is kept: "a.mkv" gives
            // "mkv", "README" gives "README".
            this.extension = path.substring(path.lastIndexOf(".") + 1);
        } catch (Exception e) {
            this.extension = "";
        }
        try {
            this.startPiece = Integer.valueOf(startPiece);
            this.endPiece = Integer.valueOf(endPiece);
            // The count is the plain difference, so start 3 and end 7 give 4; a failed parse
            // leaves this and the later fields at 0.
            this.piecesNumber = this.endPiece - this.startPiece;
            this.pieceLength = Long.valueOf(pieceLength);
        } catch (Exception e) {
            BitXLog.e("FileData", e.toString());
        }
        this.downloaded = 0;
    }

    public boolean isDownloaded() {
        return (this.size == this.downloaded);
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
        this.extension = path.substring(path.lastIndexOf(".") + 1);
    }

    public String getExtension() {
        return this.extension;
    }

    public long getSize() {
        return this.size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public float getDownloaded() {
        return this.downloaded;
    }

    public void setProgress(long val) {
        this.downloaded = val;
    }

    public float getProgress() {
        return (float) this.downloaded / (float) this.size;
    }

    public int getStartPiece() {
        return startPiece;
    }

    public int getEndPiece() {
        return endPiece;
    }

    public int getPiecesNumber() {
        return piecesNumber;
    }

    public long getPieceLength() {
        return pieceLength;
    }
}
