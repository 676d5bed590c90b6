/*
 * Holds one feed entry and lets Android pass it between components as a Parcelable. Only title,
 * url, imgUrl, imdb and length travel through the Parcel; type, thumbnailLocation, descriptionUrl
 * and the bitmap do not, so a copy rebuilt by CREATOR has them null and must reload any image from
 * imgUrl.
 */
package tv.bitx.rss;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.uwetrottmann.trakt5.enums.Type;

public class RssFeedItem implements Parcelable{
        public Type type;

        public String title;
        public String url;
        public String thumbnailLocation;
        public String descriptionUrl;
        public String imgUrl;
        public Bitmap img;
        public String imdb;
        public String length;

        public RssFeedItem() {}


     public static final Parcelable.Creator<RssFeedItem> CREATOR
            = new Parcelable.Creator<RssFeedItem>() {
        public RssFeedItem createFromParcel(Parcel in) {
            return new RssFeedItem(in);
        }

        public RssFeedItem[] newArray(int size) {
            return new RssFeedItem[size];
        }
    };


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel fields have no names, so this write order must match the read order in the Parcel
        // constructor exactly; adding a field means adding it in the same place in both.
        dest.writeString(title);
        dest.writeString(url);
        dest.writeString(imgUrl);
        dest.writeString(imdb);
        dest.writeString(length);
    }
    protected RssFeedItem(Parcel in) {
            this.title = in.readString();
            this.url = in.readString();
            this.imgUrl = in.readString();
            this.imdb = in.readString();
            this.length = in.readString();
            // The bitmap is never parcelled, so a rebuilt item always starts without an image.
            this.img = null;
        }

}
