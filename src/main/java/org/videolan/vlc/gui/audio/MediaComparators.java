package org.videolan.vlc.gui.audio;

import org.videolan.vlc.media.MediaWrapper;

import java.util.Comparator;

/**
 * Orders of the media lists.
 */
public class MediaComparators {

    /** By album, then by title; a missing album or title comes first. */
    public static final Comparator<MediaWrapper> byAlbum = new Comparator<MediaWrapper>() {
        @Override
        public int compare(MediaWrapper first, MediaWrapper second) {
            int album = compareText(first.getAlbum(), second.getAlbum());
            return album != 0 ? album : compareText(first.getTitle(), second.getTitle());
        }
    };

    private static int compareText(String first, String second) {
        if (first == null || second == null) {
            return first == null ? (second == null ? 0 : -1) : 1;
        }
        return first.compareToIgnoreCase(second);
    }
}
