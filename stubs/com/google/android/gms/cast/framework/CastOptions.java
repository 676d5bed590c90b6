/*
 * Stand-in for the Cast SDK (a Cast device and its Google Play services host, not rebuilt here): the receiver and media settings.
 */
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.CastMediaOptions;

public class CastOptions {

    private String receiverApplicationId;
    private CastMediaOptions castMediaOptions;
    private boolean reconnectionService;

    public CastMediaOptions getCastMediaOptions() {
        return castMediaOptions;
    }

    public static class Builder {
        private final CastOptions options = new CastOptions();

        public Builder setReceiverApplicationId(String id) {
            options.receiverApplicationId = id;
            return this;
        }

        public Builder setCastMediaOptions(CastMediaOptions mediaOptions) {
            options.castMediaOptions = mediaOptions;
            return this;
        }

        public Builder setEnableReconnectionService(boolean enabled) {
            options.reconnectionService = enabled;
            return this;
        }

        public CastOptions build() {
            return options;
        }
    }
}
