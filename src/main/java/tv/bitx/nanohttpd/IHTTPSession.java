package tv.bitx.nanohttpd;

import java.util.Map;

import tv.bitx.nanohttpd.request.Method;

/**
 * One parsed request, as a server's serve(IHTTPSession) sees it.
 */
public interface IHTTPSession {

    /** The decoded path, without the query. */
    String getUri();

    Method getMethod();

    /** The request headers, their names in lower case. */
    Map<String, String> getHeaders();

    /** The decoded query parameters. */
    Map<String, String> getParms();
}
