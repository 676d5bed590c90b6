/*
 * Serves one HTTP connection request by request. execute reads the head up to the blank line,
 * splits the request line, collects headers and decoded query parameters into fields, skips any
 * body, asks the server for a Response and writes it. The fields are replaced on each call, so the
 * getters reflect the latest request. A SocketException from execute ends the connection after a
 * close request, a request that is not HTTP/1.1, a malformed request line, an oversized head or
 * the end of the stream.
 */
package tv.bitx.nanohttpd;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import tv.bitx.nanohttpd.request.Method;
import tv.bitx.nanohttpd.response.Response;
import tv.bitx.nanohttpd.response.Status;
import tv.bitx.nanohttpd.tempfiles.ITempFileManager;

/**
 * Reads one request at a time from a connection, hands it to the server and writes the answer.
 */
public class HTTPSession implements IHTTPSession {

    private static final int MAX_HEADER_SIZE = 8192;

    private final NanoHTTPD server;
    private final BufferedInputStream inputStream;
    private final OutputStream outputStream;
    private final String remoteIp;

    private String uri;
    private Method method;
    private Map<String, String> headers;
    private Map<String, String> parms;

    /** Request bodies are skipped, so the temporary-file manager has nothing to keep. */
    public HTTPSession(NanoHTTPD server, ITempFileManager tempFileManager, InputStream inputStream,
                       OutputStream outputStream, InetAddress inetAddress) {
        this.server = server;
        this.inputStream = new BufferedInputStream(inputStream, MAX_HEADER_SIZE);
        this.outputStream = outputStream;
        this.remoteIp = inetAddress == null ? "127.0.0.1" : inetAddress.getHostAddress();
    }

    /**
     * Handles one request. Throws SocketException "NanoHttpd Shutdown" when the client has
     * closed the connection or the connection is not kept alive.
     */
    public void execute() throws IOException {
        String head = readHead();
        if (head == null) {
            throw new SocketException("NanoHttpd Shutdown");
        }
        String[] lines = head.split("\r\n");
        // A valid request line has exactly three space-separated parts, such as GET /a%20b?x=1
        // HTTP/1.1; anything else gives a null method and a 400 that closes the connection.
        String[] requestLine = lines[0].split(" ");
        headers = new HashMap<>();
        parms = new HashMap<>();
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0) {
                // Each line is split at its first colon and the name is lower-cased, so Range:
                // bytes=0- is stored under range; a repeated header keeps its last value, and
                // lines without a colon are dropped.
                headers.put(lines[i].substring(0, colon).trim().toLowerCase(Locale.US), lines[i].substring(colon + 1).trim());
            }
        }
        // Put after the client's headers, so it overrides any remote-addr the client sent.
        headers.put("remote-addr", remoteIp);
        method = requestLine.length == 3 ? Method.lookup(requestLine[0]) : null;
        // Only HTTP/1.1 without Connection: close stays open; an HTTP/1.0 request is answered and
        // then the connection ends.
        boolean keepAlive = requestLine.length == 3 && "HTTP/1.1".equals(requestLine[2])
                && !"close".equalsIgnoreCase(headers.get("connection"));
        Response response;
        if (method == null) {
            response = Response.newFixedLengthResponse(Status.BAD_REQUEST, "text/plain", "BAD REQUEST: Syntax error.");
            keepAlive = false;
        } else {
            String target = requestLine[1];
            int query = target.indexOf('?');
            if (query >= 0) {
                decodeParms(target.substring(query + 1));
                target = target.substring(0, query);
            }
            uri = decode(target);
            // The body has to be consumed here, or its bytes would be read as the next request's
            // head.
            skipBody();
            response = server.serve(this);
        }
        if (response == null) {
            response = Response.newFixedLengthResponse(Status.INTERNAL_ERROR, "text/plain", "No response");
        }
        response.setRequestMethod(method);
        response.setKeepAlive(keepAlive);
        response.send(outputStream);
        if (!keepAlive) {
            throw new SocketException("NanoHttpd Shutdown");
        }
    }

    /** The request line and headers, or null at the end of the stream or of the connection. */
    private String readHead() throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int matched = 0;
        int b;
        while (matched < 4 && (b = read()) != -1) {
            head.write(b);
            // Counts how much of CR LF CR LF has been seen. A byte that continues the pattern
            // advances the count, a stray CR restarts it at 1 and any other byte resets it to 0,
            // so only a real blank line ends the head; LF LF alone does not.
            matched = (b == '\r' || b == '\n') && "\r\n\r\n".charAt(matched) == b ? matched + 1 : (b == '\r' ? 1 : 0);
            if (head.size() > MAX_HEADER_SIZE) {
                throw new SocketException("NanoHttpd Shutdown");
            }
        }
        // ISO-8859-1 maps each byte to one char, and trim drops the trailing CR LF pairs.
        return matched < 4 ? null : head.toString("ISO-8859-1").trim();
    }

    /** The next byte; a connection that the client broke off counts as its end. */
    private int read() throws IOException {
        try {
            return inputStream.read();
        } catch (SocketException e) {
            return -1;
        }
    }

    /** A request body is skipped: no server reads one. */
    private void skipBody() throws IOException {
        // A Content-Length that is not a number throws NumberFormatException out of execute.
        long length = headers.containsKey("content-length") ? Long.parseLong(headers.get("content-length")) : 0;
        while (length > 0) {
            long skipped = inputStream.skip(length);
            // skip may return 0 before the stream ends, and the loop stops then rather than
            // spinning.
            if (skipped <= 0) {
                break;
            }
            length -= skipped;
        }
    }

    private void decodeParms(String query) {
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int equals = pair.indexOf('=');
            // A pair without = maps to an empty value, so ?a&b=2 gives a="" and b=2; a repeated
            // name keeps its last value.
            parms.put(decode(equals < 0 ? pair : pair.substring(0, equals)), equals < 0 ? "" : decode(pair.substring(equals + 1)));
        }
    }

    private static String decode(String text) {
        try {
            // A + is escaped first so that URLDecoder keeps it as a plus sign rather than a space:
            // a+b%20c decodes to "a+b c". A malformed escape such as %zz returns the text
            // undecoded.
            return URLDecoder.decode(text.replace("+", "%2B"), StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return text;
        }
    }

    @Override
    public String getUri() {
        return uri;
    }

    @Override
    public Method getMethod() {
        return method;
    }

    @Override
    public Map<String, String> getHeaders() {
        return headers;
    }

    @Override
    public Map<String, String> getParms() {
        return parms;
    }
}
