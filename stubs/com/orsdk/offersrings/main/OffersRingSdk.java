/*
 * Stand-in for the ad-wall SDK (an ad service, not rebuilt here): it has no ads, and says so to
 * each listener it is given.
 */
package com.orsdk.offersrings.main;

import android.app.Activity;
import android.content.Context;

import com.orsdk.offersrings.appwall.AppWallAdsRequest;
import com.orsdk.offersrings.appwall.AppWallListener;

public class OffersRingSdk {

    public OffersRingSdk(String appId, Context context) {
    }

    public void loadAppWall(Activity activity, AppWallAdsRequest request, AppWallListener listener) {
        listener.onError(new IllegalStateException("no ads"));
    }

    public void loadSecondAppWall(Activity activity, AppWallAdsRequest request, AppWallListener listener) {
        listener.onError(new IllegalStateException("no ads"));
    }
}
