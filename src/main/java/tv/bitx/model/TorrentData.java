/*
 * Describes one torrent and the file picked from it: paths, piece range and length, download
 * counters, status, state, subtitles and movie metadata. Instances are built empty with the
 * declared defaults, copied from another instance, or filled from explicit values. They move
 * between Android components through a Parcel that writeToParcel fills and the Parcel constructor
 * drains in the same field order. The map and the arrays are written as a count followed by their
 * items.
 */
package tv.bitx.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

import tv.bitx.providers.MovieMetaProvider;
import tv.bitx.ui.torrent.TorrentActivity;

public class TorrentData implements Parcelable {
    public String torrentPath = "";
    public String filePath = "";
    public String fileName = "";
    public long length = 0;
    public int startPiece;
    public int endPiece;
    public int pieces = 0;
    public long piece_length = 0;
    public long downloaded = 0;
    public long seeds = 0;
    public long speed = 0;
    public String thumbnailLocation;
    public String normalizedName;
    public TorrentDownloadStatus status = TorrentDownloadStatus.ADDED;
    public String message = "";
    public TorrentActivity.TorrentState torrentState = TorrentActivity.TorrentState.unknown;
    public float torrentStateProgress = 0;
    public HashMap<String, SubData> subtitles = new HashMap<>();
    public MovieMetaProvider.MetaData metaData;
    public String shareUrl;

    /**
     * fileIndexes and fileNames are set only outside the constructors, so each stays null until
     * then; a parcel round trip turns an empty array into null.
     */
    public int[] fileIndexes;
    public String[] fileNames;

    public TorrentData() {
        // fields keep their declared defaults
    }

    /**
     * Copies field by field; the subtitles map and metaData are shared references rather than
     * copies, so changes made through one instance show in the other, and thumbnailLocation,
     * fileIndexes and fileNames stay null.
     */
    public TorrentData(TorrentData torrentData) {
        this.torrentPath = torrentData.torrentPath;
        this.filePath = torrentData.filePath;
        this.fileName = torrentData.fileName;
        this.length = torrentData.length;
        this.startPiece = torrentData.startPiece;
        this.endPiece = torrentData.endPiece;
        this.pieces = torrentData.pieces;
        this.piece_length = torrentData.piece_length;
        this.downloaded = torrentData.downloaded;
        this.seeds = torrentData.seeds;
        this.speed = torrentData.speed;
        this.status = torrentData.status;
        this.message = torrentData.message;
        this.torrentState = torrentData.torrentState;
        this.torrentStateProgress = torrentData.torrentStateProgress;
        this.subtitles = torrentData.subtitles;
        this.metaData = torrentData.metaData;
        this.shareUrl = torrentData.shareUrl;
        this.normalizedName = torrentData.normalizedName;
    }

    public TorrentData(String torrentPath, String file, long length, int startPiece, int endPiece, int pieces,
                       long piece_length, long downloaded, long seeds, TorrentData.TorrentDownloadStatus status,
                       String message) {
        this.torrentPath = torrentPath;
        // Going through setFilePath also sets fileName, which a direct field assignment would
        // leave empty.
        this.setFilePath(file);
        this.length = length;
        this.startPiece = startPiece;
        this.endPiece = endPiece;
        this.pieces = pieces;
        this.piece_length = piece_length;
        this.downloaded = downloaded;
        this.seeds = seeds;
        this.speed = 0;
        this.status = status;
        this.message = message;
        this.torrentState = TorrentActivity.TorrentState.unknown;
        this.torrentStateProgress = 0;
    }

    public String getFilePath() {
        return this.filePath;
    }

    public void setFilePath(String file) {
        this.filePath = file;
        this.fileName = file;
        // Keeps the text after the last '/', so "dl/show/ep1.mkv" gives fileName "ep1.mkv", and
        // with no slash the whole string is the name; a null file throws NullPointerException
        // here.
        int ind = this.fileName.lastIndexOf('/');
        if (ind > -1)
            this.fileName = this.fileName.substring(ind+1);
    }

    //#region Parcelable implementation

    protected TorrentData(Parcel in) {
        // Reads in exactly the order writeToParcel writes; a field added to one side must go at
        // the same position in the other, or every later read is misaligned.
        torrentPath = in.readString();
        filePath = in.readString();
        fileName = in.readString();
        length = in.readLong();
        startPiece = in.readInt();
        endPiece = in.readInt();
        pieces = in.readInt();
        piece_length = in.readLong();
        downloaded = in.readLong();
        seeds = in.readLong();
        speed = in.readLong();
        // torrentState, metaData and status go through readValue, which needs the class loader to
        // rebuild those types.
        torrentState = (TorrentActivity.TorrentState) in.readValue(TorrentActivity.TorrentState.class.getClassLoader());
        torrentStateProgress = in.readFloat();
        metaData = (MovieMetaProvider.MetaData) in.readValue(MovieMetaProvider.MetaData.class.getClassLoader());
        // The map arrives as a count followed by that many key/value pairs; subtitles already
        // holds an empty map from its initializer, so put works here.
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String key = in.readString();
            SubData value = (SubData) in.readValue(SubData.class.getClassLoader());
            subtitles.put(key, value);
        }
        shareUrl = in.readString();
        status = (TorrentDownloadStatus) in.readValue(TorrentDownloadStatus.class.getClassLoader());
        normalizedName = in.readString();
        message = in.readString();
        thumbnailLocation = in.readString();

        int len = in.readInt();
        // A length of 0 leaves the array null, so an empty array written out comes back as null.
        if (len != 0)
            fileNames = new String[len];

        for (int i = 0; i < len; i++)
            fileNames[i] = in.readString();

        len = in.readInt();
        if (len != 0)
            fileIndexes = new int[len];

        for (int i = 0; i < len; i++)
            fileIndexes[i] = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(torrentPath);
        dest.writeString(filePath);
        dest.writeString(fileName);
        dest.writeLong(length);
        dest.writeInt(startPiece);
        dest.writeInt(endPiece);
        dest.writeInt(pieces);
        dest.writeLong(piece_length);
        dest.writeLong(downloaded);
        dest.writeLong(seeds);
        dest.writeLong(speed);
        dest.writeValue(torrentState);
        dest.writeFloat(torrentStateProgress);
        dest.writeValue(metaData);
        // The count is written even when zero, so the reader always knows how many pairs follow.
        int count = subtitles.size();
        dest.writeInt(count);
        if (count > 0) {
            for (Map.Entry<String, SubData> entry : subtitles.entrySet()) {
                dest.writeString(entry.getKey());
                dest.writeValue(entry.getValue());
            }
        }
        dest.writeString(shareUrl);
        dest.writeValue(status);
        dest.writeString(normalizedName);
        dest.writeString(message);
        dest.writeString(thumbnailLocation);
        // A null array is written as length 0, the same as an empty one.
        int len = (fileNames != null) ? fileNames.length : 0;
        dest.writeInt(len);
        for (int i = 0; i < len; i++)
            dest.writeString(fileNames[i]);

        len = (fileIndexes != null) ? fileIndexes.length : 0;
        dest.writeInt(len);
        for (int i = 0; i < len; i++)
            dest.writeInt(fileIndexes[i]);
    }

    public static final Creator<TorrentData> CREATOR = new Creator<TorrentData>() {
        @Override
        public TorrentData createFromParcel(Parcel in) {
            return new TorrentData(in);
        }

        @Override
        public TorrentData[] newArray(int size) {
            return new TorrentData[size];
        }
    };

    //#endregion

    public enum TorrentDownloadStatus {
        ADDED,
        ERROR,
        DOWNLOADING,
        PRELOADING,
        DONE,
        STOPPED,
        UNKNOWN;
    }
}
