/*
 * Checks TorrentActivity on torrents given as a file, an HTTP URL and a magnet link, with a cast
 * session, and with bad input. setUp writes a 3 MiB file of seeded random bytes that each test
 * wraps in a Swarm, closed by try-with-resources. open() builds the activity for a URI with the
 * class the manifest gives. streams() is the shared check: it waits for Play and "Done", compares
 * the download with the seeded bytes, starts the player, and optionally confirms Back to stop the
 * download.
 */
package tv.bitx.ui.torrent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.google.android.gms.cast.framework.CastContext;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.videolan.vlc.VLCApplication;
import org.videolan.vlc.gui.video.VideoPlayerActivity;

import tv.bitx.chromecast.FfmpegActivity;
import tv.bitx.media.R;
import tv.bitx.test.Backend;
import tv.bitx.test.Screens;
import tv.bitx.test.Singletons;
import tv.bitx.test.Swarm;
import tv.bitx.test.Wait;

@RunWith(RobolectricTestRunner.class)
public class TorrentActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The bytes every finished download is compared with.
     */
    private byte[] content;
    private File seeded;

    @Before
    public void setUp() throws Exception {
        Backend.ensureStarted();
        Singletons.reset();
        Screens.onWifi();
        // 3 * 1024 * 1024 = 3,145,728 bytes. The fixed seed 7 gives the same bytes on every run.
        content = new byte[3 * 1024 * 1024];
        new Random(7).nextBytes(content);
        File seedDir = folder.newFolder("seed");
        // The title expected later, "Big Buck Bunny", is this name with dots as spaces and the
        // year and everything after it dropped.
        seeded = new File(seedDir, "Big.Buck.Bunny.2008.720p.mp4");
        Files.write(seeded.toPath(), content);
    }

    private TorrentActivity open(String uri) {
        // The activity that the manifest gives for the URI, as the system would pick it.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // The class comes from the package manager's resolution of the ACTION_VIEW intent, so the
        // manifest's filters for this URI's scheme pick it, as when the system routes a link.
        intent.setClassName(RuntimeEnvironment.getApplication(), RuntimeEnvironment.getApplication()
                .getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        return Robolectric.buildActivity(TorrentActivity.class, intent).setup().get();
    }

    /**
     * The screen streams the file until Play shows, with the movie's data, and Play opens the
     * player; Back with confirm stops the download, whose file is then deleted.
     */
    private void streams(TorrentActivity activity, boolean exit) throws Exception {
        View play = activity.findViewById(R.id.button_play);
        // Waits up to 60 s. On failure the message carries the screen's texts and any dialog.
        assertTrue(Screens.texts(activity) + Screens.dialog(), Wait.until(() -> play.getVisibility() == View.VISIBLE, 60000));
        // A single-file torrent, so the download is the seeded file's name inside the torrent
        // storage directory.
        File downloaded = new File(VLCApplication.getInstance().getSettingsProvider().getTorrentStorageDirectory(), seeded.getName());
        assertTrue(Wait.until(() -> Screens.texts(activity).contains("Done\n"), 30000));
        String texts = Screens.texts(activity);
        assertTrue(texts, texts.contains("Big Buck Bunny\n") && texts.contains("10:00") && texts.contains("6.4"));
        // The download must be complete and byte-identical to the seeded data.
        assertArrayEquals(content, Files.readAllBytes(downloaded.toPath()));

        play.performClick();
        // Robolectric records the intent Play starts. Its data must be the downloaded file's path.
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(downloaded.getPath(), player.getData().getPath());
        if (exit) {
            // Back during a download asks for confirmation. After the positive button, the
            // activity must finish and the downloaded file must disappear within 5 s.
            activity.onBackPressed();

            ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                    .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            Wait.idle(100);
            assertTrue(activity.isFinishing());
            assertTrue(Wait.until(() -> !downloaded.exists(), 5000));
        }
    }

    @Test
    public void streamsATorrentFileAndTheNotificationLeadsBack() throws Exception {
        try (Swarm swarm = new Swarm(seeded, folder.newFile("Big.Buck.Bunny.torrent"))) {
            TorrentActivity activity = open(Uri.fromFile(swarm.torrentFile).toString());
            // No exit here, so the download is still running for the notification checks.
            streams(activity, false);
            // The end of the download shows at once.
            assertTrue(Screens.notification(), Screens.notification().contains("Done\n"));

            NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            // The torrent notification is looked up under id 1. Its content intent is the one the
            // notification's tap would send.
            Notification notification = shadowOf(notifications).getNotification(1);
            Intent back = shadowOf(notification.contentIntent).getSavedIntent();
            assertEquals(TorrentActivity.SHOW_STATUS_ACTION, back.getAction());
            // Rebuilding the screen from that intent must show no dialog and a visible Play button
            // after 500 ms.
            ActivityController<TorrentActivity> again = Robolectric.buildActivity(TorrentActivity.class, back).setup();
            Wait.idle(500);
            assertEquals("", Screens.dialog());
            assertEquals(View.VISIBLE, again.get().findViewById(R.id.button_play).getVisibility());
        }
    }

    @Test
    public void streamsATorrentFromHttpAndFromAMagnetLink() throws Exception {
        // Port 0 lets the system pick a free loopback port, which is read back for the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        try (Swarm swarm = new Swarm(seeded, folder.newFile("bunny.torrent"))) {
            byte[] torrent = Files.readAllBytes(swarm.torrentFile.toPath());
            server.createContext("/", exchange -> {
                // Only this path answers 200 with the torrent's bytes. Any other path gets 404,
                // where a length of -1 means no body.
                boolean found = exchange.getRequestURI().getPath().equals("/files/Holiday.Pack.torrent");
                exchange.sendResponseHeaders(found ? 200 : 404, found ? torrent.length : -1);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(found ? torrent : new byte[0]);
                }
            });
            server.start();
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // exit is true so that this download is stopped and its file deleted. The magnet run
            // that follows then has to fetch the same file again.
            streams(open(base + "/files/Holiday.Pack.torrent"), true);
            // A slow seeder: resolving the magnet link ends before the file is fetched.
            swarm.seeding.setUploadLimit(350 * 1024);
            streams(open(swarm.magnet()), false);

            // This path is not served, so the server answers 404.
            open(base + "/files/missing.torrent");
            assertTrue(Wait.until(() -> Screens.dialog().contains("Error resolving a torrent file."), 10000));
        } finally {
            // Stops the server with no delay, even when an assertion failed.
            server.stop(0);
        }
    }

    @Test
    public void castsAMovieOfUnknownRuntimeAsALongOne() throws Exception {
        File home = new File(folder.newFolder("home"), "Home.Video.mp4");
        Files.write(home.toPath(), content);
        // A cast session is started before the torrent opens. Play must then start FfmpegActivity
        // instead of the video player.
        CastContext.getSharedInstance(RuntimeEnvironment.getApplication()).getSessionManager().startSession("Living room TV");
        try (Swarm swarm = new Swarm(home, folder.newFile("Home.Video.torrent"))) {
            TorrentActivity activity = open(Uri.fromFile(swarm.torrentFile).toString());
            View play = activity.findViewById(R.id.button_play);
            assertTrue(Wait.until(() -> play.getVisibility() == View.VISIBLE, 60000));
            play.performClick();
            Intent cast = shadowOf(activity).getNextStartedActivity();
            // The duration extra, 4 * 60 * 60 * 1000 = 14,400,000 ms, defaults to 0 when absent,
            // which would fail the check.
            assertEquals(FfmpegActivity.class.getName(), cast.getComponent().getClassName());
            // Four hours, so that the device's playlist covers the whole movie.
            assertEquals(4 * 60 * 60 * 1000L, cast.getLongExtra(activity.getString(R.string.ffmpeg_arg_video_duration), 0));
        }
    }

    @Test
    public void tellsWhatIsWrongWithABadTorrent() throws Exception {
        // An app link without a torrent's link leaves the screen as it is.
        TorrentActivity bare = open("tv.bitx.media://open");
        // Gives the activity 300 ms to react before checking that it is still open.
        Wait.idle(300);
        assertFalse(bare.isFinishing());

        open(Uri.fromFile(new File(folder.getRoot(), "missing.torrent")).toString());
        assertTrue(Wait.until(() -> Screens.dialog().contains("The torrent file is not found."), 5000));

        File corrupted = folder.newFile("corrupted.torrent");
        // Bencoded dictionaries that open but never close, and whose name key has no value.
        Files.write(corrupted.toPath(), "d4:infod4:name".getBytes());
        open(Uri.fromFile(corrupted).toString());
        assertTrue(Wait.until(() -> Screens.dialog().contains("The torrent file is corrupted."), 5000));

        // "not-a-hash" is not a valid info hash, so resolving the link must end with an error
        // dialog.
        open("magnet:?xt=urn:btih:not-a-hash");
        assertTrue(Wait.until(() -> Screens.dialog().contains("Error when resolving a magnet link."), 10000));
    }
}
