/*
 * Robolectric tests of casting: a torrent played from the torrent screen onto a cast session, the
 * expanded controls opened without a session, and a local subtitle file served as WebVTT. Before
 * each test the backend is started, singletons are reset, Wi-Fi is reported and frames are paused;
 * after each test the cast servers are stopped. The torrent test follows the play button through
 * FfmpegActivity to the expanded controls. It then checks the stats text, seeking, captions, the
 * premium menu, volume, and the stats at the end.
 */
package tv.bitx.chromecast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.GridView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.unibilling.lib.UniBilling;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import tv.bitx.media.R;
import tv.bitx.test.Backend;
import tv.bitx.test.MediaFiles;
import tv.bitx.test.Screens;
import tv.bitx.test.Singletons;
import tv.bitx.test.Swarm;
import tv.bitx.test.Wait;
import tv.bitx.ui.torrent.TorrentActivity;

@RunWith(RobolectricTestRunner.class)
public class CastControlsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Backend.ensureStarted();
        Singletons.reset();
        Screens.onWifi();
        // Frames run only as the clock is moved, so that the controls' endless spinner can be idled.
        ShadowChoreographer.setPaused(true);
    }

    /**
     * The one-element array lets the lambda store the intent it polls for; the result is null if
     * nothing starts within millis.
     */
    private static Intent next(Application app, long millis) {
        Intent[] started = new Intent[1];
        Wait.until(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null, millis);
        return started[0];
    }

    @After
    public void stopServers() {
        Singletons.stopCastServers();
    }

    @Test
    public void aCastTorrentShowsItsStatsSeeksTakesCaptionsAndStaysUnpaid() throws Exception {
        File seed = folder.newFolder("seed");
        // The clip, encoded as H.264 video with AAC audio, goes with a new torrent file to a Swarm
        // that the try block closes.
        File video = MediaFiles.video(new File(seed, "Big.Buck.Bunny.mp4"), 20, "-c:v", "libx264", "-c:a", "aac");
        try (Swarm swarm = new Swarm(video, folder.newFile("bunny.torrent"))) {
            Intent open = new Intent(Intent.ACTION_VIEW, Uri.fromFile(swarm.torrentFile)).setClass(app, TorrentActivity.class);
            TorrentActivity screen = Robolectric.buildActivity(TorrentActivity.class, open).setup().get();
            View play = screen.findViewById(R.id.button_play);
            // Waits up to a minute for the play button to show. The cast session is started before
            // play is pressed, and the press is then expected to open FfmpegActivity.
            assertTrue(Wait.until(() -> play.getVisibility() == View.VISIBLE, 60000));
            CastSession session = CastContext.getSharedInstance(app).getSessionManager().startSession("Living room TV");
            RemoteMediaClient client = session.getRemoteMediaClient();
            play.performClick();

            Intent cast = shadowOf(screen).getNextStartedActivity();
            assertEquals(FfmpegActivity.class.getName(), cast.getComponent().getClassName());
            // Building FfmpegActivity from the captured intent runs it. Within 30 seconds each,
            // the expanded controls must be started and the remote client must be playing.
            Robolectric.buildActivity(FfmpegActivity.class, cast).setup();
            Intent controls = next(app, 30000);
            assertEquals(ExpandedControlsActivity.class.getName(), controls.getComponent().getClassName());
            assertTrue(Wait.until(client::isPlaying, 30000));
            ExpandedControlsActivity activity = Robolectric.buildActivity(ExpandedControlsActivity.class, controls).setup().get();

            TextView stats = activity.findViewById(R.id.introduction_view_container);
            // The stats view is awaited until it starts with "Downloaded: ", and it must also hold
            // a "Speed: " line.
            assertTrue(Wait.until(() -> stats.getText().toString().startsWith("Downloaded: "), 10000));
            assertTrue(stats.getText().toString(), stats.getText().toString().contains("\nSpeed: "));

            SeekBar seekBar = activity.getSeekBar();
            // Seek bar progress and the client's stream position are compared in the same units.
            // The seek is sent by the stop-tracking callback, and the position must land within
            // 2000 of 12000.
            seekBar.setProgress(12000);
            shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
            assertTrue(Wait.until(() -> Math.abs(client.getApproximateStreamPosition() - 12000) < 2000, 10000));
            // A seek back near the start goes there too.
            seekBar.setProgress(3000);
            shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
            assertTrue(Wait.until(() -> client.getApproximateStreamPosition() < 6000, 10000));

            // The third control button opens a caption chooser whose row 0 is "Off". Row 1 makes
            // the first media track the only active one.
            activity.getButtonImageViewAt(2).performClick();
            Wait.idle(100);
            AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("Off", chooser.getListView().getAdapter().getItem(0).toString());
            chooser.getListView().performItemClick(null, 1, 1);
            MediaTrack first = client.getMediaInfo().getMediaTracks().get(0);
            assertArrayEquals(new long[]{first.getId()}, client.getMediaStatus().getActiveTrackIds());

            // The options menu is inflated into a popup menu's Menu. The premium item must be
            // visible and handled, yet the user stays not pro.
            Menu menu = new PopupMenu(activity, stats).getMenu();
            activity.onCreateOptionsMenu(menu);
            activity.onPrepareOptionsMenu(menu);
            assertTrue(menu.findItem(R.id.premium_button).isVisible());
            assertTrue(menu.performIdentifierAction(R.id.premium_button, 0));
            assertFalse(UniBilling.isPro());

            double volume = session.getVolume();
            // A volume-up key goes to the cast session and must raise its volume.
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
            assertTrue(session.getVolume() > volume);
            // At the movie's end the buffering line still shows a number.
            seekBar.setProgress(seekBar.getMax());
            shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
            // Wait.until returning false means "NaN" never appeared in the stats within five
            // seconds after seeking to the end.
            assertFalse(Wait.until(() -> stats.getText().toString().contains("NaN"), 5000));
        }
    }

    @Test
    public void theControlsOpenWithNoSession() {
        // With no cast session, and after a pause, the controls must stay open rather than finish.
        ExpandedControlsActivity controls = Robolectric.buildActivity(ExpandedControlsActivity.class).setup().pause().get();
        assertFalse(controls.isFinishing());
    }

    @Test
    public void aLocalSubtitleIsServedAsVtt() throws Exception {
        File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        movies.mkdirs();
        // The subtitle is placed in the public movies folder, where the browser's grid is expected
        // to list it.
        File srt = new File(movies, "holiday.srt");
        // Two lines of text in a cue, and no blank line after the last one.
        Files.write(srt.toPath(), "1\n00:00:01,000 --> 00:00:02,500\nHello\nthere\n\n2\n00:00:03,000 --> 00:00:04,000\nAdiós"
                .getBytes(StandardCharsets.UTF_8));
        Activity browser = Robolectric.buildActivity(CastLocalSubtitleBrowser.class).setup().get();
        GridView grid = browser.findViewById(R.id.subtitles_grid_view);
        // position stays -1 if the file is not in the grid; if it appears more than once, the last
        // match wins.
        int position = -1;
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (srt.equals(grid.getAdapter().getItem(i))) {
                position = i;
            }
        }
        grid.performItemClick(null, position, position);
        assertTrue(browser.isFinishing());
        // The browser finishes with a result URL, which is then opened to read what it serves.
        String url = shadowOf(browser).getResultIntent().getStringExtra(SubtitleFileBrowser.EXTRA_SUBTITLE_URL);
        try (InputStream in = new URL(url).openStream()) {
            // The expected text adds a header, turns the commas in times into dots, joins a cue's
            // two lines with a space, and ends every cue, the last included, with a blank line.
            assertEquals("WEBVTT FILE\n\n1\n00:00:01.000 --> 00:00:02.500\nHello there\n\n2\n00:00:03.000 --> 00:00:04.000\nAdiós\n\n",
                    new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }
}
