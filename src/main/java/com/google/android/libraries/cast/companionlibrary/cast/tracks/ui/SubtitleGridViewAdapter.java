/*
 * Grid adapter that lists folders and subtitle files from the folder of a given path; a clicked
 * file is sent as a single text track to VideoCastManager's track listeners, and the browser is
 * closed.
 */
package com.google.android.libraries.cast.companionlibrary.cast.tracks.ui;

import android.content.Context;

import com.google.android.gms.cast.MediaTrack;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Class used to setup the subtitle library
 */

public class SubtitleGridViewAdapter extends BrowserGridViewAdapter {
    private String videoPath;
    private long videoDuration;
    private String fileNameWithExtension;
    private boolean isStreaming;

    public SubtitleGridViewAdapter(Context context, String startPath, long videoDuration, String fileNameWithExtension, boolean isStreaming) {
        super(context);

        this.videoPath = startPath;
        this.videoDuration = videoDuration;
        this.fileNameWithExtension = fileNameWithExtension;
        this.isStreaming = isStreaming;
        // The filter is set before setPath, because subFoldersDecision applies it to the first
        // listing.
        this.filter = new SubtitleFilter();
        setPath();
    }

    private void setPath() {
        cutFileName();
        File newFile = new File(videoPath);
        // The root '/' is listed without a '..' entry; any other folder gets its parent prepended
        // before the subtitle filter runs.
        subFoldersDecision(newFile);
    }

    @Override
    protected void fileClicked(File file) {
        String path = file.getAbsolutePath();

        List<MediaTrack> tracks = new ArrayList<>();

        MediaTrack mediaTrack = new MediaTrack.Builder(0, MediaTrack.TYPE_TEXT).setName("LocalSubtitle").
                setSubtype(MediaTrack.SUBTYPE_SUBTITLES).setContentId(path).setLanguage("en-US").build();
        tracks.add(mediaTrack);

        VideoCastManager.getInstance().notifyTracksSelectedListeners(tracks);

        ((SubtitleBrowser)context).onBackPressed();
    }

    private void cutFileName() {
        // Keeps everything before the last '/', e.g. /sdcard/movies/a.mp4 becomes /sdcard/movies.
        int removeUntilIndex = this.videoPath.lastIndexOf('/');
        this.videoPath = this.videoPath.substring(0, removeUntilIndex);
    }
}
