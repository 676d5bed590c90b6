package org.videolan.vlc.gui.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.videolan.vlc.audio.AudioServiceController;
import org.videolan.vlc.gui.MainActivity;
import org.videolan.vlc.media.MediaLibrary;
import org.videolan.vlc.media.MediaWrapper;

import tv.bitx.media.R;
import tv.bitx.test.MediaFiles;
import tv.bitx.test.Screens;
import tv.bitx.test.Singletons;
import tv.bitx.test.Wait;
import tv.bitx.ui.torrent.TorrentActivity;

@RunWith(RobolectricTestRunner.class)
public class AudioLibraryTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MainActivity activity;
    private AudioServiceController controller;

    @Before
    public void start() {
        Singletons.reset();
        controller = AudioServiceController.getInstance();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private MediaWrapper song(String name, String album) {
        File file = MediaFiles.audio(new File(folder.getRoot(), name + ".wav"), 10);
        return new MediaWrapper("file://" + file.getPath(), MediaWrapper.TYPE_AUDIO, name, "Artist", album, 10000);
    }

    private ListView show(Fragment fragment) {
        // commitNow attaches the fragment at once, so its view and song list exist when this
        // returns.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_placeholder, fragment).commitNow();
        return fragment.getView().findViewById(R.id.songs);
    }

    /** Chooses an item of the row's popup menu. */
    private static void choose(ListView list, int row, int item) {
        // A fresh row view is built from the adapter and its more button clicked. The popup it
        // opens is fetched from Robolectric, and its listener is called directly with the chosen
        // item.
        list.getAdapter().getView(row, null, list).findViewById(R.id.item_more).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
    }

    private ChoosePlaylistDialogFragment chooser(ListView list) {
        choose(list, 0, R.id.audio_list_browser_add_to_playlist);
        // The idle lets the chooser dialog fragment be added before it is looked up by its tag.
        Wait.idle(100);
        return (ChoosePlaylistDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
    }

    @Test
    public void albumSongsPlayAppendJoinAPlaylistRingAndGo() {
        // The songs are given out of name order, yet the expected first row is "a first". So the
        // album shows rows in name order, and row 1 holds "b second".
        MediaWrapper first = song("b second", "Album");
        MediaWrapper second = song("a first", "Album");
        AlbumFragment album = new AlbumFragment();
        album.setMediaList(new ArrayList<>(Arrays.asList(first, second)));
        ListView list = show(album);
        assertEquals("01 a first\n", Screens.texts(list.getAdapter().getView(0, null, list)));
        assertTrue(Screens.texts(album.getView()).contains("2 songs"));

        // Clicking row 1 plays it, so the controller's current location becomes the "b second"
        // file.
        list.performItemClick(null, 1, 1);
        assertTrue(Wait.until(() -> first.getLocation().equals(controller.getCurrentMediaLocation()), 5000));
        controller.stop();
        // After a stop, appending row 0 makes "a first" the current location.
        choose(list, 0, R.id.audio_list_browser_append);
        assertTrue(Wait.until(() -> second.getLocation().equals(controller.getCurrentMediaLocation()), 5000));

        ChoosePlaylistDialogFragment chooser = chooser(list);
        // The floating button asks for a new playlist name. Tapping that playlist's row then adds
        // row 0's song, which the reopened chooser counts as "1 song".
        chooser.getView().findViewById(R.id.fab).performClick();
        Dialog name = ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.url)).setText("Road trip");
        name.findViewById(R.id.continueButton).performClick();
        ListView playlists = chooser.getView().findViewById(R.id.list);
        playlists.getAdapter().getView(0, null, playlists).performClick();
        assertEquals("Road trip", MediaLibrary.getInstance().getPlaylists().get(0).getName());
        ChoosePlaylistDialogFragment again = chooser(list);
        ListView shown = again.getView().findViewById(R.id.list);
        assertEquals("Road trip\n1 song\n", Screens.texts(shown.getAdapter().getView(0, null, shown)));
        again.dismiss();

        choose(list, 0, R.id.audio_list_browser_set_song);
        // The ringtone setting holds a URI in which the space in the file name is encoded as %20.
        assertTrue(Settings.System.getString(activity.getContentResolver(), Settings.System.RINGTONE).endsWith("a%20first.wav"));

        // Confirming the delete removes the file from disk and the row from the list, and the
        // deleted song is no longer the current location.
        choose(list, 0, R.id.audio_list_browser_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Wait.idle(100);
        assertFalse(new File(second.getUri().getPath()).exists());
        assertEquals(1, list.getAdapter().getCount());
        assertFalse(second.getLocation().equals(controller.getCurrentMediaLocation()));
        // A list given to the shown album replaces its songs.
        album.setMediaList(new ArrayList<>(Arrays.asList(song("c third", "Album"))));
        assertEquals("01 c third\n", Screens.texts(list.getAdapter().getView(0, null, list)));
        controller.stop();
        Wait.idle(100);
    }

    @Test
    public void songsPlayAndATorrentOpensTheTorrentScreen() throws Exception {
        MediaWrapper song = song("song", "Album");
        File torrentFile = folder.newFile("album.torrent");
        // A torrent entry uses the torrent type and has no artist or album.
        MediaWrapper torrent = new MediaWrapper("file://" + torrentFile.getPath(), MediaWrapper.TYPE_TORRENT, "album", null, null, 0);
        SongsFragment songs = new SongsFragment();
        songs.setMediaList(new ArrayList<>(Arrays.asList(song, torrent)), "Artist", SongsFragment.TYPE_ARTIST);
        ListView list = show(songs);

        // Transfer only asks; nothing is handed to the player.
        choose(list, 1, R.id.transfer_to_fu);
        assertNull(controller.getCurrentMediaLocation());
        ShadowDialog.getLatestDialog().dismiss();

        // Clicking the torrent row does not play it; it starts the torrent screen with the audio
        // flag set and the torrent's location as data.
        list.performItemClick(null, 1, 1);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(TorrentActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra(TorrentActivity.EXTRA_AUDIO, false));
        assertEquals(torrent.getLocation(), opened.getDataString());

        list.performItemClick(null, 0, 0);
        assertTrue(Wait.until(() -> song.getLocation().equals(controller.getCurrentMediaLocation()), 5000));
        controller.stop();
        Wait.idle(100);
    }
}
