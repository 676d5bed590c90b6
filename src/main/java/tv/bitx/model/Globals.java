package tv.bitx.model;

public class Globals {
    /**
     * Base address for app requests. It ends in a slash, so appended paths should not start with
     * one. The system property bitx.url.base points it elsewhere (e.g. at a local backend).
     */
    public static final String BITX_URL_BASE = System.getProperty("bitx.url.base", "http://app.example/android/");

    /** Base address of OMDb, asked for runtime and rating; the system property omdb.url.base points it elsewhere. */
    public static final String OMDB_URL_BASE = System.getProperty("omdb.url.base", "http://www.omdbapi.com/");
}
