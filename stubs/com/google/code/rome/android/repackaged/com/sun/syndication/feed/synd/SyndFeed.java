/*
 * Stand-in for the Android repackaging of the ROME feed library, which no registry serves: the
 * members the app calls, handing on to rome 1.0 (com.sun.syndication), which does the work.
 */
package com.google.code.rome.android.repackaged.com.sun.syndication.feed.synd;

import java.util.ArrayList;
import java.util.List;

public class SyndFeed {

    private final com.sun.syndication.feed.synd.SyndFeed feed;

    public SyndFeed(com.sun.syndication.feed.synd.SyndFeed feed) {
        this.feed = feed;
    }

    public String getTitle() {
        return feed.getTitle();
    }

    /** The image, or null. */
    public SyndImage getImage() {
        return feed.getImage() == null ? null : new SyndImage(feed.getImage());
    }

    /** The entries, as SyndEntry. */
    public List getEntries() {
        List<SyndEntry> entries = new ArrayList<>();
        for (Object entry : feed.getEntries()) {
            entries.add(new SyndEntry((com.sun.syndication.feed.synd.SyndEntry) entry));
        }
        return entries;
    }
}
