/*
 * Downloads a torrent file over HTTP on a background thread into the torrent directory that
 * SettingsProvider gives, then reports the saved path or a failure to a Callback on the main
 * thread. doInBackground returns the path, or the text "ERROR" when an exception is caught, and
 * onPostExecute turns that into onSuccess or onError unless the task was cancelled. The first
 * execute argument must be the URL.
 */
package tv.bitx.torrent;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import tv.bitx.settings.SettingsProvider;
import tv.bitx.util.BitXLog;

/**
 * Downloads given torrent url to a local storage.
 */
public class DownloadTorrentTask extends AsyncTask<String, Void, String> {

    private static final String TAG = DownloadTorrentTask.class.getSimpleName();

    private final Callback callback;
    private final SettingsProvider settingsProvider;

    public interface Callback {
        void onSuccess(String torrentPath);

        void onError();
    }

    public DownloadTorrentTask(Callback callback, SettingsProvider settingsProvider) {
        this.callback = callback;
        this.settingsProvider = settingsProvider;
    }

    @Override
    protected String doInBackground(String... torrentUrl) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(torrentUrl[0]);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();

            // Determine a file name.
            String urlText = url.toString();
            // The name is the text after the last slash. If it has a query, a "title=" parameter
            // gives the name with ".torrent" added, so "get?id=7&title=Foo" becomes "Foo.torrent".
            // Otherwise the query is dropped, so "a.torrent?x=1" becomes "a.torrent".
            String fileName = urlText.substring(urlText.lastIndexOf("/") + 1, urlText.length());
            if (fileName.contains("?")) {
                String[] parts = fileName.split("\\?");
                if (parts[1].contains("title=")) {
                    fileName = parts[1].substring(parts[1].indexOf("title=") + "title=".length(), parts[1].length()) + ".torrent";
                } else {
                    fileName = parts[0];
                }
            }

            InputStream input = new BufferedInputStream(url.openStream(), 8192);
            final String outputFile = settingsProvider.getTorrentStorageDirectory() + "/" + fileName;
            OutputStream output = new BufferedOutputStream(new FileOutputStream(outputFile));
            byte data[] = new byte[1024];
            int count;
            // Cancellation is checked before each chunk of up to 1024 bytes, so a cancel stops the
            // copy early.
            while ((count = input.read(data)) != -1) {
                if (isCancelled()) {
                    break;
                }
                output.write(data, 0, count);
            }
            output.flush();
            output.close();
            input.close();

            // A cancelled download's partial file is deleted only after both streams are closed.
            if (isCancelled()) {
                new File(outputFile).delete();
            }

            return outputFile;
        } catch (Exception e) {
            BitXLog.e("Exception during torrent download ", e.getMessage());
            BitXLog.e(TAG, "URL: " + torrentUrl[0]);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        // Reached only after an exception was caught; onPostExecute compares against this exact
        // text.
        return "ERROR";
    }

    @Override
    protected void onPostExecute(String torrentPath) {
        // A cancelled task calls neither callback, whatever the result.
        if (!isCancelled()) {
            if (torrentPath.equals("ERROR")) {
                callback.onError();
            } else {
                callback.onSuccess(torrentPath);
            }
        }
    }
}
