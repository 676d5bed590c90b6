/*
 * Stand-in for the Android repackaging of the ROME feed library, which no registry serves: the
 * members the app calls, handing on to rome 1.0 (com.sun.syndication), which does the work.
 */
package com.google.code.rome.android.repackaged.com.sun.syndication.io;

import com.google.code.rome.android.repackaged.com.sun.syndication.feed.synd.SyndFeed;

public class SyndFeedInput {

    private final com.sun.syndication.io.SyndFeedInput input = new com.sun.syndication.io.SyndFeedInput();

    public SyndFeed build(XmlReader reader) throws com.sun.syndication.io.FeedException {
        return new SyndFeed(input.build(reader));
    }
}
