/*
 * Holds one library item in fields set once by the constructor, built either from a database row
 * or by the scan. Identity is the location alone: equals and hashCode both use it, so two wrappers
 * of the same file are equal whatever their tags. That lets a list remove or a set lookup find an
 * item from a fresh copy.
 */
package org.videolan.vlc.media;

import android.net.Uri;

/**
 * One media item of the library: its location (a file:// URI), kind, tags and length.
 */
public class MediaWrapper {

    public static final int TYPE_VIDEO = 0;
    public static final int TYPE_AUDIO = 1;
    /** A .torrent file. */
    public static final int TYPE_TORRENT = 6;

    private final String location;
    private final int type;
    private final String title;
    private final String artist;
    private final String album;
    private final long length;
    private int flags;

    public MediaWrapper(String location, int type, String title, String artist, String album, long length) {
        this.location = location;
        this.type = type;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.length = length;
    }

    public String getLocation() {
        return location;
    }

    public Uri getUri() {
        return Uri.parse(location);
    }

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    /** The length in milliseconds, 0 when unknown. */
    public long getLength() {
        return length;
    }

    public boolean hasFlag(int flag) {
        // True when any bit of the given mask is set in flags.
        return (flags & flag) != 0;
    }

    @Override
    public boolean equals(Object other) {
        // The location must be non-null here and in hashCode, or these calls throw.
        return other instanceof MediaWrapper && ((MediaWrapper) other).location.equals(location);
    }

    @Override
    public int hashCode() {
        return location.hashCode();
    }
}
