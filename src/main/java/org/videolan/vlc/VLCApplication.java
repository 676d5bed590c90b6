package org.videolan.vlc;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import org.videolan.libvlc.Media;
import org.videolan.vlc.audio.AudioServiceController;
import org.videolan.vlc.util.VLCInstance;

import java.io.IOException;

import tv.bitx.chromecast.SubtitleServer;
import tv.bitx.settings.SettingsProvider;
import tv.bitx.torrent.LocalAudioServer;
import tv.bitx.util.BitXLog;

/**
 * The application: holds the app-wide instance, its preferences and its settings.
 */
public class VLCApplication extends Application {

    private static VLCApplication instance;

    /** The app's default preferences, set when the application is created. */
    public static SharedPreferences preferences;

    private SettingsProvider settingsProvider;
    private SubtitleServer subtitleServer;
    /** One per process: it holds its port for the app's lifetime. */
    private static LocalAudioServer localAudioServer;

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

    /** The media the audio service plays now, or null. */
    public Media getMedia() {
        return AudioServiceController.getInstance().getMedia();
    }

    /** The loopback server of torrents' audio files, started on first use. */
    public synchronized LocalAudioServer getLocalAudioServer() {
        if (localAudioServer == null) {
            localAudioServer = new LocalAudioServer(settingsProvider);
            try {
                localAudioServer.start();
            } catch (IOException e) {
                BitXLog.e("VLCApplication", "Local audio server did not start", e);
            }
        }
        return localAudioServer;
    }

    /** True when the media at {@code mrl} has a video track; this reads the media. */
    public boolean hasVideoTrack(String mrl) {
        Media media = new Media(VLCInstance.get(), mrl);
        media.parse();
        return media.hasVideoTrack();
    }

    /** The server of the cast subtitles, started on first use. */
    public synchronized SubtitleServer getSubtitleServer() {
        if (subtitleServer == null) {
            subtitleServer = new SubtitleServer(this);
            try {
                subtitleServer.start();
            } catch (IOException e) {
                BitXLog.e("VLCApplication", "Subtitle server did not start", e);
            }
        }
        return subtitleServer;
    }
}
