/*
 * Stand-in for the Cast SDK (a Cast device and its Google Play services host, not rebuilt here): what is loaded on the device.
 */
package com.google.android.gms.cast;

import java.util.ArrayList;
import java.util.List;

public class MediaInfo {

    public static final int STREAM_TYPE_BUFFERED = 1;
    public static final long UNKNOWN_DURATION = -1;

    private final String contentId;
    private String contentType;
    /**
     * The stream type is stored, but no getter reads it back, whereas the Cast SDK's MediaInfo has
     * getStreamType.
     */
    private int streamType;
    private MediaMetadata metadata;
    /**
     * The track list starts empty here, whereas the Cast SDK's getMediaTracks gives null when no
     * tracks were set.
     */
    private List<MediaTrack> mediaTracks = new ArrayList<>();
    private long streamDuration = UNKNOWN_DURATION;

    private MediaInfo(String contentId) {
        this.contentId = contentId;
    }

    public String getContentId() {
        return contentId;
    }

    public String getContentType() {
        return contentType;
    }

    public MediaMetadata getMetadata() {
        return metadata;
    }

    public List<MediaTrack> getMediaTracks() {
        return mediaTracks;
    }

    public long getStreamDuration() {
        return streamDuration;
    }

    public static class Builder {
        private final MediaInfo info;

        public Builder(String contentId) {
            info = new MediaInfo(contentId);
        }

        public Builder setContentType(String contentType) {
            info.contentType = contentType;
            return this;
        }

        public Builder setStreamType(int streamType) {
            info.streamType = streamType;
            return this;
        }

        public Builder setMetadata(MediaMetadata metadata) {
            info.metadata = metadata;
            return this;
        }

        public Builder setMediaTracks(List<MediaTrack> tracks) {
            info.mediaTracks = tracks;
            return this;
        }

        public Builder setStreamDuration(long duration) {
            info.streamDuration = duration;
            return this;
        }

        public MediaInfo build() {
            return info;
        }
    }
}
