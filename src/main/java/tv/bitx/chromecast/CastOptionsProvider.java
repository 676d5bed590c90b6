/*
 * Supplies the Cast framework's options. It picks the receiver application id by billing status
 * and points both the media notification and the expanded controller at ExpandedControlsActivity.
 * It also turns on the reconnection service.
 */
package tv.bitx.chromecast;

import android.content.Context;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.NotificationOptions;
import com.unibilling.lib.UniBilling;

import java.util.List;

/**
 * To work with Chromecast.
 *
 */
public class CastOptionsProvider implements OptionsProvider {

    @Override
    public CastOptions getCastOptions(Context context) {
        String appId = "YOUR_RECEIVER_APP_ID"; // free receiver

        // If the billing check throws anything, the trace is printed and the free receiver id
        // stays in use, so building the options never fails on this step.
        try {
            if (UniBilling.isPro()) {
                // pro
                appId = "YOUR_PRO_RECEIVER_APP_ID"; // pro receiver
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        NotificationOptions notificationOptions = new NotificationOptions.Builder()
                .setTargetActivityClassName(ExpandedControlsActivity.class.getName())
                .build();
        CastMediaOptions mediaOptions = new CastMediaOptions.Builder()
                .setNotificationOptions(notificationOptions)
                .setExpandedControllerActivityClassName(ExpandedControlsActivity.class.getName())
                .build();

        // The receiver id chosen above goes into the options together with the media settings, and
        // reconnection is enabled.
        return new CastOptions.Builder()
                .setReceiverApplicationId(appId)
                .setCastMediaOptions(mediaOptions)
                .setEnableReconnectionService(true)
                .build();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        // Returning null registers no session providers beyond the default Cast one.
        return null;
    }

}
