package tv.bitx.test;

import java.io.File;
import java.net.URI;

import tv.bitx.backend.BackendStandIn;

/** Starts the backend stand-in once per JVM, on the port that the build's bitx.url.base names. */
public final class Backend {

    private Backend() {
    }

    public static synchronized void ensureStarted() {
        if (System.getProperty("backend.started") != null) {
            return;
        }
        try {
            BackendStandIn.start(URI.create(System.getProperty("bitx.url.base")).getPort(),
                    new File("stubs/tv/bitx/backend/data"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("backend.started", "true");
    }
}
