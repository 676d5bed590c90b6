package tv.bitx.test;

import java.lang.reflect.Field;

import org.videolan.vlc.VLCApplication;
import org.videolan.vlc.audio.AudioServiceController;
import org.videolan.vlc.media.MediaDatabase;
import tv.bitx.torrent.LocalAudioServer;

/**
 * Drops the app's process-wide objects that an earlier test's application left behind (their
 * handlers and bound services belong to it), so that this test's application makes its own.
 */
public final class Singletons {

    private Singletons() {
    }

    /** Stops this test's cast servers, which hold their fixed ports for the process. */
    public static void stopCastServers() {
        VLCApplication app = VLCApplication.getInstance();
        if (app.server != null) {
            app.server.stop();
        }
        if (app.serverNoStream != null) {
            app.serverNoStream.stop();
        }
    }

    public static void reset() {
        try {
            Field server = VLCApplication.class.getDeclaredField("localAudioServer");
            server.setAccessible(true);
            if (server.get(null) != null) {
                ((LocalAudioServer) server.get(null)).stop();
                server.set(null, null);
            }
            for (Class<?> singleton : new Class<?>[]{AudioServiceController.class, MediaDatabase.class}) {
                Field instance = singleton.getDeclaredField("instance");
                instance.setAccessible(true);
                instance.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
