/*
 * Looks up a movie's metadata by name. getMetaData marks the name as searching, runs a GET against
 * the backend's meta endpoint on a pooled thread and maps the JSON answer into a MetaData. It then
 * posts the result or the error to the main thread, where the mark is cleared just before the
 * callback runs. The static get helper does the HTTP read and is shared with SubsDownloader.
 */
package tv.bitx.helpers;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import tv.bitx.model.Globals;
import tv.bitx.providers.MovieMetaProvider;

/**
 * Asks the app's backend for a movie's metadata by name, in the background; the answer comes on
 * the main thread.
 */
public class MetaDownloader {

    /**
     * Created lazily by the synchronized getInstance, so concurrent first calls still share one
     * instance, and with it one executor and one searching set.
     */
    private static MetaDownloader instance;

    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Written on the caller's thread and cleared on the main thread, hence the synchronized
     * wrapper; a name is held once however many lookups for it run.
     */
    private final Set<String> searching = Collections.synchronizedSet(new HashSet<String>());

    public static synchronized MetaDownloader getInstance() {
        if (instance == null) {
            instance = new MetaDownloader();
        }
        return instance;
    }

    /** True while a lookup for this name runs. */
    public boolean isSearching(String name) {
        return searching.contains(name);
    }

    public void getMetaData(final String name, final MovieMetaProvider.Callback callback) {
        searching.add(name);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                MovieMetaProvider.MetaData metaData = null;
                Exception error = null;
                try {
                    // The name is URL-encoded as UTF-8, so "Up & Away" is sent as
                    // name=Up+%26+Away. A non-200 status, an I/O failure or a body that is not a
                    // JSON object lands in the catch and leaves metaData null.
                    JSONObject json = new JSONObject(get(Globals.BITX_URL_BASE + "meta?name=" + URLEncoder.encode(name, "UTF-8")));
                    metaData = new MovieMetaProvider.MetaData();
                    // Keys missing from the JSON leave the matching fields null rather than empty.
                    metaData.title = json.optString("title", null);
                    metaData.overview = json.optString("overview", null);
                    metaData.imdb_id = json.optString("imdb_id", null);
                    JSONObject images = json.optJSONObject("images");
                    // images stays null unless the answer has an images object, so callers must
                    // check it before reading poster or backdrop.
                    if (images != null) {
                        metaData.images = new MovieMetaProvider.Images();
                        metaData.images.poster = images.optString("poster", null);
                        metaData.images.backdrop = images.optString("backdrop", null);
                    }
                } catch (Exception e) {
                    error = e;
                }
                final MovieMetaProvider.MetaData result = metaData;
                final Exception resultError = error;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Removing the name first means isSearching(name) already returns false
                        // inside onResult.
                        searching.remove(name);
                        callback.onResult(result, resultError);
                    }
                });
            }
        });
    }

    /** The body of a GET; an IOException for any status but 200. */
    static String get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            // The whole body is buffered in memory and decoded as UTF-8, whatever charset the
            // server declares.
            return out.toString("UTF-8");
        } finally {
            // Runs on every path, including the IOException thrown for a non-200 status.
            connection.disconnect();
        }
    }
}
