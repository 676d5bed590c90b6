package com.google.android.libraries.cast.companionlibrary.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

class DownloadFileFromURL extends AsyncTask<String, String, String> {
    public static String TAG = DownloadFileFromURL.class.getSimpleName();

    private final Context context;

    DownloadFileFromURL(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... urls) {
        int count;
        try {
            URL url = new URL(urls[0]);
            URLConnection connection = url.openConnection();
            connection.connect();
            // this will be useful so that you can show a typical 0-100% progress bar
            int lengthOfFile = connection.getContentLength();

            // download the file into the app's own storage, where no other app can replace it
            String folder = context.getFilesDir().toString();
            try (InputStream input = new BufferedInputStream(url.openStream(), 20000);
                 OutputStream output = new FileOutputStream(folder + "/ffmpeg")) {

                byte data[] = new byte[1024];

                long total = 0;

                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress, when the length is known....
                    if (lengthOfFile > 0) {
                        publishProgress("" + (int) ((total * 100) / lengthOfFile));
                    }
                    output.write(data, 0, count);
                }

                output.flush();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error: " + e.getMessage());
        }

        return null;
    }

    /**
     * Logs the download progress
     * */
    @Override
    protected void onProgressUpdate(String... progress) {
        Log.d(TAG, "onProgressUpdate " + progress[0]);
    }

    /**
     * Logs the completion of the background task
     * **/
    @Override
    protected void onPostExecute(String result) {
        Log.d(TAG, "onPostExecute " + result);
    }
}
