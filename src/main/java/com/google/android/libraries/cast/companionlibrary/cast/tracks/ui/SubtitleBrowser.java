/*
 * Opens a grid for picking a subtitle file, starting from the path of the video VideoCastManager
 * last loaded, or else from the app's external or internal files directory.
 */
package com.google.android.libraries.cast.companionlibrary.cast.tracks.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.GridView;

import com.google.android.libraries.cast.companionlibrary.R;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;

import java.io.File;

public class SubtitleBrowser extends Activity {
    private BrowserGridViewAdapter adapter;

    private String startPath = "";
    private long videoDuration = 0;
    private String fileNameWithExtension = "";
    private boolean isStreaming = false;

    GridView gridView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.grid_view);

        this.gridView = (GridView) findViewById(R.id.gridview);

        if (!"".equals(VideoCastManager.getInstance().mLoadedVideoPath)) {
            startPath = VideoCastManager.getInstance().mLoadedVideoPath;
        } else {
            // Internal storage when no external storage is mounted
            File filesDir = this.getExternalFilesDir(null) != null ? this.getExternalFilesDir(null) : this.getFilesDir();
            startPath = filesDir.getAbsolutePath();
        }

        // The adapter drops everything after the last '/', so a video path opens that video's
        // folder, while the files directory path opens its parent.
        adapter = new SubtitleGridViewAdapter(this, startPath, videoDuration, fileNameWithExtension, isStreaming);

        gridView.setAdapter(adapter);
        // This must follow setAdapter, since the listener's constructor takes the adapter from the
        // grid.
        gridView.setOnItemClickListener(new BrowserGridViewItemClickListener(gridView));
    }
}
