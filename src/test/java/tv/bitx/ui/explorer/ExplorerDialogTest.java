package tv.bitx.ui.explorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;

import com.frostwire.jlibtorrent.TorrentBuilder;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.bitx.media.R;
import tv.bitx.test.Backend;
import tv.bitx.test.Screens;
import tv.bitx.test.Wait;
import tv.bitx.ui.torrent.TorrentActivity;

@RunWith(RobolectricTestRunner.class)
public class ExplorerDialogTest {

    @Test
    public void theTorrentScreenOpensAPickedLocalTorrent() throws Exception {
        Backend.ensureStarted();
        Screens.onWifi();
        File downloads = new File(Environment.getExternalStorageDirectory(), "Downloads");
        downloads.mkdirs();
        File movie = new File(downloads, "Big.Buck.Bunny.mp4");
        Files.write(movie.toPath(), new byte[64 * 1024]);
        File torrent = new File(downloads, "bunny.torrent");
        Files.write(torrent.toPath(), new TorrentBuilder().path(movie).generate().entry().bencode());
        Files.write(new File(downloads, "notes.txt").toPath(), new byte[1]);

        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(downloads, "gone.torrent")))
                .setClass(RuntimeEnvironment.getApplication(), TorrentActivity.class);
        TorrentActivity activity = Robolectric.buildActivity(TorrentActivity.class, view).setup().get();
        assertTrue(Wait.until(() -> Screens.dialog().contains("not found"), 5000));
        activity.onFindLocalFileClicked();
        Wait.idle(100);
        ExplorerDialog explorer = (ExplorerDialog) activity.getSupportFragmentManager().findFragmentByTag("explorer");
        ListView list = explorer.getView().findViewById(R.id.list);
        assertTrue(Screens.texts(explorer.getView()).startsWith("Browse local files\n"));

        int folder = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (Screens.texts(list.getAdapter().getView(i, null, list)).equals("Downloads\n")) {
                folder = i;
            }
        }
        list.getAdapter().getView(folder, null, list).performClick();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("..\n", Screens.texts(list.getAdapter().getView(0, null, list)));
        assertEquals("bunny.torrent\n", Screens.texts(list.getAdapter().getView(1, null, list)));

        list.getAdapter().getView(1, null, list).performClick();
        assertTrue(Wait.until(() -> Screens.texts(activity).startsWith("Big Buck Bunny\n"), 10000));
    }
}
