package tv.bitx.nanohttpd.request;

/**
 * The HTTP methods the server knows.
 */
public enum Method {
    GET, PUT, POST, DELETE, HEAD, OPTIONS;

    /** The method of that name, or null for one the server does not know. */
    public static Method lookup(String method) {
        for (Method m : values()) {
            if (m.name().equals(method)) {
                return m;
            }
        }
        return null;
    }
}
