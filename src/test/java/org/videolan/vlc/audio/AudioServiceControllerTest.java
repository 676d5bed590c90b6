/*
 * Robolectric tests that run the shared audio controller on real audio files written into a
 * temporary folder. A listener records each distinct media location the controller reports and
 * counts progress callbacks. The tests check playback order, the end of a list, and how removing
 * entries moves the current item. Each test starts from a reset controller and ends by detaching
 * the listener and stopping playback.
 */
package org.videolan.vlc.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.videolan.vlc.interfaces.IAudioPlayer;

import tv.bitx.test.MediaFiles;
import tv.bitx.test.Singletons;
import tv.bitx.test.Wait;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceControllerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private AudioServiceController controller;
    private final List<String> heard = new ArrayList<>();
    private int progress;
    private final IAudioPlayer player = new IAudioPlayer() {
        @Override
        public void update() {
            String location = controller.getCurrentMediaLocation();
            // String.valueOf turns a null location into "null", so the end of playback is recorded
            // like any path. An entry is added only when it differs from the last one, so repeated
            // updates for one track leave one entry.
            if (heard.isEmpty() || !String.valueOf(location).equals(heard.get(heard.size() - 1))) {
                heard.add(String.valueOf(location));
            }
        }

        @Override
        public void updateProgress() {
            progress++;
        }
    };

    @Before
    public void freshController() {
        Singletons.reset();
        controller = AudioServiceController.getInstance();
    }

    @After
    public void stop() {
        // The listener is detached before the stop so the stop adds no entries, and the short idle
        // lets pending work run before the next test.
        controller.removeAudioPlayer(player);
        controller.stop();
        Wait.idle(100);
    }

    @Test
    public void playsAListToItsEndAndTellsThePlayer() {
        String first = MediaFiles.audio(folder.getRoot().toPath().resolve("one.wav").toFile(), 1).getPath();
        String second = MediaFiles.audio(folder.getRoot().toPath().resolve("two.wav").toFile(), 1).getPath();
        controller.addAudioPlayer(player);
        controller.load(Arrays.asList(first, second), 0);
        // Waits for a "null" entry whose first occurrence is not at index 0, meaning playback
        // ended after at least one real location was reported.
        assertTrue(Wait.until(() -> heard.contains("null") && heard.indexOf("null") > 0, 8000));
        // From the first file onward the listener must have seen exactly the two paths in list
        // order and then the end, with nothing between them.
        assertEquals(Arrays.asList(first, second, "null"), heard.subList(heard.indexOf(first), heard.size()));
        assertTrue(progress > 2);
        assertFalse(controller.hasMedia());
    }

    @Test
    public void loadAppendAndRemoveKeepTheCurrentLocation() {
        String[] files = new String[4];
        for (int i = 0; i < files.length; i++) {
            files[i] = MediaFiles.audio(new File(folder.getRoot(), i + ".wav"), 20).getPath();
        }
        controller.load(Arrays.asList(files[0], files[1], files[2]), 1);
        assertTrue(Wait.until(() -> files[1].equals(controller.getCurrentMediaLocation()) && controller.isPlaying(), 5000));
        controller.append(files[3]);
        // Removing an entry before the current one keeps the current location. Removing the
        // current one moves on to files[2], and removing the last two leaves no media.
        controller.removeLocation(files[0]);
        assertEquals(files[1], controller.getCurrentMediaLocation());
        controller.removeLocation(files[1]);
        assertEquals(files[2], controller.getCurrentMediaLocation());
        controller.removeLocation(files[3]);
        controller.removeLocation(files[2]);
        assertFalse(controller.hasMedia());
    }
}
