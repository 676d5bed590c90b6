/*
 * Plays an audio torrent end to end. The test opens the torrent through TorrentActivity and
 * follows the activity that screen starts to AudioTorrentActivity. While that runs, a listener on
 * AudioServiceController records each media location it reports. The test then checks that the two
 * tracks were heard in order as local HTTP URLs, and that fetching those URLs returns the seeded
 * bytes. Finally it opens a video torrent in a new TorrentActivity and waits for "Done" on the
 * screen and in the notification. The listener is registered before the waiting starts and removed
 * in the finally block.
 */
package tv.bitx.ui.audio_torrent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.videolan.vlc.audio.AudioServiceController;
import org.videolan.vlc.interfaces.IAudioPlayer;

import tv.bitx.media.R;
import tv.bitx.test.Backend;
import tv.bitx.test.MediaFiles;
import tv.bitx.test.Screens;
import tv.bitx.test.Singletons;
import tv.bitx.test.Swarm;
import tv.bitx.test.Wait;
import tv.bitx.ui.torrent.TorrentActivity;

@RunWith(RobolectricTestRunner.class)
public class AudioTorrentActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void playsATorrentsAudioFilesFromTheLocalServer() throws Exception {
        Backend.ensureStarted();
        Singletons.reset();
        Screens.onWifi();
        // The numeric prefixes give the order the expected list uses: "01 first song.wav" before
        // "02 second.wav".
        File album = folder.newFolder("seed", "Album");
        File first = MediaFiles.audio(new File(album, "01 first song.wav"), 1);
        File second = MediaFiles.audio(new File(album, "02 second.wav"), 1);
        AudioServiceController controller = AudioServiceController.getInstance();
        List<String> heard = new ArrayList<>();
        // update() may fire many times for the same track. The contains check keeps one entry per
        // location, in first-heard order, so the list can be compared exactly and any extra
        // location fails the test.
        IAudioPlayer spy = new IAudioPlayer() {
            @Override
            public void update() {
                String location = controller.getCurrentMediaLocation();
                if (location != null && !heard.contains(location)) {
                    heard.add(location);
                }
            }

            @Override
            public void updateProgress() {
            }
        };
        try (Swarm swarm = new Swarm(album, folder.newFile("album.torrent"))) {
            Application app = RuntimeEnvironment.getApplication();
            // Robolectric records started activities instead of launching them, so the intent is
            // taken with getNextStartedActivity and the activity is built by hand.
            TorrentActivity.openAudioTorrent(android.net.Uri.fromFile(swarm.torrentFile).toString(), app);
            Robolectric.buildActivity(TorrentActivity.class, shadowOf(app).getNextStartedActivity()).setup();
            // Locations reported before this call never reach the spy.
            controller.addAudioPlayer(spy);
            Intent next = null;
            // Polls for up to 20 s in 100 ms steps, running the main looper, until TorrentActivity
            // starts its next activity. If none starts, next stays null.
            for (long end = System.currentTimeMillis() + 20000; next == null && System.currentTimeMillis() < end; ) {
                Wait.idle(100);
                next = shadowOf(app).getNextStartedActivity();
            }
            assertEquals(AudioTorrentActivity.class.getName(), next.getComponent().getClassName());
            AudioTorrentActivity activity = Robolectric.buildActivity(AudioTorrentActivity.class, next).setup().get();
            View loading = activity.findViewById(R.id.loading_view);
            // The loading view must be visible right after setup, then hide within 20 s, after
            // which the activity must finish by itself.
            assertEquals(View.VISIBLE, loading.getVisibility());
            assertTrue(Wait.until(() -> loading.getVisibility() == View.GONE, 20000));
            assertTrue(Wait.until(activity::isFinishing, 20000));

            // The torrent's top folder appears in the path, and spaces are percent-encoded: "01
            // first song.wav" becomes "01%20first%20song.wav".
            String base = "http://127.0.0.1:1240/Album/";
            assertEquals(List.of(base + "01%20first%20song.wav", base + "02%20second.wav"), heard);
            // Comparing the served bytes with the files on disk shows the local server returns the
            // torrent's content for each URL heard.
            assertArrayEquals(Files.readAllBytes(first.toPath()), get(heard.get(0)));
            assertArrayEquals(Files.readAllBytes(second.toPath()), get(heard.get(1)));

            // A video torrent opened next downloads as video, with its progress in the notification.
            File movie = MediaFiles.video(new File(folder.newFolder("movie"), "Big.Buck.Bunny.mp4"), 2);
            // Closed at the end of its own block, before the album swarm.
            try (Swarm video = new Swarm(movie, folder.newFile("movie.torrent"))) {
                TorrentActivity screen = Robolectric.buildActivity(TorrentActivity.class,
                        new Intent(Intent.ACTION_VIEW, android.net.Uri.fromFile(video.torrentFile)).setClass(app, TorrentActivity.class)).setup().get();
                assertTrue(Wait.until(() -> Screens.texts(screen).contains("Done\n"), 30000));
                assertTrue(Screens.notification(), Screens.notification().contains("Done\n"));
            }
        } finally {
            // Runs even when an assertion fails, so the controller does not keep this test's
            // listener.
            controller.removeAudioPlayer(spy);
        }
    }

    /** The body of a GET, read on another thread, since the server waits for the main looper. */
    private static byte[] get(String url) throws Exception {
        // The read runs inside a FutureTask on its own thread, copying in 8192-byte chunks until
        // read returns -1.
        FutureTask<byte[]> task = new FutureTask<>(() -> {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream()) {
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }
            return out.toByteArray();
        });
        new Thread(task).start();
        // Runs the main looper for up to 10 s while waiting. The assertion fails first if the read
        // never ends, so get below does not block.
        assertTrue(Wait.until(task::isDone, 10000));
        // A failure inside the read is rethrown here, wrapped in an ExecutionException.
        return task.get();
    }
}
