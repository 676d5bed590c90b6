/*
 * Stand-in for the Cast SDK (a Cast device and its Google Play services host, not rebuilt here): the app's Cast context, set up from the OptionsProvider that the manifest names
 * (meta-data com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME).
 */
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.KeyEvent;

public class CastContext {

    public static final String OPTIONS_PROVIDER_CLASS_NAME_KEY = "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME";
    private static final double VOLUME_STEP = 0.05;

    private static CastContext instance;

    private final Context context;
    private final CastOptions castOptions;
    private final SessionManager sessionManager = new SessionManager();

    private CastContext(Context context, CastOptions castOptions) {
        this.context = context;
        this.castOptions = castOptions;
    }

    /** The application's Cast context; throws IllegalStateException when the manifest names no provider. */
    public static synchronized CastContext getSharedInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            try {
                ApplicationInfo info = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
                String provider = info.metaData == null ? null : info.metaData.getString(OPTIONS_PROVIDER_CLASS_NAME_KEY);
                if (provider == null) {
                    throw new IllegalStateException("No OptionsProvider in the manifest");
                }
                OptionsProvider options = (OptionsProvider) Class.forName(provider).newInstance();
                instance = new CastContext(app, options.getCastOptions(app));
            } catch (PackageManager.NameNotFoundException | ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return instance;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public CastOptions getCastOptions() {
        return castOptions;
    }

    /** Volume keys set the connected device's volume; true when one was handled. */
    public boolean onDispatchVolumeKeyEventBeforeJellyBean(KeyEvent event) {
        CastSession session = sessionManager.getCurrentCastSession();
        int key = event.getKeyCode();
        if (session == null || !session.isConnected()
                || (key != KeyEvent.KEYCODE_VOLUME_UP && key != KeyEvent.KEYCODE_VOLUME_DOWN)) {
            return false;
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            session.setVolume(session.getVolume() + (key == KeyEvent.KEYCODE_VOLUME_UP ? VOLUME_STEP : -VOLUME_STEP));
        }
        return true;
    }
}
