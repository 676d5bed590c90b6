/*
 * Stand-in for the Android repackaging of the ROME feed library, which no registry serves: the
 * members the app calls, handing on to rome 1.0 (com.sun.syndication), which does the work.
 */
package com.google.code.rome.android.repackaged.com.sun.syndication.feed.synd;

import java.util.ArrayList;
import java.util.List;

public class SyndEntry {

    private final com.sun.syndication.feed.synd.SyndEntry entry;

    SyndEntry(com.sun.syndication.feed.synd.SyndEntry entry) {
        this.entry = entry;
    }

    public String getTitle() {
        return entry.getTitle();
    }

    public String getLink() {
        return entry.getLink();
    }

    /** The categories, as SyndCategory. */
    public List getCategories() {
        List<SyndCategory> categories = new ArrayList<>();
        for (Object category : entry.getCategories()) {
            categories.add(new SyndCategory((com.sun.syndication.feed.synd.SyndCategory) category));
        }
        return categories;
    }

    /** The enclosures, as SyndEnclosureImpl. */
    public List getEnclosures() {
        List<SyndEnclosureImpl> enclosures = new ArrayList<>();
        for (Object enclosure : entry.getEnclosures()) {
            enclosures.add(new SyndEnclosureImpl(((com.sun.syndication.feed.synd.SyndEnclosure) enclosure).getUrl()));
        }
        return enclosures;
    }
}
