/*
 * A Robolectric test that starts the video player for a generated clip and follows it to the end.
 * The intent produced by start is used to build the activity. The activity must show the file name
 * as its title, the clip length, and a pause control while playing. Its position must then
 * advance, and it must finish by itself.
 */
package org.videolan.vlc.gui.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.bitx.media.R;
import tv.bitx.test.MediaFiles;
import tv.bitx.test.Wait;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void playsAVideoToItsEnd() {
        File video = MediaFiles.video(new File(folder.getRoot(), "clip one.mp4"), 2);
        Application app = RuntimeEnvironment.getApplication();
        // start only launches an activity, so the intent is taken from the application's started
        // list and then built by hand.
        VideoPlayerActivity.start(app, video.getPath());
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), intent.getComponent().getClassName());

        VideoPlayerActivity activity = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        assertEquals("clip one.mp4", ((TextView) activity.findViewById(R.id.player_title)).getText().toString());
        assertTrue(Wait.until(() -> ((TextView) activity.findViewById(R.id.player_length)).getText().toString().equals("0:02"), 5000));
        assertEquals("Pause", activity.findViewById(R.id.player_play_pause).getContentDescription());
        assertTrue(Wait.until(() -> ((TextView) activity.findViewById(R.id.player_time)).getText().toString().equals("0:01"), 5000));
        // The activity finishing on its own shows that playback reached the end with no input.
        assertTrue(Wait.until(activity::isFinishing, 5000));
    }
}
