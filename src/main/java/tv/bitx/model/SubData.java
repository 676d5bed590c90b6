/*
 * Carries one subtitle's URL, local path, language and encoding, and flattens them into an Android
 * Parcel as four strings so it can travel inside TorrentData's subtitles map.
 */
package tv.bitx.model;

import android.os.Parcel;
import android.os.Parcelable;

public class SubData implements Parcelable {
    public String url;
    public String path;
    public String lang;
    public String encoding;

    public SubData(String url, String path, String lang, String encoding) {
        this.url = url;
        this.path = path;
        this.lang = lang;
        this.encoding = encoding;
    }

    /**
     * Reads the strings in the same order writeToParcel writes them; changing one side alone
     * shifts every later field.
     */
    protected SubData(Parcel in) {
        url = in.readString();
        path = in.readString();
        lang = in.readString();
        encoding = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(path);
        dest.writeString(lang);
        dest.writeString(encoding);
    }

    /**
     * CREATOR is the static hook Android looks up to rebuild instances from a parcel.
     */
    public static final Creator<SubData> CREATOR = new Creator<SubData>() {
        @Override
        public SubData createFromParcel(Parcel in) {
            return new SubData(in);
        }

        @Override
        public SubData[] newArray(int size) {
            return new SubData[size];
        }
    };
}
