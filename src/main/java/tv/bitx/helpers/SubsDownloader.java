/*
 * Fetches a movie's subtitle list by IMDb id on a pooled thread. Each language entry of the JSON
 * answer becomes a SubData whose local path lies in the app cache's subtitles folder. The lookup
 * is marked by file name while it runs, and the main thread gets either the whole map through
 * onSuccess or the first error through onFailure.
 */
package tv.bitx.helpers;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;
import org.videolan.vlc.VLCApplication;

import java.io.File;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import tv.bitx.model.Globals;
import tv.bitx.model.SubData;
import tv.bitx.providers.MovieMetaProvider;
import tv.bitx.providers.SubtitlesProvider;
import tv.bitx.util.Utils;

/**
 * Asks the app's backend for a movie's subtitle list, in the background; the answer comes on the
 * main thread, keyed by language. Each SubData carries the download URL, the encoding and the
 * local path the file is saved to.
 */
public class SubsDownloader {

    private static SubsDownloader instance;

    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Set<String> searching = Collections.synchronizedSet(new HashSet<String>());

    public static synchronized SubsDownloader getInstance() {
        if (instance == null) {
            instance = new SubsDownloader();
        }
        return instance;
    }

    /** True while a lookup for this file runs. */
    public boolean isSearching(String fileName) {
        return searching.contains(fileName);
    }

    public void getSubtitles(final String fileName, final MovieMetaProvider.MetaData metaData,
                             final SubtitlesProvider.SubtitlesListCallback callback) {
        // The mark is keyed by fileName, not by the movie, so isSearching must be asked with the
        // same file name.
        searching.add(fileName);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Filled on the worker thread and handed over only on success; entries put before
                // an error are dropped.
                final Map<String, SubData> subtitles = new HashMap<>();
                Exception error = null;
                try {
                    // A null metaData throws here and is reported through onFailure, as is any
                    // status other than 200 from MetaDownloader.get.
                    JSONObject json = new JSONObject(MetaDownloader.get(Globals.BITX_URL_BASE + "subtitles?imdb_id="
                            + URLEncoder.encode(metaData.imdb_id, "UTF-8")));
                    File directory = new File(VLCApplication.getAppContext().getCacheDir(), "subtitles");
                    directory.mkdirs();
                    String name = Utils.getNameWithoutExtension(fileName);
                    // Each top-level key is taken as a language code whose value must be an object
                    // with a url; an entry without url makes getString throw and fails the whole
                    // list.
                    for (Iterator<String> languages = json.keys(); languages.hasNext(); ) {
                        String lang = languages.next();
                        JSONObject subtitle = json.getJSONObject(lang);
                        // Example: base name Movie, key en and no format field give
                        // <cache>/subtitles/Movie.en.srt; only the path is recorded here, and no
                        // file is written.
                        String path = new File(directory, name + "." + lang + "." + subtitle.optString("format", "srt")).getPath();
                        subtitles.put(lang, new SubData(subtitle.getString("url"), path, lang, subtitle.optString("encoding", "UTF-8")));
                    }
                } catch (Exception e) {
                    error = e;
                }
                final Exception resultError = error;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared before either callback runs, so isSearching is already false
                        // inside them.
                        searching.remove(fileName);
                        if (resultError != null) {
                            callback.onFailure(resultError);
                        } else {
                            callback.onSuccess(subtitles);
                        }
                    }
                });
            }
        });
    }
}
