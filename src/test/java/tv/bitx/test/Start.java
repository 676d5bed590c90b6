package tv.bitx.test;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.videolan.vlc.gui.MainActivity;

import java.io.FileOutputStream;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric as its host (README: "Start"), with the backend stand-in of
 * stubs/ on loopback and the device on Wi-Fi: MainActivity, or the activity
 * that the manifest gives for ACTION_VIEW of -Dstart.uri; runs the main looper for
 * -Dstart.seconds while background work goes on, follows the activities it starts, then prints
 * the screen's texts and those of open dialogs and writes a screenshot to -Dstart.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Backend.ensureStarted();
        Screens.onWifi();
        // Frames run only as the clock is moved, so that endless animations can be idled.
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        String uri = System.getProperty("start.uri", "");
        long millis = Long.parseLong(System.getProperty("start.seconds", "5")) * 1000;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        if (!uri.isEmpty()) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                    .queryIntentActivities(intent, 0);
            if (found.isEmpty()) {
                throw new IllegalArgumentException("No activity of the manifest views " + uri);
            }
            intent.setClassName(RuntimeEnvironment.getApplication(), found.get(0).activityInfo.name);
        }
        Activity activity = launch(intent);
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Wait.idle(Math.min(500, end - System.currentTimeMillis()));
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                System.out.println("== started " + next.getComponent().getClassName() + " " + next.getDataString());
                activity = launch(next);
            }
        }
        System.out.println("== screen " + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : ""));
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("== dialog");
                printTexts(dialog.getWindow().getDecorView());
            }
        }
        String png = System.getProperty("start.png", "target/screen.png");
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot " + png);
    }

    private static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
