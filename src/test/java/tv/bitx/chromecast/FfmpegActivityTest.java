package tv.bitx.chromecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
        client = CastContext.getSharedInstance(app).getSessionManager().startSession("Living room TV").getRemoteMediaClient();
    }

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
        boolean playing = Wait.until(() -> client.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING, 60000);
        assertTrue("state " + client.getPlayerState() + ", received " + client.getReceivedBytes() + ", media "
                + (client.getMediaInfo() == null ? null : client.getMediaInfo().getContentId()), playing);
        assertTrue(activity.isFinishing());
        assertEquals(ExpandedControlsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        MediaInfo media = client.getMediaInfo();
        assertEquals("Big Buck Bunny", media.getMetadata().getString(com.google.android.gms.cast.MediaMetadata.KEY_TITLE));
        assertEquals(3, media.getMediaTracks().size());
        for (MediaTrack track : media.getMediaTracks()) {
            assertTrue(client.getTrackText(track.getId()), client.getTrackText(track.getId()).startsWith("WEBVTT"));
        }
        return media;
    }

    @After
    public void stopServers() {
        Singletons.stopCastServers();
    }

    @Test
    public void anH264FileIsCastAsItIs() {
        File video = MediaFiles.video(new File(folder.getRoot(), "Big.Buck.Bunny.mp4"), 2, "-c:v", "libx264", "-c:a", "aac");
        MediaInfo media = playsOnTheDevice(cast(video, 2000));
        assertTrue(media.getContentId().endsWith(":1235"));
        assertEquals("video/mp4", media.getContentType());
        assertEquals(video.length(), client.getReceivedBytes());
    }

    @Test
    public void anotherFileIsTranscodedToHls() {
        File video = MediaFiles.video(new File(folder.getRoot(), "Big.Buck.Bunny.avi"), 20);
        MediaInfo media = playsOnTheDevice(cast(video, 20000));
        assertTrue(media.getContentId().endsWith(":1234"));
        assertEquals("application/x-mpegURL", media.getContentType());
        assertTrue(client.getReceivedBytes() > 0);
        // No length is sent for an avi: the device reads it from the playlist.
        assertTrue(client.getStreamDuration() > 15000);
    }

    @Test
    public void cancelStopsTheTranscoding() {
        File video = MediaFiles.video(new File(folder.getRoot(), "Big.Buck.Bunny.avi"), 600);
        FfmpegActivity activity = cast(video, 600000);
        FFmpeg ffmpeg = FFmpeg.getInstance(app);
        assertTrue(Wait.until(ffmpeg::isFFmpegCommandRunning, 20000));
        activity.onClickCancel(null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Wait.idle(200);
        assertTrue(activity.isFinishing());
        assertTrue(Wait.until(() -> !ffmpeg.isFFmpegCommandRunning(), 5000));
        assertFalse(client.hasMediaSession());
    }
}
