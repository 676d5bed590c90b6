/*
 * Runs a small HTTP server that serves subtitles to the Cast receiver as WebVTT. Subtitles are
 * registered in one of two maps, both keyed by the .vtt file name. One map holds SubData entries,
 * which are downloaded on demand; the other holds local files. URLs are built from the Wi-Fi IPv4
 * address and the listening port, so start must run before a URL is generated. Each request strips
 * the leading slash to get the key and finds the source. It downloads the file if needed, converts
 * it with SubtitleConverter into the FFmpeg files directory and streams the result. Any failure
 * returns 404.
 */
package tv.bitx.chromecast;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import tv.bitx.model.SubData;
import tv.bitx.nanohttpd.NanoHTTPD;
import tv.bitx.nanohttpd.request.Method;
import tv.bitx.nanohttpd.response.Response;
import tv.bitx.nanohttpd.response.Status;
import tv.bitx.providers.SubtitlesProvider;
import tv.bitx.util.BitXLog;
import tv.bitx.util.Utils;

/**
 * Serves subtitles and converts them to .vtt format
 *
 */
public class SubtitleServer extends NanoHTTPD {

    private static final String TAG = SubtitleServer.class.getSimpleName();
    /**
     * Keyed by toVttName, so two entries whose paths share a base name replace each other and the
     * later one wins.
     */
    private Map<String, SubData> subtitles;
    private Map<String, File> localFiles;
    /**
     * Dotted IPv4 address of the Wi-Fi connection, set only once in the constructor and not
     * refreshed afterwards.
     */
    private String host;
    private Context context;
    /**
     * Stays 0 until start has run, so URLs generated before that carry port 0.
     */
    private int port;

    public SubtitleServer(Context context) {
        // Port 0 lets the system pick a free port; the real port is read in start.
        super(0);
        this.context = context;
        this.subtitles = new HashMap<>();
        this.localFiles = new HashMap<>();
        updateHost();
    }

    @Override
    public void start() throws IOException {
        super.start();
        // Read after super.start, once the socket is bound.
        port = getListeningPort();
    }

    public void addLocalSubtitlesFile(File f) {
        // The key keeps only the file name with a .vtt extension; the served URL uses the same
        // key.
        localFiles.put(toVttName(f.getPath()), f);
    }

    public void addSubtitles(SubData... subData) {
        for (SubData data : subData) {
            subtitles.put(toVttName(data.path), data);
        }
    }

    public String generateUrlForSubtitles(SubData subData) {
        return "http://" + host + ":" + port + "/" + toVttName(subData.path);
    }

    public String generateUrlForLocalSubtitlesFile(File file) {
        return "http://" + host + ":" + port + "/" + toVttName(file.getPath());
    }

    @Override
    public Response serve(String uri, Method method, Map<String, String> header, Map<String, String> parameters,
                          Map<String, String> files) {
        Response response;
        // Removes the leading slash, so the URI "/film.vtt" becomes the key "film.vtt".
        String key = uri.replaceFirst("/", "");
        BitXLog.d(TAG, "Serve " + key);
        try {
            // Downloaded subtitles are checked first, so a key present in both maps is served from
            // the SubData entry.
            if (subtitles.containsKey(key)) { // for subtitles downloaded from the server
                SubData subData = subtitles.get(key);
                // If the download yields null, the conversion that follows throws, and the catch
                // below turns that into a 404.
                File srt = downloadSubtitle(subData);
                File outputPath = FfmpegCommands.getFFmpegFilesDir(context);
                // The file is converted again on every request, using the charset recorded in the
                // SubData.
                File out = SubtitleConverter.getInstance().convert(srt, outputPath, subData.encoding);
                response = serveFile(out);
            } else if (localFiles.containsKey(key)) { // for local subtitle files
                File subFile = localFiles.get(key);
                File outputPath = FfmpegCommands.getFFmpegFilesDir(context);
                // Local files are always read as UTF-8.
                File out = SubtitleConverter.getInstance().convert(subFile, outputPath, "UTF-8");
                response = serveFile(out);
            } else {
                BitXLog.w(TAG, "Subtitles not found.");
                response = Response.newFixedLengthResponse(Status.NOT_FOUND, "text/vtt", "File not found");
            }
        } catch (Exception ex) {
            BitXLog.w(TAG, "Unexpected exception.", ex);
            response = Response.newFixedLengthResponse(Status.NOT_FOUND, "text/vtt", "File not found");
        }
        return response;
    }

    private Response serveFile(File file) throws FileNotFoundException {
        // A chunked response needs no length up front; the wildcard CORS header lets a page from
        // any origin fetch the file.
        Response response = Response.newChunkedResponse(Status.OK, "text/vtt", new FileInputStream(file));
        response.addHeader("Access-Control-Allow-Origin", "*");
        response.addHeader("content-type", "text/vtt");
        return response;
    }

    private String toVttName(String filename) {
        String videoFileName = Utils.getNameWithoutExtension(filename);
        // Everything up to the last '/' is cut after the extension is dropped, so a name like
        // "dir/film" becomes "film.vtt".
        int index = videoFileName.lastIndexOf('/') + 1;
        videoFileName = videoFileName.substring(index);
        return videoFileName + ".vtt";
    }

    private void updateHost() {
        WifiManager wifiMan = (WifiManager) context.getSystemService(
                Context.WIFI_SERVICE);
        WifiInfo wifiInf = wifiMan.getConnectionInfo();
        int ipAddress = wifiInf.getIpAddress();
        host = String.format("%d.%d.%d.%d",
                (ipAddress & 0xff),
                (ipAddress >> 8 & 0xff),
                (ipAddress >> 16 & 0xff),
                (ipAddress >> 24 & 0xff));

    }

    /**
     * Returns an existing file at subData.path without downloading it. It returns null when that
     * path is a directory, when the status is not 200, when the format is unsupported, or on any
     * exception.
     */
    private File downloadSubtitle(SubData subData) {
        File subtitleFile = null;
        // checking if output path exists
        if (subData.path != null) {
            subtitleFile = new File(subData.path);
            if (subtitleFile.exists()) {
                BitXLog.d(TAG, subData.path + " already exists.");
                if (!subtitleFile.isDirectory()) { // it is a file
                    BitXLog.d(TAG, subData.path + " is a file, return it.");
                    return subtitleFile;
                } else { // it is a folder
                    BitXLog.d(TAG, subData.path + " is a directory.");
                    return null;
                }
            }
        }
        BitXLog.d(TAG, "Starting download of subtitle in " + subData.lang + " language, to a location " + subData.path);
        InputStream in = null;
        try {
            HttpClient client = new DefaultHttpClient();
            HttpGet request = new HttpGet(subData.url);
            HttpResponse response = client.execute(request);
            StatusLine status = response.getStatusLine();
            if (status.getStatusCode() != 200) {
                // something went wrong
                BitXLog.w(TAG, "Bad status code " + status.getStatusCode());
                // The body is closed before returning, since it is not read on this path.
                response.getEntity().getContent().close();
                return null;
            }
            // creating the output file's folder; unpack or save writes the file at subData.path,
            // and that file is returned.
            subtitleFile = new File(subData.path);
            // Creates the parent directories so the provider can write the file at subData.path.
            subtitleFile.getParentFile().mkdirs();
            in = response.getEntity().getContent();
            // unpacking archive or saving subtitles file
            if (subData.url.contains(".zip") || subData.url.contains(".gz")) {
                SubtitlesProvider.unpack(in, subtitleFile, subData.lang);
            } else if (SubtitlesProvider.isSubFormat(subData.url)) {
                SubtitlesProvider.parseFormatAndSave(subData.url, subtitleFile, subData.lang, in);
            } else {
                BitXLog.w(TAG, subData.url + " has unsupported subs format.");
                return null;
            }
        } catch (Exception ex) {
            BitXLog.w(TAG, "Unexpected exception.", ex);
            return null;
        } finally {
            // Closed in finally, so the stream is released on both success and failure.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    BitXLog.w(TAG, "Exception when closing the input stream.", e);
                }
            }
        }
        // Returns the path the provider was asked to write to.
        return subtitleFile;
    }
}
