/*
 * Checks the two ways a link reaches the app, the web-button URL and the install-referrer
 * broadcast. Torrent and magnet links must go to the torrent screen and other links to the player.
 * It then checks that the about screen shows the version before and after recreation. webButton
 * and referrer each return the intent of the activity started next, which the test compares by
 * class and data.
 */
package tv.bitx.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.videolan.vlc.gui.video.VideoPlayerActivity;

import tv.bitx.test.Screens;
import tv.bitx.ui.torrent.TorrentActivity;

@RunWith(RobolectricTestRunner.class)
public class LinksAndAboutTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private Intent webButton(String link) {
        // The link travels encoded in the file query parameter.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app.example/webbutton/?file=" + Uri.encode(link)));
        // The manifest routes the link to the web-button screen.
        assertEquals(WebButtonLaunchActivity.class.getName(),
                app.getPackageManager().queryIntentActivities(view, 0).get(0).activityInfo.name);
        // The web-button screen only forwards the link: it must be finishing right after setup.
        assertTrue(Robolectric.buildActivity(WebButtonLaunchActivity.class, view).setup().get().isFinishing());
        return shadowOf(app).getNextStartedActivity();
    }

    private Intent referrer(String link) {
        Intent broadcast = new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source=web&file%3D" + Uri.encode(link));
        // The receiver is called directly rather than through a sent broadcast.
        new InstallReferrerReceiver().onReceive(app, broadcast);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void linksOpenTheTorrentScreenOrThePlayer() {
        String torrent = "http://files.example/movie.torrent";
        String magnet = "magnet:?xt=urn:btih:0123456789abcdef0123456789abcdef01234567&dn=Movie";
        String video = "http://files.example/movie.mp4";
        for (boolean web : new boolean[]{true, false}) {
            Intent opened = web ? webButton(torrent) : referrer(torrent);
            assertEquals(TorrentActivity.class.getName(), opened.getComponent().getClassName());
            assertEquals(torrent, opened.getDataString());
            opened = web ? webButton(magnet) : referrer(magnet);
            assertEquals(TorrentActivity.class.getName(), opened.getComponent().getClassName());
            assertEquals(magnet, opened.getDataString());
            if (web) {
                // An empty parameter is passed over.
                assertEquals(magnet, webButton(magnet.replace("&dn", "&&dn")).getDataString());
            }
            opened = web ? webButton(video) : referrer(video);
            assertEquals(VideoPlayerActivity.class.getName(), opened.getComponent().getClassName());
            assertEquals(video, opened.getDataString());
        }
    }

    @Test
    public void aboutShowsTheVersion() {
        ActivityController<AboutActivity> about = Robolectric.buildActivity(AboutActivity.class).setup();
        // Screens.texts puts each view's text on its own line, so the app name and the version
        // line come from views that follow each other in the tree.
        assertTrue(Screens.texts(about.get()), Screens.texts(about.get()).contains("BitX\nVersion 1.0 (1)"));
        // Turning the device keeps it.
        about.recreate();
        assertTrue(Screens.texts(about.get()), Screens.texts(about.get()).contains("BitX\nVersion 1.0 (1)"));
    }
}
