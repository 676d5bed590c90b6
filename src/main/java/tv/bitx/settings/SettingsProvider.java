/*
 * Reads and writes the app's user settings in one private SharedPreferences file, giving each
 * setting a default that is used while nothing is stored for it. Numeric options are kept as
 * strings and parsed on every read, while flags are kept as booleans. The torrent classes get
 * their storage directories from here, built on demand from app-specific external storage when it
 * is mounted and from internal app storage otherwise.
 */
package tv.bitx.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;

import org.videolan.libvlc.util.AndroidUtil;
import org.videolan.vlc.VLCApplication;

/**
 * Public provider of application's settings.
 */
public class SettingsProvider {

    private static final String TAG = SettingsProvider.class.getSimpleName();
    private SharedPreferences preferences;

    public SettingsProvider(Context context) {
        // The file name is the package name plus "_preferences", the same file Android's default
        // shared preferences use, so these getters see the same values as those preferences.
        this.preferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public boolean isAutomaticSubtitlesDownloadEnabled() {
        return preferences.getBoolean("auto_subtitle", true);
    }

    public String getSubtitlesDefaultLanguage() {
        return preferences.getString("subtitle_default_lang", "None");
    }

    public int getSubtitlesTextSize() {
        // Integer.valueOf throws NumberFormatException when the stored text is not a number; this
        // holds for every getter here that parses a string, except getNetworkCachingPeriod.
        return Integer.valueOf(preferences.getString("subtitle_text_size", "20"));
    }

    public boolean isSubtitlesOnBackground() {
        return preferences.getBoolean("background_subtitle", false);
    }

    public void setRemovingFiles(boolean removingFiles) {
        // apply() updates the in-memory values at once and writes to disk in the background,
        // unlike the commit() calls further down.
        preferences.edit().putBoolean("remove_files", removingFiles).apply();
    }

    public boolean isRemovingFilesEnabled() {
        // Reads true until setRemovingFiles stores a value.
        return preferences.getBoolean("remove_files", true);
    }

    public int getHardwareAccelerationMode() {
        return Integer.valueOf(preferences.getString("hardware_acceleration", "-1"));
    }

    public int getScreenOrientationMode() {
        return Integer.valueOf(preferences.getString("screen_orientation_value", "4"));
    }

    public int getTheme() {
        return Integer.valueOf(preferences.getString("theme_value", "0"));
    }

    public boolean isWifiOnly() {
        return preferences.getBoolean("wifi_only", true);
    }

    public int getTorrentPreloadBufferSize() {
        return Integer.valueOf(preferences.getString("torrent_preload", "25"));
    }

    public int getChromecastPreloadBufferSize() {
        return Integer.valueOf(preferences.getString("chromecast_preload", "50"));
    }

    public boolean isSecondaryDisplayHardwareAccelerationEnabled() {
        return preferences.getBoolean("enable_secondary_display_hardware_acceleration", false);
    }

    public boolean isCloneModeEnabled() {
        return preferences.getBoolean("enable_clone_mode", false);
    }

    public boolean isBrightnessGestureEnabled() {
        return preferences.getBoolean("enable_brightness_gesture", true);
    }

    public boolean isHeadsetDetectionEnabled() {
        return preferences.getBoolean("enable_headset_detection", true);
    }

    public boolean isStealRemoteControlEnabled() {
        return preferences.getBoolean("enable_steal_remote_control", false);
    }

    public String getChromaFormat() {
        return preferences.getString("chroma_format", "");
    }

    public int getDeblockingMode() {
        return Integer.valueOf(preferences.getString("deblocking", "-1"));
    }

    public boolean isFrameSkipEnabled() {
        return preferences.getBoolean("enable_frame_skip", false);
    }

    public boolean isTimeStretchingAudioEnabled() {
        return preferences.getBoolean("enable_time_stretching_audio", false);
    }

    public int getAudioOut() {
        // The default depends on the OS version: "2" on Gingerbread or later and "0" before it; a
        // stored value always wins.
        return Integer.valueOf(preferences.getString("aout", AndroidUtil.isGingerbreadOrLater() ? "2" : "0"));
    }

    public int getVideoOut() {
        return Integer.valueOf(preferences.getString("vout", "0"));
    }

    public String getLocale() {
        return preferences.getString("set_locale", "");
    }

    /**
     * Accepts the value stored either as a string or as an int and never throws on bad input.
     */
    public int getNetworkCachingPeriod() {
        String value;
        int intValue = 0;
        try {
            value = preferences.getString("network_caching_value", "0");
        } catch (ClassCastException e) {
            // getString throws ClassCastException when the key holds an int, so the int is read
            // and turned into text to share the parsing step below.
            value = String.valueOf(preferences.getInt("network_caching_value", 0));
        }

        // Example: "1500" gives 1500, while "" or "abc" leaves the result at 0.
        if (!value.isEmpty()) {
            try {
                intValue = Integer.valueOf(value);
            } catch (NumberFormatException e) {
                // Do nothing here.
            }
        }

        return intValue;
    }

    public boolean isVerboseModeEnabled() {
        return preferences.getBoolean("enable_verbose_mode", true);
    }

    /**
     * Returns <code>true</code> if the chromecast dialog should be shown.
     */
    public boolean isShowChromecastDialog() {
        return preferences.getBoolean("show_chromecast_dialog", true);
    }

    /**
     * Stores local settings for showing/hiding chromecast dialog.
     *
     * @param show <code>true</code> - show dialog, <code>false</code> - hide dialog.
     * @see SettingsProvider#isShowChromecastDialog()
     */
    public void setShowChromecastDialog(boolean show) {
        // commit() writes synchronously on the calling thread and returns whether it succeeded.
        preferences.edit().putBoolean("show_chromecast_dialog", show).commit();
    }

    public String getTorrentStorageDirectory() {
        // Example: with external storage mounted, the result is the app's external files path
        // followed by "/torrents".
        return getBaseStorageDirectory() + "/torrents";
    }

    public String getThumbnailStorageDirectory() {
        return getBaseStorageDirectory() + "/thumbnailsbitx";
    }

    public void setSaveLastProgressCB(boolean saveLastProgressCB) {
        preferences.edit().putBoolean("save_last", saveLastProgressCB).commit();
    }

    public boolean isSaveLastProgress() {
        // Reads false until setSaveLastProgressCB stores a value.
        return preferences.getBoolean("save_last", false);
    }

    /**
     * Uses the application instance from VLCApplication rather than the constructor's context. It
     * falls back to internal storage both when the external state is not mounted and when
     * getExternalFilesDir returns null. mkdirs creates the base directory if it is missing. The
     * returned path has no trailing separator, so callers append "/name".
     */
    private String getBaseStorageDirectory() {
        File sdCardAppDir = null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // External/SDcard storage.
            sdCardAppDir = VLCApplication.getInstance().getExternalFilesDir(null);
        }

        if (sdCardAppDir == null) {
            // Internal storage.
            sdCardAppDir = VLCApplication.getInstance().getFilesDir();
        }

        sdCardAppDir.mkdirs();
        return sdCardAppDir.getPath();
    }

}
