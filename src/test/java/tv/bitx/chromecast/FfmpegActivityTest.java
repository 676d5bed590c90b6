/*
 * Drives the cast screen under Robolectric and checks four things: an H.264 mp4 is sent to the
 * device as the file itself, another file is transcoded to an HLS playlist, a confirmed cancel
 * stops ffmpeg, and leaving a torrent's cast ends its status thread. Each test opens a session in
 * connect after the process-wide singletons are reset, casts through cast, and checks the device
 * side with playsOnTheDevice. Afterwards, stopServers frees the fixed ports so the next test can
 * bind them again.
 */
package tv.bitx.chromecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import tv.bitx.media.R;
import tv.bitx.test.Backend;
import tv.bitx.test.MediaFiles;
import tv.bitx.test.Singletons;
import tv.bitx.test.Wait;

@RunWith(RobolectricTestRunner.class)
public class FfmpegActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private RemoteMediaClient client;

    @Before
    public void connect() {
        Backend.ensureStarted();
        Singletons.reset();
        // The session is started only after Singletons.reset, so the objects it reaches are made
        // by this test's application.
        client = CastContext.getSharedInstance(app).getSessionManager().startSession("Living room TV").getRemoteMediaClient();
    }

    /**
     * Opens the cast screen for a local file that is not a torrent, from position 0 and with the
     * given duration in milliseconds. Setup takes the activity through create, start and resume,
     * so its cast work has begun when this returns.
     */
    private FfmpegActivity cast(File video, long durationMs) {
        Intent intent = new Intent(app, FfmpegActivity.class)
                .putExtra(app.getString(R.string.video_path_extra_string), video.getPath())
                .putExtra(app.getString(R.string.ffmpeg_arg_video_duration), durationMs)
                .putExtra(app.getString(R.string.ffmpeg_arg_video_position), 0L)
                .putExtra(app.getString(R.string.ffmpeg_is_torrent), false);
        return Robolectric.buildActivity(FfmpegActivity.class, intent).setup().get();
    }

    /** The device plays the media, with the movie's subtitles fetched as WebVTT. */
    private MediaInfo playsOnTheDevice(FfmpegActivity activity) {
        // Playing may take up to a minute while transcoding produces media. On a timeout the
        // message gives the player state, the bytes received and the content id, which tells a
        // stall apart from a wrong URL.
        boolean playing = Wait.until(() -> client.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING, 60000);
        assertTrue("state " + client.getPlayerState() + ", received " + client.getReceivedBytes() + ", media "
                + (client.getMediaInfo() == null ? null : client.getMediaInfo().getContentId()), playing);
        // Once playback is handed over, the cast screen finishes and the expanded controls are the
        // next activity started.
        assertTrue(activity.isFinishing());
        assertEquals(ExpandedControlsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        MediaInfo media = client.getMediaInfo();
        assertEquals("Big Buck Bunny", media.getMetadata().getString(com.google.android.gms.cast.MediaMetadata.KEY_TITLE));
        // Three subtitle tracks are expected, and each one's text must begin with the WEBVTT
        // header.
        assertEquals(3, media.getMediaTracks().size());
        for (MediaTrack track : media.getMediaTracks()) {
            assertTrue(client.getTrackText(track.getId()), client.getTrackText(track.getId()).startsWith("WEBVTT"));
        }
        return media;
    }

    @After
    public void stopServers() {
        // The cast servers hold fixed ports for the process; without this stop the next test's
        // servers could not bind them.
        Singletons.stopCastServers();
    }

    @Test
    public void anH264FileIsCastAsItIs() {
        File video = MediaFiles.video(new File(folder.getRoot(), "Big.Buck.Bunny.mp4"), 2, "-c:v", "libx264", "-c:a", "aac");
        MediaInfo media = playsOnTheDevice(cast(video, 2000));
        // Port 1235 is the direct file server that WebServerTest exercises. A byte count equal to
        // the file length shows the whole file went through unchanged.
        assertTrue(media.getContentId().endsWith(":1235"));
        assertEquals("video/mp4", media.getContentType());
        assertEquals(video.length(), client.getReceivedBytes());
    }

    @Test
    public void anotherFileIsTranscodedToHls() throws Exception {
        // The default codecs give MPEG-4 video in an avi, which takes the transcoding path, so the
        // content id ends in port 1234, the HLS server.
        File video = MediaFiles.video(new File(folder.getRoot(), "Big.Buck.Bunny.avi"), 20);
        MediaInfo media = playsOnTheDevice(cast(video, 20000));
        assertTrue(media.getContentId().endsWith(":1234"));
        assertEquals("application/x-mpegURL", media.getContentType());
        assertTrue(client.getReceivedBytes() > 0);
        // No length is sent for an avi: the device reads it from the playlist.
        assertTrue(client.getStreamDuration() > 15000);
        // A file named with no segment number, as ffmpeg's own playlist, is served too.
        assertEquals(200, ((HttpURLConnection) new URL("http://127.0.0.1:1234/list.m3u8").openConnection()).getResponseCode());
    }

    @Test
    public void cancelStopsTheTranscoding() {
        // A ten-minute source keeps ffmpeg busy for the rest of the test; up to 20 s are allowed
        // for it to start.
        File video = MediaFiles.video(new File(folder.getRoot(), "Big.Buck.Bunny.avi"), 600);
        FfmpegActivity activity = cast(video, 600000);
        FFmpeg ffmpeg = FFmpeg.getInstance(app);
        assertTrue(Wait.until(ffmpeg::isFFmpegCommandRunning, 20000));
        // Back asks first, and No goes on.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(activity.isFinishing());
        // A file cast meanwhile, whose codecs cannot be probed now, waits to be transcoded.
        FfmpegActivity other = cast(MediaFiles.video(new File(folder.getRoot(), "Holiday.mp4"), 2, "-c:v", "libx264", "-c:a", "aac"), 2000);
        // The second screen shows its frame-rate view within 10 s while the first transcoding
        // still runs.
        assertTrue(Wait.until(() -> other.findViewById(R.id.fps_textview).getVisibility() == View.VISIBLE, 10000));
        // Cancel is called directly with a null view, and the positive button of its dialog
        // confirms it.
        activity.onClickCancel(null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling for 200 ms lets the work queued by the click run before the checks.
        Wait.idle(200);
        assertTrue(activity.isFinishing());
        // ffmpeg must stop within 5 s of the confirmation, and the client no longer has a media
        // session.
        assertTrue(Wait.until(() -> !ffmpeg.isFFmpegCommandRunning(), 5000));
        assertFalse(client.hasMediaSession());
    }

    @Test
    public void leavingATorrentsCastEndsItsStatusChecks() {
        // A torrent cast is started without the duration and position extras.
        File video = MediaFiles.video(new File(folder.getRoot(), "Big.Buck.Bunny.avi"), 2);
        Intent intent = new Intent(app, FfmpegActivity.class)
                .putExtra(app.getString(R.string.video_path_extra_string), video.getPath())
                .putExtra(app.getString(R.string.ffmpeg_is_torrent), true);
        ActivityController<FfmpegActivity> cast = Robolectric.buildActivity(FfmpegActivity.class, intent).setup();
        // Searches every live thread's stack for a frame of the activity's StatusPoller class, so
        // the check needs no handle on the thread itself.
        BooleanSupplier polling = () -> Thread.getAllStackTraces().values().stream().anyMatch(stack ->
                Arrays.stream(stack).anyMatch(frame -> frame.getClassName().endsWith("FfmpegActivity$StatusPoller")));
        assertTrue(polling.getAsBoolean());
        cast.pause().stop().destroy();
        // After pause, stop and destroy, the poller must be gone within 3 s.
        assertTrue(Wait.until(() -> !polling.getAsBoolean(), 3000));
    }
}
