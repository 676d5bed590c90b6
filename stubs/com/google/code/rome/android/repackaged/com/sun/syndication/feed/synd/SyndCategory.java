/*
 * Stand-in for the Android repackaging of the ROME feed library, which no registry serves: the
 * members the app calls, handing on to rome 1.0 (com.sun.syndication), which does the work.
 */
package com.google.code.rome.android.repackaged.com.sun.syndication.feed.synd;

public class SyndCategory {

    private final com.sun.syndication.feed.synd.SyndCategory category;

    SyndCategory(com.sun.syndication.feed.synd.SyndCategory category) {
        this.category = category;
    }

    public String getName() {
        return category.getName();
    }
}
