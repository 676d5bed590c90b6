package tv.bitx.providers;

import java.io.Serializable;

/**
 * What a movie metadata lookup gives and how it answers.
 */
public interface MovieMetaProvider {

    /** Gets the metadata, or null and the error. */
    interface Callback {
        void onResult(MetaData metaData, Exception e);
    }

    /** A movie's metadata; Serializable so that a Parcel can hold it. */
    class MetaData implements Serializable {
        public String title;
        public String overview;
        /** The IMDb id without its "tt" prefix. */
        public String imdb_id;
        public Images images;
    }

    /** Image URLs of a movie. */
    class Images implements Serializable {
        public String poster;
        public String backdrop;
    }
}
