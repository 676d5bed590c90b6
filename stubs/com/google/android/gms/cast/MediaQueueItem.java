/*
 * Stand-in for the Cast SDK (a Cast device and its Google Play services host, not rebuilt here): an item of the device's queue.
 */
package com.google.android.gms.cast;

public class MediaQueueItem {

    private final int itemId;
    private final MediaInfo media;

    public MediaQueueItem(int itemId, MediaInfo media) {
        this.itemId = itemId;
        this.media = media;
    }

    public int getItemId() {
        return itemId;
    }

    public MediaInfo getMedia() {
        return media;
    }
}
