/*
 * Stand-in for the ad-wall SDK (an ad service, not rebuilt here): the listener the app gives it.
 */
package com.orsdk.offersrings.appwall;

public interface AppWallListener {
    void onAppWallReady();

    void onError(Throwable t);

    void onAdClicked(String adName);

    void onAdOpened(String adName);

    void onAppWallClosed();

    void onAdDismissed(String adName);
}
