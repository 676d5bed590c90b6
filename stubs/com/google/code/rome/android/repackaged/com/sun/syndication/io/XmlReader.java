/*
 * Stand-in for the Android repackaging of the ROME feed library, which no registry serves: the
 * members the app calls, handing on to rome 1.0 (com.sun.syndication), which does the work.
 */
package com.google.code.rome.android.repackaged.com.sun.syndication.io;

import java.io.IOException;
import java.net.URL;

public class XmlReader extends com.sun.syndication.io.XmlReader {

    public XmlReader(URL url) throws IOException {
        super(url);
    }
}
