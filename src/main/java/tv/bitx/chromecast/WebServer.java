/*
 * Serves one video file as video/mp4 on the fixed port 1235 so a Cast receiver can stream it. A
 * request without a "range" header gets the whole file as a chunked response. A ranged request is
 * parsed into start and end bytes. The span is capped at bufferSize and clamped to the file's end,
 * then returned as 206 with Content-Range. A range that is left empty by this trimming gets 416.
 * IOExceptions while opening the file become 404.
 */
package tv.bitx.chromecast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;

import tv.bitx.nanohttpd.NanoHTTPD;
import tv.bitx.nanohttpd.request.Method;
import tv.bitx.nanohttpd.response.Response;
import tv.bitx.nanohttpd.response.Status;
import tv.bitx.util.BitXLog;

/**
 * Simplified web-server, which serves video file
 *
 */

public class WebServer extends NanoHTTPD {

    public File myFile = null;
    String TAG = "WebServer";

    /**
     * Largest span of one ranged response. Because end is inclusive, a capped response carries
     * bufferSize + 1 bytes, which is 1048577.
     */
    public long bufferSize = 1024 * 1024;

    public WebServer(File f) {
        super(1235);
        myFile = f;
    }

    @Override
    public Response serve(String uri, Method method, Map<String, String> header, Map<String, String> parameters,
                          Map<String, String> files) {
        String mime = "video/mp4";
        Response response;

        String rangeString = null;
        // Only a key exactly equal to "range" matches; if it appears more than once, the last one
        // seen is used.
        for (String key : header.keySet()) {
            rangeString = ("range".equals(key)) ? header.get(key) : rangeString;
        }
        try {
            if (rangeString == null) {
                response = serveWholeFile(mime);
            } else {
                response = serveRange(mime, rangeString);
            }
        } catch (IOException e) {
            BitXLog.e(TAG, "Exception serving file: " + myFile.toString(), e);
            response = Response.newFixedLengthResponse(Status.NOT_FOUND, mime, "File not found");
        }
        return response;
    }

    private Response serveRange(String mime, String rangeString) throws IOException {

        // Assumes the header begins with "bytes="; only one range is handled.
        rangeString = rangeString.trim().substring("bytes=".length());
        long start, end, fileLen;
        fileLen = myFile.length();

        // A suffix range asks for the last N bytes; "-500" on a 10000-byte file gives start 9500
        // and end 9999.
        if (rangeString.startsWith("-")) {
            end = fileLen - 1;
            start = fileLen - Long.parseLong(rangeString.substring("-".length()));
        } else {
            // "100-" splits into one element, so end becomes the last byte; "100-200" gives end
            // 200.
            String[] range = rangeString.split("-");
            start = Long.parseLong(range[0]);
            end = range.length > 1 ? Long.parseLong(range[1]) : fileLen - 1;
        }

        // For example, start 0 with end 9999999 is cut to end 1048576.
        if (end - start > bufferSize) {
            end = start + bufferSize;
        }
        // Clamps end to the last byte, so "0-99999" on a 500-byte file gives end 499.
        if (end > fileLen - 1) {
            end = fileLen - 1;
        }

        Response response = null;

        // A start at or past the file length leaves start greater than end, and the request then
        // falls to 416.
        if (start <= end) {
            long contentLength = end - start + 1;
            FileInputStream fileInputStream = new FileInputStream(myFile);
            // Skips to the range start; the response reads only contentLength bytes from there.
            fileInputStream.skip(start);
            response = Response.newFixedLengthResponse(Status.PARTIAL_CONTENT,
                    mime,
                    fileInputStream,
                    contentLength);
            response.addHeader("Content-Length", contentLength + "");
            // For example, "bytes 0-1048576/10000000" for the first capped chunk of a
            // 10000000-byte file.
            response.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + fileLen);
            response.addHeader("Content-Type", mime);

            // Add CORS header to response in order
            // to load Ok cross domain
            response.addHeader("Access-Control-Allow-Origin", "*");
        } else {
            response = Response.newFixedLengthResponse(Status.RANGE_NOT_SATISFIABLE, "html", rangeString);
        }
        return response;
    }

    private Response serveWholeFile(String mime) throws FileNotFoundException {
        // Sent chunked with no Content-Length and no Accept-Ranges header.
        return Response.newChunkedResponse(Status.OK, mime, new FileInputStream(myFile));
    }

}
