/*
 * Turns a torrent uri into a parsed Torrent, splits its files into audio and video lists, and
 * loads display metadata for one chosen file. resolveTorrent dispatches on the uri scheme: file
 * and content uris are parsed on the spot, while magnet and http/https/ftp links are fetched by
 * tasks whose callbacks parse the saved file. Every outcome reaches the registered Listener
 * objects, and the link a torrent came from is kept as its share url. setTargetFile then starts a
 * name-based metadata lookup, chained to a details request for runtime and rating. saveState and
 * restoreState carry the uri, type, torrent file path and target index across recreation.
 */
package tv.bitx.ui.torrent;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.WindowManager;

import com.crashlytics.android.Crashlytics;
import com.frostwire.jlibtorrent.TorrentInfo;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.videolan.libvlc.util.AndroidUtil;

import tv.bitx.helpers.MetaDownloader;
import tv.bitx.media.R;
import tv.bitx.media.TorrentManager;
import tv.bitx.model.Globals;
import tv.bitx.providers.MovieMetaProvider;
import tv.bitx.settings.SettingsProvider;
import tv.bitx.torrent.DownloadTorrentTask;
import tv.bitx.torrent.SaveTorrentFromMagnetLinkTask;
import tv.bitx.torrent.Torrent;
import tv.bitx.torrent.TorrentParsingException;
import tv.bitx.torrent.TorrentService2;
import tv.bitx.util.BitXLog;
import tv.bitx.util.Extensions;
import tv.bitx.util.Preconditions;
import tv.bitx.util.Utils;

public class ScreenModel {
    private static final String logTag = ScreenModel.class.getSimpleName();

    /**
     * Both patterns are matched against a file's full path in refreshMediaFiles; audio is tested
     * first, so a path matching both lands only in audioFiles.
     */
    private static final Pattern audioExtensionPattern =
            Extensions.createExtensionMatchingPattern(Extensions.AUDIO_EXTENSIONS);
    private static final Pattern videoExtensionPattern =
            Extensions.createExtensionMatchingPattern(Extensions.VIDEO_EXTENSIONS);

    private final SettingsProvider settingsProvider;
    private final Context context;
    private final List<Listener> listeners = new ArrayList<>();

    /**
     * Replaced by extractEmbeddedScheme, and by the magnet and http success callbacks with a file
     * uri pointing at the saved .torrent.
     */
    private Uri torrentUri;
    private Torrent torrent;
    /**
     * Label held for the caller and round-tripped through saveState; nothing in this class reads
     * it.
     */
    private String torrentType = "UNKNOWN_TORRENT_TYPE";
    /**
     * Both lists are rebuilt by refreshMediaFiles whenever a torrent is set or parsed.
     */
    private List<Torrent.File> audioFiles = new ArrayList<>();
    private List<Torrent.File> videoFiles = new ArrayList<>();
    /**
     * The original magnet or http link, a source saved earlier under the torrent's name, or a
     * magnet uri built from a local file; null when none of these is available.
     */
    private String torrentShareUrl;
    private Torrent.File targetFile;
    private String movieName;
    /**
     * -1 means not loaded yet; once loaded, the duration is in milliseconds and the rating is the
     * parsed imdbRating value.
     */
    private int movieDuration = -1;
    private double movieRating = -1;
    private String movieDescription;
    private String movieImageUrl;
    private MovieMetaProvider.MetaData metaData;

    /**
     * Kept so the cancel methods can stop them; each is assigned only when its resolve branch
     * runs.
     */
    private DownloadTorrentTask downloadTorrentTask;
    private SaveTorrentFromMagnetLinkTask magnetLinkTask;

    public ScreenModel(SettingsProvider settingsProvider, Context context) {
        this.settingsProvider = Preconditions.checkNotNull(settingsProvider);
        this.context = Preconditions.checkNotNull(context);
    }

    /**
     * Must be called before resolveTorrent, which reads this uri's scheme.
     */
    public void setUri(Uri uri) {
        this.torrentUri = Preconditions.checkNotNull(uri);
    }

    public Torrent getTorrent() {
        return torrent;
    }

    /**
     * Does no parsing; it only rebuilds the audio and video lists from the given torrent's files.
     */
    public void setTorrent(Torrent torrent) {
        this.torrent = Preconditions.checkNotNull(torrent);
        refreshMediaFiles();
    }

    public void resolveTorrent(TorrentService2 service) {
        // The storage directory is created first because the magnet and http branches save into it
        // and the file branch may copy into it.
        File file = new File(settingsProvider.getTorrentStorageDirectory());
        if (!file.exists()) {
            file.mkdirs();
        }

        BitXLog.d(logTag, "ScreenModel resolveTorrent()");

        String scheme = torrentUri.getScheme();
        BitXLog.d(logTag, "Scheme " + scheme);
        // A relative uri such as a bare path has no scheme and is reported as a download error.
        if (scheme == null) {
            notifyTorrentDownloadError("No scheme for torrent uri: " + torrentUri);
        } else {
            // These app schemes wrap the real link, so the scheme is re-read from the unwrapped
            // uri before dispatch.
            if (scheme.equalsIgnoreCase("tv.bitx.media") || scheme.equalsIgnoreCase("tv.bitx.media.pro")) {
                scheme = extractEmbeddedScheme(scheme);
            }

            // The file and content branches notify listeners before resolveTorrent returns; the
            // magnet and http branches only start work, and their results arrive through task
            // callbacks.
            if (scheme.equalsIgnoreCase("file")) {
                resolveFileTorrent();
            } else if (scheme.equalsIgnoreCase("content")) {
                resolveContentTorrent();
            } else if (scheme.equalsIgnoreCase("magnet")) {
                startMagnetResolving(service);
            } else if (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")
                    || scheme.equalsIgnoreCase("ftp")) {
                resolveHttpTorrent();
            }
        }
    }

    // Replaces the uri with the one passed in the query's "link" parameter; a uri with no query
    // keeps its scheme
    private String extractEmbeddedScheme(String scheme) {
        String query = torrentUri.getEncodedQuery();
        BitXLog.d("FacebookTest", "Query: " + query);
        String[] params = query == null ? new String[0] : query.split("\\&");
        for (int i = 0; i < params.length; i++) {
            String param = params[i];
            BitXLog.d("FacebookTest", "Cur param: " + param);
            // Any param containing "link=" matches, even one whose name merely ends in it, and
            // when several match the last one wins because the loop does not stop.
            if (param.contains("link=")) {
                int indexLink = param.indexOf("link=");
                String encodedLink = param.substring(indexLink + "link=".length(), param.length());
                // Example: "link=magnet%3A%3Fxt" decodes to "magnet:?xt", so the returned scheme
                // is "magnet" and resolveTorrent takes the magnet branch.
                String link = Uri.decode(encodedLink);

                torrentUri = Uri.parse(link);
                scheme = torrentUri.getScheme();
                BitXLog.d(logTag, "New scheme " + scheme);
            }
        }

        return scheme;
    }

    private void resolveFileTorrent() {
        String path = torrentUri.getPath();
        BitXLog.d(logTag, "Path " + path);

        // Strip an embedded "file:/" prefix, keeping a single leading slash
        int i = path.indexOf("file:/");
        if (i > -1) {
            i += "file:/".length();
            while (path.charAt(i) == '/') {
                i++;
            }
            i--;
            path = path.substring(i);
        }

        try {
            // Turns escapes such as %20 into characters; on failure the undecoded path is used as
            // is.
            path = URLDecoder.decode(path, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            BitXLog.e("torrentResolve", "Error decoding file path " + path);
        }

        File torrentFile = new File(path);
        if (!torrentFile.exists()) {
            BitXLog.i("torrentResolve", "SM:153 Can't resolve torrent file " + path);
            for (Listener listener : listeners) {
                listener.onTorrentFileNotFound();
            }
        } else {
            try {
                // Paths containing this package name are copied into the torrent storage
                // directory, and the copy is parsed, so it becomes the torrent's file path.
                if (path.contains("com.futorrent.torrent.client")) {
                    File inputFile = new File(path);
                    File outputFile = new File(settingsProvider.getTorrentStorageDirectory(), inputFile.getName());
                    Utils.copy(inputFile, outputFile);
                    torrent = Torrent.fromFile(outputFile.getPath());
                } else {
                    torrent = Torrent.fromFile(path);
                }
                // A source saved by the magnet or http success callbacks under the same torrent
                // name is reused as the share link.
                torrentShareUrl = TorrentManager
                        .getInstance()
                        .loadTorrentSource(context, torrent.getName());
                if (torrentShareUrl == null) {
                    try {
                        // The fallback builds a magnet uri from the file at the decoded path; any
                        // Throwable leaves the share link null without failing resolution.
                        torrentShareUrl = (new TorrentInfo(new File(path)).makeMagnetUri());
                    } catch (Throwable e) {
                        e.printStackTrace();
                        torrentShareUrl = null;
                    }
                }

            } catch (TorrentParsingException e) {
                // Copy and parse failures both surface as a corrupted file, and the method returns
                // before the media lists are rebuilt or onTorrentResolved fires.
                for (Listener listener : listeners) {
                    listener.onTorrentFileCorrupted();
                }
                return;
            } catch (IOException e) {
                for (Listener listener : listeners) {
                    listener.onTorrentFileCorrupted();
                }
                return;
            }
            // The lists are rebuilt before onTorrentResolved, so listeners reading getAudioFiles
            // or getVideoFiles see this torrent's files.
            refreshMediaFiles();
            for (Listener listener : listeners) {
                listener.onTorrentResolved();
            }
        }
    }

    @SuppressLint("NewApi")
    private void resolveContentTorrent() {
        String path;
        try {
            // Persisting read permission lets the uri be reopened later; a SecurityException is
            // ignored and resolution continues.
            if (AndroidUtil.isKitKatOrLater()) {
                context.getContentResolver().takePersistableUriPermission(
                        torrentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        } catch (SecurityException ignored) {
        }

            /* Try to get the file path from the URI */
        try {
            final ContentResolver cr = context.getContentResolver();
            // Asks the provider for the DATA column as a filesystem path; an empty cursor or a
            // thrown exception ends the method with a download error.
            final Cursor cursor = cr.query(torrentUri, new String[]{MediaStore.Video.Media.DATA},
                    null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                path = cursor.getString(0);
                cursor.close();
            } else {
                if (cursor != null) {
                    cursor.close();
                }
                final String uriString = torrentUri.toString();
                // A uri string starting with "content:" gets the permission message; another
                // spelling of the scheme, such as upper case, gets the generic cursor message.
                if (uriString.startsWith("content:")) {
                    notifyTorrentDownloadError("Permission error for: " + torrentUri);
                    return;
                }

                notifyTorrentDownloadError("Cursor is null or empty from uri: " + torrentUri);
                return;
            }
        } catch (IllegalStateException | IllegalArgumentException | SecurityException e) {
            notifyTorrentDownloadError(torrentUri + ": " + e.getMessage());
            return;
        }

        BitXLog.d(logTag, "Path " + path);
        try {
            // A null or empty DATA value is routed to the corrupted-file listeners rather than to
            // a download error.
            if (path == null || path.isEmpty()) {
                throw new TorrentParsingException("No path");
            }
            torrent = Torrent.fromFile(path);
            // Unlike resolveFileTorrent, no magnet fallback is built, so the share link is null
            // when no source was saved under this name.
            torrentShareUrl = TorrentManager
                    .getInstance()
                    .loadTorrentSource(context, torrent.getName());
        } catch (TorrentParsingException e) {
            for (Listener listener : listeners) {
                listener.onTorrentFileCorrupted();
            }
            return;
        }
        refreshMediaFiles();
        for (Listener listener : listeners) {
            listener.onTorrentResolved();
        }
    }

    private void startMagnetResolving(TorrentService2 service) {
        // The magnet link itself is the share link; it is saved under the torrent's name once the
        // .torrent arrives.
        torrentShareUrl = torrentUri.toString();
        BitXLog.d(logTag, "mTorrentShareUrl = " + torrentShareUrl);
        for (Listener listener : listeners) {
            listener.onMagnetLinkResolvingStarted();
        }
        magnetLinkTask = service.saveTorrentFromMagnetLinkTask(
                torrentUri.toString(),
                settingsProvider.getTorrentStorageDirectory() + "/",
                new SaveTorrentFromMagnetLinkTask.Callback() {
                    @Override
                    public void onSuccess(String torrentPath) {
                        // Points torrentUri at the saved local file, so saved state and later
                        // lookups refer to the copy instead of the magnet.
                        torrentUri = Uri.fromFile(new File(torrentPath));
                        try {
                            torrent = Torrent.fromFile(torrentPath);
                        } catch (TorrentParsingException e) {
                            for (Listener listener : listeners) {
                                listener.onTorrentFileCorrupted();
                            }
                            return;
                        }
                        refreshMediaFiles();
                        // Saving the source after parsing lets resolveFileTorrent and
                        // resolveContentTorrent recover the share link when this torrent is opened
                        // from disk later.
                        TorrentManager
                                .getInstance()
                                .saveTorrentSource(context, torrent.getName(), torrentShareUrl);
                        for (Listener listener : listeners) {
                            listener.onTorrentResolved();
                        }
                    }

                    @Override
                    public void onProgressChanged(String state, double progress) {
                        for (Listener listener : listeners) {
                            listener.onMagnetLinkResolvingProgressChanged(state, progress);
                        }
                    }

                    @Override
                    public void onError() {
                        // A magnet failure has its own listener method instead of
                        // onTorrentFileDownloadError.
                        for (Listener listener : listeners) {
                            listener.onMagnetLinkResolvingError();
                        }
                    }
                }
        );
    }

    private void resolveHttpTorrent() {
        torrentShareUrl = torrentUri.toString();
        BitXLog.d(logTag, "mTorrentShareUrl = " + torrentShareUrl);

        for (Listener listener : listeners) {
            listener.onTorrentFileDownloadStarted();
        }
        // The callbacks follow the magnet path's order: repoint the uri, parse, rebuild media
        // lists, save the source, then notify.
        downloadTorrentTask = new DownloadTorrentTask(
                new DownloadTorrentTask.Callback() {
            @Override
            public void onSuccess(String torrentPath) {
                torrentUri = Uri.fromFile(new File(torrentPath));
                try {
                    torrent = Torrent.fromFile(torrentPath);
                } catch (TorrentParsingException e) {
                    for (Listener listener : listeners) {
                        listener.onTorrentFileCorrupted();
                    }
                    return;
                }
                refreshMediaFiles();
                TorrentManager
                        .getInstance()
                        .saveTorrentSource(context, torrent.getName(), torrentShareUrl);
                for (Listener listener : listeners) {
                    listener.onTorrentResolved();
                }
            }

            @Override
            public void onError() {
                notifyTorrentDownloadError("unknown error while resolving http torrent link");
            }
        },
                settingsProvider
        );
        // The uri string is percent-decoded before the task receives it, so "%20" becomes a space.
        downloadTorrentTask.execute(Uri.decode(torrentUri.toString()));
    }

    private void notifyTorrentDownloadError(String message) {
        for (Listener listener : listeners) {
            listener.onTorrentFileDownloadError(message);
        }
    }

    public String getTorrentType() {
        return torrentType;
    }

    public void setTorrentType(String torrentType) {
        this.torrentType = Preconditions.checkNotNull(torrentType);
    }

    public List<Torrent.File> getAudioFiles() {
        // Read-only views over the live lists; they show later rebuilds and throw on modification.
        return Collections.unmodifiableList(audioFiles);
    }

    public List<Torrent.File> getVideoFiles() {
        return Collections.unmodifiableList(videoFiles);
    }

    public Torrent.File getTargetFile() {
        return targetFile;
    }

    /**
     * Starts the metadata lookup at once; earlier description, image, duration and rating values
     * stay until the new lookup overwrites them.
     */
    public void setTargetFile(Torrent.File targetFile) {
        this.targetFile = Preconditions.checkNotNull(targetFile);
        updateMovieMetadata();
    }

    public String getTorrentShareUrl() {
        return torrentShareUrl;
    }

    public String getMovieName() {
        return movieName;
    }

    public int getMovieDuration() {
        return movieDuration;
    }

    public double getMovieRating() {
        return movieRating;
    }

    public String getMovieDescription() {
        return movieDescription;
    }

    public String getMovieImageUrl() {
        return movieImageUrl;
    }

    public MovieMetaProvider.MetaData getMetaData() {
        return metaData;
    }

    /**
     * Reads the keys written by saveState; the torrent is re-parsed from its saved file path, not
     * re-resolved from the uri, and a parse failure is swallowed.
     */
    public void restoreState(Bundle bundle) {
        Preconditions.checkNotNull(bundle);

        torrentUri = bundle.getParcelable("URI_BUNDLE_KEY");
        torrentType = bundle.getString("TORRENT_TYPE_BUNDLE_KEY");
        String torrentPath = bundle.getString("TORRENT_FILE_PATH_BUNDLE_KEY", null);
        if (torrentPath != null) {
            try {
                torrent = Torrent.fromFile(torrentPath);
                refreshMediaFiles();
            } catch (TorrentParsingException ignored) {
            }
        }

        // Without a torrent the screen cannot go on, so an error dialog whose OK button finishes
        // the Activity is shown; a non-Activity or finishing context gets no dialog.
        if (torrent == null) {
            if (context instanceof Activity && !((Activity) context).isFinishing()) {
                AlertDialog dialog = new AlertDialog.Builder(context)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((Activity) context).finish();
                            }
                        })
                        .setTitle(R.string.encountered_error_title)
                        .setMessage(R.string.encountered_error_message)
                        .create();
                // show can throw BadTokenException when the window token is no longer valid; the
                // exception is logged and reported instead of ending the app.
                try {
                    dialog.show();
                } catch (WindowManager.BadTokenException e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
            }
        } else {
            // The index is matched against Torrent.File.getIndex, not the list position; -1 means
            // no target was saved.
            int targetFileIndex =
                    bundle.getInt("TARGET_FILE_INDEX_BUNDLE_KEY", -1);
            if (targetFileIndex != -1) {
                for (Torrent.File file : torrent.getFiles()) {
                    if (file.getIndex() == targetFileIndex) {
                        targetFile = file;
                        break;
                    }
                }
                updateMovieMetadata();
            }
        }
    }

    /**
     * Only the torrent's file path and target index are stored, not parsed data or metadata, so
     * restoreState re-parses the file and re-runs the lookups.
     */
    public void saveState(Bundle bundle) {
        bundle.putParcelable("URI_BUNDLE_KEY", torrentUri);
        bundle.putString("TORRENT_TYPE_BUNDLE_KEY", torrentType);
        if (torrent != null) {
            bundle.putString("TORRENT_FILE_PATH_BUNDLE_KEY", torrent.getFilePath());
        }
        if (targetFile != null) {
            bundle.putInt("TARGET_FILE_INDEX_BUNDLE_KEY", targetFile.getIndex());
        }
    }

    /**
     * Cancels with interruption; valid only after the http branch has created the task.
     */
    public void cancelDownloadTorrentTask() {
        downloadTorrentTask.cancel(true);
    }

    /**
     * Valid only after the magnet branch has created the task.
     */
    public void cancelMagnetLinkResolving() {
        magnetLinkTask.cancel(true);
    }

    /**
     * Listeners are called in insertion order, and one added twice is called twice; remove drops
     * only its first occurrence.
     */
    public void addListener(Listener listener) {
        listeners.add(Preconditions.checkNotNull(listener));
    }

    public void removeListener(Listener listener) {
        listeners.remove(Preconditions.checkNotNull(listener));
    }

    /**
     * Requires targetFile to be set, otherwise throws IllegalStateException.
     */
    private void updateMovieMetadata() {
        if (targetFile == null) {
            throw new IllegalStateException("The target file is not set.");
        }

        movieName = Utils.normalizeTorrentFileName(targetFile.getPath());
        movieName = Utils.stripYearAndAllAfter(movieName);
        // The name is computed locally, so onMovieNameLoaded fires before any network lookup.
        for (Listener listener : listeners) {
            listener.onMovieNameLoaded();
        }

        MetaDownloader.getInstance().getMetaData(movieName, new MovieMetaProvider.Callback() {
            @Override
            public void onResult(MovieMetaProvider.MetaData metaData, Exception error) {
                // A null result ends the lookup; any error is only logged and no listener is told.
                if (metaData == null) {
                    if (error != null)
                        BitXLog.d(logTag, error.getMessage());
                    return;
                }
                ScreenModel.this.metaData = metaData;

                // The poster wins; the backdrop is used only without a poster, and with neither
                // the image url keeps its earlier value.
                if (metaData.images != null) {
                    if (metaData.images.poster != null) {
                        movieImageUrl = metaData.images.poster;
                        for (Listener listener : listeners) {
                            listener.onMovieImageUrlLoaded();
                        }
                    } else if (metaData.images.backdrop != null) {
                        movieImageUrl = metaData.images.backdrop;
                        for (Listener listener : listeners) {
                            listener.onMovieImageUrlLoaded();
                        }
                    }
                }

                if (metaData.overview != null) {
                    movieDescription = metaData.overview;
                    for (Listener listener : listeners) {
                        listener.onMovieDescriptionLoaded();
                    }
                }
                // An IMDb id chains a second request that supplies runtime and rating.
                if (metaData.imdb_id != null) {
                    loadImdbDetails(metaData.imdb_id);
                } else {
                    BitXLog.d(logTag, "IMDB id is null.");
                }
            }
        });
    }

    private void loadImdbDetails(final String imdbId) {
        AsyncTask<Void, Void, String[]> loadImdbDetailsTask = new AsyncTask<Void, Void, String[]>() {
            @Override
            protected String[] doInBackground(Void... params) {
                // "tt" is prepended, so imdbId is taken as the bare numeric part.
                String url = Globals.OMDB_URL_BASE + "?i=tt" + imdbId;
                String duration = null;
                String rating = null;
                try {
                    URL requestUrl = new URL(url);
                    HttpURLConnection urlConnection = (HttpURLConnection) requestUrl.openConnection();
                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    byte[] buffer = new byte[1024];
                    int read;
                    String response = "";
                    // The body is read in 1024-byte chunks, and each chunk is turned into a String
                    // on its own with the platform charset.
                    while ((read = in.read(buffer)) != -1) {
                        response += new String(buffer, 0, read);
                    }
                    in.close();
                    urlConnection.disconnect();
                    JSONObject object = new JSONObject(response);
                    // getString throws when a key is missing, so a response lacking imdbRating
                    // still returns the runtime already read, with rating null; "142 min" becomes
                    // "142".
                    duration = object.getString("Runtime");
                    if (duration != null) {
                        duration = duration.replace(" min", "");
                    }
                    rating = object.getString("imdbRating");
                } catch (Exception e) {
                    BitXLog.d(logTag, e.getMessage());
                }
                return new String[]{duration, rating};
            }

            @Override
            protected void onPostExecute(String[] results) {
                try {
                    if (results[0] != null) {
                        // Minutes to milliseconds: 142 * 60000 = 8,520,000. A non-numeric runtime
                        // such as "N/A" throws here and also skips the rating, since both share
                        // one try.
                        movieDuration = Integer.parseInt(results[0]) * 60000;
                        for (Listener listener : listeners) {
                            listener.onMovieDurationLoaded();
                        }
                    }
                    if (results[1] != null) {
                        movieRating = Double.parseDouble(results[1]);
                        for (Listener listener : listeners) {
                            listener.onMovieRatingLoaded();
                        }
                    }
                } catch (Exception e) {
                    BitXLog.e("Error parsing rating and duration.", e.getMessage());
                }
            }

        };
        loadImdbDetailsTask.execute();
    }

    private void refreshMediaFiles() {
        // Requires a non-null torrent; both lists are emptied first so files of an earlier torrent
        // never remain.
        audioFiles.clear();
        videoFiles.clear();

        for (Torrent.File file : torrent.getFiles()) {
            if (audioExtensionPattern.matcher(file.getPath()).matches()) {
                audioFiles.add(file);
                // Audio is re-sorted by path after each insertion; video keeps the torrent's file
                // order.
                Collections.sort(audioFiles, new Comparator<Torrent.File>() {
                    @Override
                    public int compare(Torrent.File lhs, Torrent.File rhs) {
                        return lhs.getPath().compareTo(rhs.getPath());
                    }
                });
            } else if (videoExtensionPattern.matcher(file.getPath()).matches()) {
                videoFiles.add(file);
            }
        }
    }

    /**
     * Each scheme branch of resolveTorrent ends in onTorrentResolved, onTorrentFileNotFound,
     * onTorrentFileCorrupted, onTorrentFileDownloadError or onMagnetLinkResolvingError, and remote
     * links get a started callback first.
     */
    public interface Listener {
        void onTorrentFileNotFound();

        void onTorrentFileCorrupted();

        void onTorrentResolved();

        void onTorrentFileDownloadStarted();

        void onTorrentFileDownloadError(String message);

        void onMagnetLinkResolvingStarted();

        void onMagnetLinkResolvingProgressChanged(String state, double progress);

        void onMagnetLinkResolvingError();

        /**
         * Fires inside setTargetFile; the other movie callbacks arrive later, from the lookups.
         */
        void onMovieNameLoaded();

        void onMovieDurationLoaded();

        void onMovieRatingLoaded();

        void onMovieDescriptionLoaded();

        void onMovieImageUrlLoaded();
    }
}
