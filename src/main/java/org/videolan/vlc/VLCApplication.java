package org.videolan.vlc;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import tv.bitx.settings.SettingsProvider;

/**
 * The application: holds the app-wide instance, its preferences and its settings.
 */
public class VLCApplication extends Application {

    private static VLCApplication instance;

    /** The app's default preferences, set when the application is created. */
    public static SharedPreferences preferences;

    private SettingsProvider settingsProvider;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        settingsProvider = new SettingsProvider(this);
    }

    public static VLCApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance;
    }

    public static Resources getAppResources() {
        return instance.getResources();
    }

    public SettingsProvider getSettingsProvider() {
        return settingsProvider;
    }
}
