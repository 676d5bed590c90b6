/*
 * Stand-in for the Cast SDK (a Cast device and its Google Play services host, not rebuilt here): the device player's state at one moment.
 */
package com.google.android.gms.cast;

public class MediaStatus {

    public static final int PLAYER_STATE_IDLE = 1;
    public static final int PLAYER_STATE_PLAYING = 2;
    public static final int PLAYER_STATE_PAUSED = 3;
    public static final int PLAYER_STATE_BUFFERING = 4;
    public static final int IDLE_REASON_NONE = 0;
    public static final int IDLE_REASON_FINISHED = 1;
    public static final int IDLE_REASON_ERROR = 4;

    private final int playerState;
    private final int idleReason;
    private final MediaQueueItem item;
    private final long[] activeTrackIds;

    public MediaStatus(int playerState, int idleReason, MediaQueueItem item, long[] activeTrackIds) {
        this.playerState = playerState;
        this.idleReason = idleReason;
        this.item = item;
        this.activeTrackIds = activeTrackIds;
    }

    public int getPlayerState() {
        return playerState;
    }

    public int getIdleReason() {
        return idleReason;
    }

    public int getQueueItemCount() {
        // The status holds at most one queue item, so the count is only 0 or 1, whereas the Cast
        // SDK's status can report a whole queue.
        return item == null ? 0 : 1;
    }

    public int getCurrentItemId() {
        return item == null ? 0 : item.getItemId();
    }

    public MediaQueueItem getQueueItemById(int itemId) {
        return item != null && item.getItemId() == itemId ? item : null;
    }

    public MediaInfo getMediaInfo() {
        return item == null ? null : item.getMedia();
    }

    public long[] getActiveTrackIds() {
        return activeTrackIds;
    }
}
