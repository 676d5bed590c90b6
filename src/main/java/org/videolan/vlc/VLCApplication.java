package org.videolan.vlc;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.cast.MediaInfo;

import org.videolan.libvlc.Media;
import org.videolan.vlc.audio.AudioServiceController;
import org.videolan.vlc.util.VLCInstance;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import tv.bitx.chromecast.CastController;
import tv.bitx.chromecast.FfmpegActivity;
import tv.bitx.chromecast.NotificationService;
import tv.bitx.chromecast.WebServer;
import tv.bitx.chromecast.WebServerPlaylist;
import tv.bitx.media.R;
import tv.bitx.providers.MovieMetaProvider;
import tv.bitx.torrent.Torrent;
import tv.bitx.torrent.TorrentService2;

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

    /** The analytics trackers the app reports to. */
    public enum TrackerName {
        APP_TRACKER
    }

    private SettingsProvider settingsProvider;
    private SubtitleServer subtitleServer;
    private CastController castController;
    private TorrentService2 torrentService;
    private MovieMetaProvider.MetaData metaData;
    private long videoDuration;
    private final Map<TrackerName, Tracker> trackers = new EnumMap<>(TrackerName.class);

    /** The cast servers: the HLS playlist and its segments (1234), a whole file (1235). */
    public WebServerPlaylist server;
    public WebServer serverNoStream;
    /** The media last loaded on the Cast device. */
    public MediaInfo mCurrentMediaInfo;

    private NotificationService notificationService;
    private boolean bindingNotificationService;
    private final List<Runnable> pendingForNotificationService = new ArrayList<>();
    private final ServiceConnection notificationServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            notificationService = ((NotificationService.LocalBinder) binder).getServerInstance();
            notificationService.videoDuration = videoDuration;
            bindingNotificationService = false;
            for (Runnable call : new ArrayList<>(pendingForNotificationService)) {
                call.run();
            }
            pendingForNotificationService.clear();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            notificationService = null;
        }
    };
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

    /** The torrent service of the torrent screen, handed on to the audio server and the cast controller. */
    public void setTorrentService(TorrentService2 service) {
        torrentService = service;
        getLocalAudioServer().setTorrentService(service);
        getCastController().setTorrentService(service);
    }

    public void clearTorrentService() {
        torrentService = null;
        getLocalAudioServer().clearTorrentService();
        getCastController().clearTorrentService();
    }

    /** The app's one cast controller. */
    public synchronized CastController getCastController() {
        if (castController == null) {
            castController = new CastController(this, settingsProvider);
        }
        return castController;
    }

    /**
     * "bytes speed progress" of the torrent being streamed: the target file's loaded bytes, the
     * download speed in bytes a second and the progress from 0 to 1; "" when none is.
     */
    public String getStatus() {
        TorrentService2 service = torrentService;
        if (service == null || service.getStateType() == TorrentService2.StateType.IDLE
                || service.getStateType() == TorrentService2.StateType.ERROR) {
            return "";
        }
        Torrent.File file = service.getTargetFile();
        long bytes = (long) (file.getSize() * service.loadedProgress(file));
        return bytes + " " + service.getSpeed() + " " + service.getProgress();
    }

    public MovieMetaProvider.MetaData getMetaData() {
        return metaData;
    }

    public void setMetaData(MovieMetaProvider.MetaData metaData) {
        this.metaData = metaData;
    }

    /** The length of the video being cast, in ms. */
    public void setVideoDuration(long duration) {
        videoDuration = duration;
        if (notificationService != null) {
            notificationService.videoDuration = duration;
        }
    }

    /** Runs the call on the transcoding service, which is bound first when it is not. */
    private void onNotificationService(Runnable call) {
        if (notificationService != null) {
            call.run();
            return;
        }
        pendingForNotificationService.add(call);
        if (!bindingNotificationService) {
            bindingNotificationService = bindService(new Intent(this, NotificationService.class),
                    notificationServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    public void setActivity(final FfmpegActivity activity) {
        onNotificationService(new Runnable() {
            @Override
            public void run() {
                notificationService.setActivity(activity);
            }
        });
    }

    public void createHlsPlaylist(final File video) {
        onNotificationService(new Runnable() {
            @Override
            public void run() {
                notificationService.createHlsPlaylist(video);
            }
        });
    }

    public void checkX264Codec(final File video) {
        onNotificationService(new Runnable() {
            @Override
            public void run() {
                notificationService.checkX264Codec(video);
            }
        });
    }

    /** Stops the transcoding, if any. */
    public void killFfmpeg() {
        if (notificationService != null) {
            notificationService.killFfmpeg();
        }
    }

    public boolean isTranscoding() {
        return notificationService != null && notificationService.isStreaming;
    }

    /** The transcoded position, in seconds. */
    public int getTranscodedTime() {
        return notificationService == null ? 0 : notificationService.getTranscodedTime();
    }

    public synchronized Tracker getTracker(TrackerName name) {
        if (!trackers.containsKey(name)) {
            trackers.put(name, GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_tracking_id)));
        }
        return trackers.get(name);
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
