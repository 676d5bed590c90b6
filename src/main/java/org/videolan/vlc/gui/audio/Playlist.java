package org.videolan.vlc.gui.audio;

/**
 * A named playlist of the media library.
 */
public class Playlist {

    private final String name;

    public Playlist(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
