/*
 * Holds one response's status, MIME type, body stream and extra headers, and writes them out in
 * HTTP/1.1 form. The factories choose a fixed-length or a chunked body. HTTPSession sets the
 * request method and keep-alive before calling send, which adds the default headers, writes the
 * body unless the request was HEAD, and closes the stream whatever happens.
 */
package tv.bitx.nanohttpd.response;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import tv.bitx.nanohttpd.request.Method;

/**
 * An HTTP response: status, headers and a body sent with a fixed length or chunked.
 */
public class Response implements Closeable {

    private final Status status;
    private final String mimeType;
    private final InputStream data;
    /**
     * Byte count of a fixed-length body; chunked responses carry -1 here.
     */
    private final long contentLength;
    private final boolean chunked;
    /**
     * Keeps insertion order, so extra headers go out in the order they were added; a second add
     * replaces the first only if the name's case matches.
     */
    private final Map<String, String> headers = new LinkedHashMap<>();
    private Method requestMethod;
    /**
     * Only decides the Connection header that is written; the socket itself is not touched here.
     */
    private boolean keepAlive = true;

    private Response(Status status, String mimeType, InputStream data, long contentLength, boolean chunked) {
        this.status = status;
        this.mimeType = mimeType;
        this.data = data;
        this.contentLength = contentLength;
        this.chunked = chunked;
    }

    public static Response newFixedLengthResponse(Status status, String mimeType, String text) {
        // A null text becomes an empty body; the length counts UTF-8 bytes, so "é" gives
        // Content-Length 2.
        byte[] bytes = text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
        return newFixedLengthResponse(status, mimeType, new ByteArrayInputStream(bytes), bytes.length);
    }

    public static Response newFixedLengthResponse(Status status, String mimeType, InputStream data, long totalBytes) {
        return new Response(status, mimeType, data, totalBytes, false);
    }

    public static Response newChunkedResponse(Status status, String mimeType, InputStream data) {
        return new Response(status, mimeType, data, -1, true);
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public void setRequestMethod(Method requestMethod) {
        this.requestMethod = requestMethod;
    }

    public void setKeepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
    }

    /**
     * Case-insensitive, so a header added as content-type still suppresses the default
     * Content-Type.
     */
    private boolean hasHeader(String name) {
        for (String key : headers.keySet()) {
            if (key.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    /** Writes the status line, the headers and the body (none for HEAD), then closes the body. */
    public void send(OutputStream outputStream) throws IOException {
        // Built on each call because SimpleDateFormat instances are not thread-safe, and each
        // connection sends from its own thread.
        SimpleDateFormat gmt = new SimpleDateFormat("E, d MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status.getDescription()).append("\r\n");
        if (mimeType != null && !hasHeader("Content-Type")) {
            head.append("Content-Type: ").append(mimeType).append("\r\n");
        }
        if (!hasHeader("Date")) {
            head.append("Date: ").append(gmt.format(new Date())).append("\r\n");
        }
        for (Map.Entry<String, String> header : headers.entrySet()) {
            head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
        }
        head.append("Connection: ").append(keepAlive ? "keep-alive" : "close").append("\r\n");
        // For HEAD the head, including Content-Length, is still written, but no body bytes follow.
        boolean body = requestMethod != Method.HEAD;
        if (chunked) {
            head.append("Transfer-Encoding: chunked\r\n");
        } else if (!hasHeader("Content-Length")) {
            // Uses the declared length, clamped to 0; an added Content-Length header in any case
            // replaces it.
            head.append("Content-Length: ").append(Math.max(contentLength, 0)).append("\r\n");
        }
        outputStream.write(head.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
        try {
            if (body && chunked) {
                sendChunked(outputStream);
            } else if (body) {
                sendFixed(outputStream);
            }
            outputStream.flush();
        } finally {
            // The body stream is closed even when writing fails, so callers need not close it
            // after send.
            close();
        }
    }

    private void sendFixed(OutputStream outputStream) throws IOException {
        byte[] buffer = new byte[16 * 1024];
        long left = contentLength;
        while (left > 0) {
            // Reads at most the remaining count: 20000 bytes go out as 16384 and then 3616. If the
            // stream ends early, the body is shorter than the declared length.
            int read = data.read(buffer, 0, (int) Math.min(buffer.length, left));
            if (read == -1) {
                break;
            }
            outputStream.write(buffer, 0, read);
            left -= read;
        }
    }

    private void sendChunked(OutputStream outputStream) throws IOException {
        byte[] buffer = new byte[16 * 1024];
        int read;
        while ((read = data.read(buffer)) > 0) {
            outputStream.write((Integer.toHexString(read) + "\r\n").getBytes(StandardCharsets.US_ASCII));
            outputStream.write(buffer, 0, read);
            outputStream.write("\r\n".getBytes(StandardCharsets.US_ASCII));
        }
        // The zero-length chunk and the blank line end the body.
        outputStream.write("0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
    }

    @Override
    public void close() throws IOException {
        if (data != null) {
            data.close();
        }
    }
}
