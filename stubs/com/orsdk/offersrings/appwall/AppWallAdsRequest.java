/*
 * Stand-in for the ad-wall SDK (an ad service, not rebuilt here): a request and its builder, which
 * only keep what the app sets.
 */
package com.orsdk.offersrings.appwall;

public class AppWallAdsRequest {

    public final int appWallType;
    public final int numberOfAds;

    private AppWallAdsRequest(Builder builder) {
        appWallType = builder.appWallType;
        numberOfAds = builder.numberOfAds;
    }

    public static class Builder {
        private int appWallType;
        private int numberOfAds;

        public Builder setAppWallType(int type) {
            appWallType = type;
            return this;
        }

        public Builder setNumberOfAds(int number) {
            numberOfAds = number;
            return this;
        }

        public Builder setMainColor(String color) {
            return this;
        }

        public Builder setButtonBackgroundColors(String normal, String pressed) {
            return this;
        }

        public Builder setButtonTextColors(String normal, String pressed) {
            return this;
        }

        public Builder setBackgroundColor(String color) {
            return this;
        }

        public Builder setAdBackgroundColor(String color) {
            return this;
        }

        public Builder setAdDividerWidth(int width) {
            return this;
        }

        public Builder setMarginWidth(int width) {
            return this;
        }

        public Builder setBorderWidth(int width) {
            return this;
        }

        public AppWallAdsRequest build() {
            return new AppWallAdsRequest(this);
        }
    }
}
