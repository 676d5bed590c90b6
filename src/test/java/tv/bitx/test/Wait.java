package tv.bitx.test;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Lets background threads work while the main looper runs what they post. */
public final class Wait {

    private Wait() {
    }

    /** Runs the main looper for about {@code millis} of real time. */
    public static void idle(long millis) {
        until(() -> false, millis);
    }

    /** Runs the main looper until the condition holds; false when it never did within the time. */
    public static boolean until(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return condition.getAsBoolean();
    }
}
