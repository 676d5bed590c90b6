package tv.bitx.model;

public class Globals {
    /**
     * Base address for app requests. It ends in a slash, so appended paths should not start with
     * one.
     */
    public static final String BITX_URL_BASE = "http://app.example/android/";
}
