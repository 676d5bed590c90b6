package org.videolan.vlc.util;

import org.videolan.libvlc.LibVLC;

/**
 * The player library's one instance, made on first use.
 */
public class VLCInstance {

    private static LibVLC libVLC;

    /** Throws IllegalStateException when the player library cannot start. */
    public static synchronized LibVLC get() throws IllegalStateException {
        if (libVLC == null) {
            libVLC = new LibVLC();
        }
        return libVLC;
    }
}
