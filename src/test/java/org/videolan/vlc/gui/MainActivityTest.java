/*
 * A Robolectric test that builds the main activity and checks three things: it adds its
 * initialization fragment, it opens no other activity once background work has run, and it holds
 * the fragment placeholder view.
 */
package org.videolan.vlc.gui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tv.bitx.test.Wait;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithItsInitializationFragmentAndThePlayer() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("initialization")
                instanceof InitializationTaskFragment);
        // The wait lets background start-up finish, and idling the main looper then runs what it
        // posted, before the started-activity check.
        Wait.idle(1000);
        shadowOf(Looper.getMainLooper()).idle();
        // The player library started, so the error screen was not opened.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNotNull(activity.findViewById(tv.bitx.media.R.id.fragment_placeholder));
    }
}
