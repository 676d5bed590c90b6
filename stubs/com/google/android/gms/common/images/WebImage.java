/*
 * Stand-in for the Cast SDK (a Cast device and its Google Play services host, not rebuilt here): an image by URL.
 */
package com.google.android.gms.common.images;

import android.net.Uri;

public class WebImage {

    private final Uri url;

    public WebImage(Uri url) {
        this.url = url;
    }

    public Uri getUrl() {
        return url;
    }
}
