/*
 * Robolectric tests of adding, browsing and deleting RSS feeds from the main activity, against a
 * small HTTP server on the loopback address. The server is started before each test and stopped
 * after. It serves one feed document and a banner image, and answers 404 to any other path. One
 * test follows a feed from the add dialogs through its item list to the torrent screen, deletes
 * it, and checks a restarted activity. The other checks that unreachable and empty URLs bring up
 * the load error.
 */
package org.videolan.vlc.gui.rss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.videolan.vlc.gui.MainActivity;

import tv.bitx.media.R;
import tv.bitx.test.Backend;
import tv.bitx.test.Screens;
import tv.bitx.test.Wait;
import tv.bitx.ui.torrent.TorrentActivity;

@RunWith(RobolectricTestRunner.class)
public class RssTest {

    private HttpServer server;
    private String base;

    @Before
    public void serveFeed() throws Exception {
        Backend.ensureStarted();
        // Port 0 lets the system pick a free port; base reads it back for the feed's links and for
        // the URL typed into the dialog.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The four items cover different link forms: a torrent enclosure, a magnet link, a magnet
        // enclosure, and an item with neither. The feed row's expected count of 3 leaves out the
        // last one.
        String rss = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Open Movies</title>"
                + "<link>" + base + "</link><description>Free films</description>"
                + "<image><url>" + base + "/banner.png</url><title>Open Movies</title><link>" + base + "</link></image>"
                + "<item><title>Big Buck Bunny 2008 720p</title><link>" + base + "/bunny</link><category>Movie</category>"
                + "<enclosure url=\"" + base + "/files/bunny.torrent\" length=\"100\" type=\"application/x-bittorrent\"/></item>"
                + "<item><title>Sintel</title><link>magnet:?xt=urn:btih:0123456789abcdef0123456789abcdef01234567&amp;dn=Sintel.2010</link>"
                + "<category>TV</category></item>"
                + "<item><title>Elephants Dream</title><link>/elephants</link>"
                + "<enclosure url=\"magnet:?dn=Elephants.Dream.2006&amp;xt=urn:btih:89abcdef0123456789abcdef0123456789abcdef\" length=\"100\" type=\"application/x-bittorrent\"/></item>"
                + "<item><title>Trailers</title><link>/trailers</link></item></channel></rss>";
        // The banner bytes come from a PNG in the project's stubs folder, and the feed's bitmap is
        // later expected to be non-null.
        byte[] banner = Files.readAllBytes(new File("stubs/tv/bitx/backend/data/backdrop.png").toPath());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.equals("/feed.xml") ? rss.getBytes(StandardCharsets.UTF_8) : path.equals("/banner.png") ? banner : null;
            // A length of -1 sends no body, which goes with the 404. Closing the body stream in
            // the try block finishes each exchange.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private static void addFeed(MainActivity activity, String url) {
        // The add button opens a chooser whose paste item opens the URL dialog, where the text is
        // entered and confirmed.
        activity.findViewById(R.id.fab).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.paste_url).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.url)).setText(url);
        dialog.findViewById(R.id.continueButton).performClick();
    }

    @Test
    public void aFeedIsAddedListedOpenedAndDeleted() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView feeds = activity.findViewById(R.id.rss_feeds_listview);
        addFeed(activity, base.substring("http://".length()) + "/feed.xml");
        assertTrue(Wait.until(() -> feeds.getAdapter().getCount() == 1, 10000));
        String row = Screens.texts(feeds.getAdapter().getView(0, null, feeds));
        assertEquals("Open Movies\n3\n", row);
        assertNotNull(((RssListFragment) activity.getSupportFragmentManager().findFragmentByTag("rssList")).feeds.get(0).getBmp());

        feeds.performItemClick(null, 0, 0);
        Wait.idle(200);
        RssTorrentListFragment items = (RssTorrentListFragment) activity.getSupportFragmentManager().findFragmentByTag("torrentList");
        ListView list = items.getView().findViewById(R.id.rss_feeds_listview);
        // The first item's thumbnail and its "10min" length arrive later than the list, so they
        // are awaited before the rows are read.
        assertTrue(Wait.until(() -> items.getRssList().get(0).img != null && "10min".equals(items.getRssList().get(0).length), 20000));
        assertEquals("Big Buck Bunny 2008 720p\n10min\n", Screens.texts(list.getAdapter().getView(0, null, list)));
        // The magnet item with no enclosure shows a single space where a length would be.
        assertEquals("Sintel\n \n", Screens.texts(list.getAdapter().getView(1, null, list)));
        assertEquals("Elephants Dream", items.getRssList().get(2).title);
        assertTrue(new File(items.getRssList().get(0).thumbnailLocation).isFile());

        list.performItemClick(null, 0, 0);
        Intent torrent = shadowOf(activity).getNextStartedActivity();
        assertEquals(TorrentActivity.class.getName(), torrent.getComponent().getClassName());
        // Clicking the first item hands its enclosure URL, not its link, to the torrent screen.
        assertEquals(base + "/files/bunny.torrent", torrent.getDataString());

        // After going back to the feed list, the row's image opens a menu whose first entry
        // deletes the feed.
        activity.getSupportFragmentManager().popBackStackImmediate();
        ListView shown = activity.findViewById(R.id.rss_feeds_listview);
        shown.getAdapter().getView(0, null, shown).findViewById(R.id.row_click_imageView).performClick();
        ListView menu = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        assertEquals("Delete", menu.getAdapter().getItem(0).toString());
        menu.performItemClick(null, 0, 0);
        assertEquals(0, shown.getAdapter().getCount());

        // A newly built activity still shows no feeds, so the delete outlasted the first activity.
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
        Wait.idle(500);
        assertEquals(0, ((ListView) restarted.findViewById(R.id.rss_feeds_listview)).getAdapter().getCount());
    }

    @Test
    public void aBadUrlIsRefusedWithItsMessage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Port 1 on the loopback address refuses the connection. After that error is closed, an
        // empty URL must give the same message.
        addFeed(activity, "127.0.0.1:1/feed.xml");
        assertTrue(Wait.until(() -> Screens.dialog().contains("The feed could not be loaded."), 10000));
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        addFeed(activity, "");
        assertTrue(Wait.until(() -> Screens.dialog().contains("The feed could not be loaded."), 10000));
    }
}
