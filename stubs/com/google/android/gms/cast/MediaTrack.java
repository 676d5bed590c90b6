/*
 * Stand-in for the Cast SDK (a Cast device and its Google Play services host, not rebuilt here): a text, audio or video track of a media.
 */
package com.google.android.gms.cast;

public class MediaTrack {

    public static final int TYPE_TEXT = 1;
    public static final int SUBTYPE_SUBTITLES = 1;

    private final long id;
    private final int type;
    private String name;
    /**
     * Subtype and language are stored, but no getter reads them back, whereas the Cast SDK's
     * MediaTrack has getSubtype and getLanguage.
     */
    private int subtype;
    private String contentId;
    private String language;

    private MediaTrack(long id, int type) {
        this.id = id;
        this.type = type;
    }

    public long getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getContentId() {
        return contentId;
    }

    public static class Builder {
        private final MediaTrack track;

        public Builder(long id, int type) {
            track = new MediaTrack(id, type);
        }

        public Builder setName(String name) {
            track.name = name;
            return this;
        }

        public Builder setSubtype(int subtype) {
            track.subtype = subtype;
            return this;
        }

        public Builder setContentId(String contentId) {
            track.contentId = contentId;
            return this;
        }

        public Builder setLanguage(String language) {
            track.language = language;
            return this;
        }

        public MediaTrack build() {
            return track;
        }
    }
}
