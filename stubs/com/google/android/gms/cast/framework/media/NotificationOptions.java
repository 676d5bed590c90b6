/*
 * Stand-in for the Cast SDK (a Cast device and its Google Play services host, not rebuilt here): the media notification's settings.
 */
package com.google.android.gms.cast.framework.media;

public class NotificationOptions {

    private String targetActivityClassName;

    public static class Builder {
        private final NotificationOptions options = new NotificationOptions();

        public Builder setTargetActivityClassName(String className) {
            options.targetActivityClassName = className;
            return this;
        }

        public NotificationOptions build() {
            return options;
        }
    }
}
