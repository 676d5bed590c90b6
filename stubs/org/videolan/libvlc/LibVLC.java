/*
 * Stand-in for the player library's instance (the real library is a native renderer that cannot
 * run on this JVM). It reads media through ffprobe, so it cannot start without it.
 */
package org.videolan.libvlc;

import java.io.IOException;

public class LibVLC {

    public LibVLC() {
        try {
            Process process = new ProcessBuilder("ffprobe", "-version").redirectErrorStream(true).start();
            while (process.getInputStream().read() != -1) {
                // Drain the version text.
            }
            if (process.waitFor() != 0) {
                throw new IllegalStateException("ffprobe failed");
            }
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("ffprobe is not available", e);
        }
    }
}
