package org.videolan.vlc.interfaces;

/**
 * A view of the audio service, told of its changes.
 */
public interface IAudioPlayer {

    /** The media or the playing state changed. */
    void update();

    /** The position moved while playing. */
    void updateProgress();
}
