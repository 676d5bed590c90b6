package com.google.android.libraries.cast.companionlibrary.cast.tracks.ui;

/**
 * This class is the subtitles file filter
 */

public class SubtitleFilter extends ExtensionFilter {
    private static final String[] extensions = {".vtt", ".srt", ".sub"};

    public SubtitleFilter() {
        super(extensions);
    }
}
