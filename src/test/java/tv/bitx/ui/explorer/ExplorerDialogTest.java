/*
 * Drives ExplorerDialog from two screens. The first test opens TorrentActivity on a torrent file
 * that does not exist and waits for its "not found" dialog. It then opens the explorer, browses
 * into Downloads and picks the one listed torrent, after which the screen must show the movie's
 * title. The second test shows the dialog for video files over MainActivity and enters Videos. It
 * then uses choose() to long-press rows and pick Play, Play as audio and Delete. Each pick is
 * checked through the started intent, the audio controller's current location, or the file and row
 * count.
 */
package tv.bitx.ui.explorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.widget.ListView;

import com.frostwire.jlibtorrent.TorrentBuilder;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.videolan.vlc.audio.AudioServiceController;
import org.videolan.vlc.gui.MainActivity;
import org.videolan.vlc.gui.video.VideoPlayerActivity;

import tv.bitx.media.R;
import tv.bitx.test.MediaFiles;
import tv.bitx.test.Singletons;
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
        // The folder is created under Robolectric's external storage directory, and its row is
        // found below by the name "Downloads".
        File downloads = new File(Environment.getExternalStorageDirectory(), "Downloads");
        downloads.mkdirs();
        File movie = new File(downloads, "Big.Buck.Bunny.mp4");
        // 64 KiB of zeros, only there for the torrent built next to hash.
        Files.write(movie.toPath(), new byte[64 * 1024]);
        File torrent = new File(downloads, "bunny.torrent");
        // The torrent is built from the movie with jlibtorrent and bencoded. The title asserted at
        // the end, "Big Buck Bunny", is the file name with dots as spaces and no extension.
        Files.write(torrent.toPath(), new TorrentBuilder().path(movie).generate().entry().bencode());
        // A one-byte file that is neither a torrent nor media. The folder listing below has only
        // two rows, so neither this file nor the mp4 is shown.
        Files.write(new File(downloads, "notes.txt").toPath(), new byte[1]);

        // gone.torrent is never written, which leads to the "not found" dialog.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(downloads, "gone.torrent")))
                .setClass(RuntimeEnvironment.getApplication(), TorrentActivity.class);
        TorrentActivity activity = Robolectric.buildActivity(TorrentActivity.class, view).setup().get();
        assertTrue(Wait.until(() -> Screens.dialog().contains("not found"), 5000));
        // Called directly instead of through a click. The idle lets the fragment transaction,
        // committed on the main looper, run before findFragmentByTag.
        activity.onFindLocalFileClicked();
        Wait.idle(100);
        ExplorerDialog explorer = (ExplorerDialog) activity.getSupportFragmentManager().findFragmentByTag("explorer");
        ListView list = explorer.getView().findViewById(R.id.list);
        // The dialog's text starts with its title.
        assertTrue(Screens.texts(explorer.getView()).startsWith("Browse local files\n"));

        // getView with a null convertView builds a fresh row each time, and its text identifies
        // the folder. The loop keeps the last match.
        int folder = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (Screens.texts(list.getAdapter().getView(i, null, list)).equals("Downloads\n")) {
                folder = i;
            }
        }
        // Clicking the folder row reloads the same adapter in place, which the row count that
        // follows shows.
        list.getAdapter().getView(folder, null, list).performClick();
        // Two rows: ".." for the parent, then the torrent.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("..\n", Screens.texts(list.getAdapter().getView(0, null, list)));
        assertEquals("bunny.torrent\n", Screens.texts(list.getAdapter().getView(1, null, list)));

        // Picking the torrent hands it back to TorrentActivity, which must show the title within
        // 10 s.
        list.getAdapter().getView(1, null, list).performClick();
        assertTrue(Wait.until(() -> Screens.texts(activity).startsWith("Big Buck Bunny\n"), 10000));
    }

    /** Long-presses the row at the position and picks the item of its context menu, as a user does. */
    private static void choose(ListView list, int position, String title) {
        // The idle lets the list lay out its children first. getChildAt indexes visible children,
        // so a position matches the adapter only while the list is not scrolled.
        Wait.idle(100);
        assertTrue(list.getChildAt(position).performLongClick());
        // The context menu shows up as the latest dialog, an AlertDialog whose list items are the
        // menu's MenuItems.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItemAtPosition(i)).getTitle().toString().equals(title)) {
                // The click uses position i and id i with no view.
                items.performItemClick(null, i, i);
                Wait.idle(100);
                return;
            }
        }
        // No item with that title fails the test.
        throw new AssertionError("No " + title + " in the menu");
    }

    @Test
    public void itsMenuPlaysAppendsAndDeletes() {
        Singletons.reset();
        File videos = new File(Environment.getExternalStorageDirectory(), "Videos");
        videos.mkdirs();
        File clip = MediaFiles.video(new File(videos, "clip.mp4"), 1);
        File other = MediaFiles.video(new File(videos, "other.mp4"), 1);
        FragmentActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The callbacks are empty, since this test checks intents and files rather than the
        // dialog's result.
        ExplorerDialog.newInstance(ExplorerDialog.SelectionMode.VIDEO_FILES, false, new ExplorerDialog.ResultCallback() {
            @Override
            public void onResult(List<String> result) {
            }

            @Override
            public void onCancel() {
            }
        }).show(activity.getSupportFragmentManager(), "explorer");
        Wait.idle(100);
        ExplorerDialog explorer = (ExplorerDialog) activity.getSupportFragmentManager().findFragmentByTag("explorer");
        ListView list = explorer.getView().findViewById(R.id.list);
        // After entering Videos, row 0 is "..", row 1 is clip.mp4 and row 2 is other.mp4.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (Screens.texts(list.getAdapter().getView(i, null, list)).equals("Videos\n")) {
                list.getAdapter().getView(i, null, list).performClick();
                break;
            }
        }
        assertEquals("clip.mp4\n", Screens.texts(list.getAdapter().getView(1, null, list)));

        choose(list, 1, "Play");
        // Play on row 1 starts VideoPlayerActivity with clip's path as the intent's data.
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(clip.getPath(), player.getData().getPath());

        choose(list, 2, "Play as audio");
        assertTrue(Wait.until(() -> ("file://" + other.getPath()).equals(AudioServiceController.getInstance().getCurrentMediaLocation()), 5000));
        AudioServiceController.getInstance().stop();

        // Delete asks for confirmation first, and the positive button confirms it.
        choose(list, 1, "Delete");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Wait.idle(100);
        assertFalse(clip.exists());
        // Three rows become two: ".." and other.mp4.
        assertEquals(2, list.getAdapter().getCount());
    }
}
