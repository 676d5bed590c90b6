/*
 * Stand-in for the Android repackaging of the ROME feed library, which no registry serves: the
 * members the app calls, handing on to rome 1.0 (com.sun.syndication), which does the work.
 */
package com.google.code.rome.android.repackaged.com.sun.syndication.feed.synd;

public class SyndImage {

    private final com.sun.syndication.feed.synd.SyndImage image;

    SyndImage(com.sun.syndication.feed.synd.SyndImage image) {
        this.image = image;
    }

    public String getUrl() {
        return image.getUrl();
    }
}
