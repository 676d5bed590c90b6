/*
 * Stand-in for the Cast companion library's manager (its classes other than the tree's are not
 * served): the loaded video's path and the listeners of chosen tracks.
 */
package com.google.android.libraries.cast.companionlibrary.cast;

import com.google.android.gms.cast.MediaTrack;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoCastManager {

    /** Hears the tracks that a browser chose. */
    public interface OnTracksSelectedListener {
        void onTracksSelected(List<MediaTrack> tracks);
    }

    private static VideoCastManager instance;

    /** The path of the video being cast, "" when none. */
    public String mLoadedVideoPath = "";

    private final List<OnTracksSelectedListener> tracksSelectedListeners = new CopyOnWriteArrayList<>();

    public static synchronized VideoCastManager getInstance() {
        if (instance == null) {
            instance = new VideoCastManager();
        }
        return instance;
    }

    public void addTracksSelectedListener(OnTracksSelectedListener listener) {
        tracksSelectedListeners.add(listener);
    }

    public void notifyTracksSelectedListeners(List<MediaTrack> tracks) {
        for (OnTracksSelectedListener listener : tracksSelectedListeners) {
            listener.onTracksSelected(tracks);
        }
    }
}
