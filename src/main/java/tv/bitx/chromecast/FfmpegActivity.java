/*
 * Prepares a local video for playback on a cast receiver, either serving the original file
 * directly or waiting for a transcoded HLS stream and serving a rewritten playlist. onCreate reads
 * the path, duration and start position from the intent, starts metadata and subtitle lookups, and
 * either begins the transcoding wait or hands the file to a codec check. Progress and state
 * changes arrive as CustomHandler messages with codes 0 to 7; code 7 comes from the StatusPoller
 * thread twice a second. The isStreaming flag is shared between the handler, the lookup callbacks
 * and the serving code, and selects HLS or direct mode. In HLS mode writeHlsPlaylist must run
 * before startWebServer, because it sets serverFileName, and openVideo comes last, loading the
 * media on the connected session and closing the screen.
 */
package tv.bitx.chromecast;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.videolan.vlc.VLCApplication;
import org.videolan.vlc.util.WeakHandler;

import tv.bitx.helpers.MetaDownloader;
import tv.bitx.helpers.SubsDownloader;
import tv.bitx.media.R;
import tv.bitx.model.SubData;
import tv.bitx.providers.MovieMetaProvider;
import tv.bitx.providers.SubtitlesProvider;
import tv.bitx.util.BitXLog;
import tv.bitx.util.Utils;

public class FfmpegActivity extends Activity implements View.OnClickListener {
    private final static String LOG_TAG = FfmpegActivity.class.getSimpleName();
    /**
     * Comes from an intent extra. When it is absent, videoFile stays null and onCreate skips both
     * the extension parsing and the lookups.
     */
    private String videoPath;
    /**
     * Defaults to 0 when the extra is missing. writeHlsPlaylist compares it with EXTINF seconds
     * multiplied by 1000, so it is treated as milliseconds. A value of 0 makes openVideo leave the
     * stream duration unset.
     */
    private long videoDuration;
    private ProgressDialog progressDialog;
    private CastContext castContext;
    /**
     * This field and poller are both null when no poll is running. startPolling only creates a
     * thread when one is missing, and stopPolling clears both so that a later start builds fresh
     * ones.
     */
    private Thread pollerThread;
    private StatusPoller poller;
    /**
     * Taken once in onCreate from whatever session is current at that moment, and stays null if
     * there was none. It is passed to the playlist web server, while openVideo reads a fresh
     * client from the session.
     */
    private RemoteMediaClient remoteMediaClient;

    /**
     * Passed to the expanded controller as the playback start point, narrowed to int.
     */
    private long startPosition = 0;

    private File videoFile = null;
    private File playlistFile = null;
    private File hlsPlaylistFile = null;
    /**
     * Holds the lowercased text after the last dot of videoPath. It stays empty when no path was
     * given, and an empty value is neither mp4 nor mkv, so onCreate takes the transcoding branch.
     */
    private String extension = "";
    /**
     * Stays empty until writeHlsPlaylist sets it to the base name plus "_.m3u8". startWebServer
     * resolves it against the FFmpeg files dir.
     */
    private String serverFileName = "";

    MovieMetaProvider.MetaData metaData = null;
    /**
     * True selects the HLS path, with the HLS mime type and port 1234 on the media URL. False
     * serves the original file as video/mp4 on port 1235. The lookup callbacks start playback only
     * while this is false.
     */
    private boolean isStreaming = false;
    private boolean isTorrent = true;

    /**
     * Receives the status ticks posted by StatusPoller; handleMessage reaches this activity
     * through the handler's owner.
     */
    public CustomHandler mHandler = new CustomHandler(this);

    Button playButton;

    TextView timeLeftMessage;
    TextView timeLeftLabel;
    TextView fpsTextView;
    TextView fpsText;
    TextView lowFpsMessage;
    TextView waitMessage;

    ProgressBar loadingProgress;

    /**
     * Stays null until a subtitle lookup succeeds. openVideo turns each entry into one text track.
     */
    HashMap<String, SubData> subtitles = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BitXLog.d(LOG_TAG, "FfmpegActivity onCreate called!");
        setContentView(R.layout.activity_home);

        playButton = (Button) findViewById(R.id.play_command);
        timeLeftMessage = (TextView) findViewById(R.id.message_time_left);
        timeLeftLabel = (TextView) findViewById((R.id.time_left_label));
        fpsTextView = (TextView) findViewById(R.id.fps_textview);
        fpsText = (TextView) findViewById(R.id.fps);
        lowFpsMessage = (TextView) findViewById(R.id.message_wait_low_fps);
        waitMessage = (TextView) findViewById(R.id.message_wait);

        loadingProgress = (ProgressBar) findViewById(R.id.progress_loading);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Both extras are keyed by string resources. isTorrent defaults to true, which selects the
        // polling path for files that need transcoding.
        videoPath = getIntent().getStringExtra(getApplicationContext().getResources().getString(R.string.video_path_extra_string));
        isTorrent = getIntent().getBooleanExtra(getApplicationContext().getResources().getString(R.string.ffmpeg_is_torrent), true);

        castContext = CastContext.getSharedInstance(this);


        // getCurrentCastSession can return null when no device is connected. The catch turns the
        // failure into a logged warning and leaves remoteMediaClient null.
        try {
            remoteMediaClient = castContext.getSessionManager().getCurrentCastSession().getRemoteMediaClient();
        } catch (Throwable t) {
            BitXLog.w(LOG_TAG, "Can't get remote media client");
        }

        if (videoPath != null) {
            videoFile = new File(videoPath);
            // For "/x/Movie.MKV" this yields "mkv". Without any dot, lastIndexOf returns -1, so
            // the whole path, lowercased, becomes the extension.
            extension = videoPath.substring(videoPath.lastIndexOf(".") + 1).toLowerCase();
            readDuration();
            readPosition();
        }

        if (videoFile != null) {
            final String fileName = videoFile.getName();
            final String normalizedName = Utils.normalizeTorrentFileName(fileName);

            VLCApplication.getInstance().setMetaData(null);

            if (VLCApplication.getInstance().getMetaData() != null) {
                SubsDownloader.getInstance().getSubtitles(fileName, VLCApplication.getInstance().getMetaData(), new SubtitlesProvider.SubtitlesListCallback() {
                    @Override
                    public void onSuccess(Map<String, SubData> subtitlesList) {
                        subtitles = (HashMap<String, SubData>) subtitlesList;
                        BitXLog.d(LOG_TAG, "isStreaming = " + isStreaming);
                        if (!isStreaming) {
                            startWebServer();
                            openVideo();
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        BitXLog.e(LOG_TAG, "Subtitles list fetch failed. Exception:" + e.getMessage());
                        if(!isStreaming) {
                            startWebServer();
                            openVideo();
                        }
                    }
                });
            } else {
                // Looks up metadata by the normalized file name, then subtitles by the raw name.
                // onCreate sets isStreaming to true right after registering these callbacks, so
                // they start playback only if handler message 5 has switched to direct mode in the
                // meantime. Otherwise HLS playback is started from the handler.
                MetaDownloader.getInstance().getMetaData(normalizedName, new MovieMetaProvider.Callback() {
                    @Override
                    public void onResult(final MovieMetaProvider.MetaData metaData, Exception e) {
                        BitXLog.d(LOG_TAG, "GetMetaData");

                        if (metaData != null) {
                            // Stored on the application so that openVideo can read the title and
                            // images from it later.
                            VLCApplication.getInstance().setMetaData(metaData);

                            SubsDownloader.getInstance().getSubtitles(fileName, metaData, new SubtitlesProvider.SubtitlesListCallback() {
                                @Override
                                public void onSuccess(Map<String, SubData> subtitlesList) {
                                    subtitles = (HashMap<String, SubData>) subtitlesList;

                                    BitXLog.d(LOG_TAG, "isStreaming = " + isStreaming);
                                    if(!isStreaming) {
                                        // runOnUiThread makes startWebServer and openVideo, which
                                        // show dialogs and finish the activity, run on the main
                                        // thread whatever thread delivers the callback.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                startWebServer();
                                                openVideo();
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onFailure(Exception e) {
                                    BitXLog.e(LOG_TAG, "Subtitles list fetch failed. Exception:" + e.getMessage());
                                    if (!isStreaming) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                startWebServer();
                                                openVideo();
                                            }
                                        });
                                    }
                                }
                            });
                        } else {
                            // With no metadata, the shared value is cleared so that openVideo
                            // falls back to the file name as the title.
                            VLCApplication.getInstance().setMetaData(null);
                            if(!isStreaming) {
                                startWebServer();
                                openVideo();
                            }

                            if (e != null) {
                                BitXLog.e(LOG_TAG, e.getMessage());
                            } else {
                                BitXLog.e(LOG_TAG, "Meta data not available");
                            }
                        }
                    }
                });
            }
        }

        initViews();
        VLCApplication.getInstance().setActivity(this);

        // From here on the lookup callbacks no longer start playback, unless handler message 5
        // switches to direct mode.
        isStreaming = true;

        // Files that are neither mp4 nor mkv need transcoding. Torrent sources are polled until
        // enough has downloaded, while other sources get their HLS playlist built at once. Either
        // way the wait UI is shown and the play button is hidden. mp4 and mkv files go to
        // checkX264Codec instead.
        if (!extension.toLowerCase().contains("mp4") && !extension.toLowerCase().contains("mkv")) {
            if(isTorrent) {
                startPolling();
            } else {
                VLCApplication.getInstance().createHlsPlaylist(videoFile);
            }
            loadingProgress.setVisibility(View.VISIBLE);
            waitMessage.setVisibility(View.VISIBLE);
            fpsText.setVisibility(View.VISIBLE);
            fpsTextView.setVisibility(View.VISIBLE);

            playButton.setVisibility(View.GONE);
        } else {
            VLCApplication.getInstance().checkX264Codec(videoFile);
        }
    }



    @Override
    protected void onDestroy() {
        // Stops the status thread first so that no further ticks target this activity, then clears
        // the application's reference to it.
        stopPolling();
        VLCApplication.getInstance().setActivity(null);
        super.onDestroy();
    }

    /**
     * Starts or retargets the shared HTTP server that the cast device fetches from. In HLS mode it
     * serves the playlist named by serverFileName and gets the remote client; in direct mode it
     * serves the original file at videoPath.
     */
    private void startWebServer() {
        BitXLog.d(LOG_TAG, "fileNameWithExtension: " + serverFileName);
        File serverFile = new File(FfmpegCommands.getFFmpegFilesDir(this), serverFileName);
        BitXLog.d(LOG_TAG, "serverFile: " + serverFile.getAbsolutePath());
        if (isStreaming) {
            // One server instance per mode lives on VLCApplication and outlasts this activity.
            // Later casts reuse it by swapping its file and client instead of starting another.
            if (VLCApplication.getInstance().server == null) {
                VLCApplication.getInstance().server = new WebServerPlaylist(serverFile, remoteMediaClient);
                try {
                    VLCApplication.getInstance().server.start();
                    BitXLog.w("Httpd", "Web server initialized for streaming.");
                } catch (IOException e) {
                    e.printStackTrace();
                    BitXLog.w("Httpd", "The server could not start.");
                    // Dropped, so that the next cast starts a new one.
                    VLCApplication.getInstance().server = null;
                }
            } else {
                VLCApplication.getInstance().server.setFileAndClient(serverFile, remoteMediaClient);
            }
        } else {
            File noStreamingServerFile = new File(videoPath);
            if (VLCApplication.getInstance().serverNoStream == null) {
                // If start fails, the field is cleared so that the next call tries to create a new
                // server.
                VLCApplication.getInstance().serverNoStream = new WebServer(noStreamingServerFile);
                try {
                    VLCApplication.getInstance().serverNoStream.start();
                } catch (Exception e) {
                    e.printStackTrace();
                    VLCApplication.getInstance().serverNoStream = null;
                }
            } else {
                VLCApplication.getInstance().serverNoStream.myFile = noStreamingServerFile;
            }
        }
    }


    /**
     * Converts a byte count into a short text with one optional decimal. For example, 5000000 is
     * not above 10485760 but is above 10240, so k = 4882.8125 and the result is "4882.8 kB".
     */
    public String format_file_size(long size) {
        String hrSize;

        double k = size / 1024.0;
        double m = size / 1024.0 / 1024.0;
        double g = size / 1024.0 / 1024.0 / 1024.0;
        double t = size / 1024.0 / 1024.0 / 1024.0 / 1024.0;

        DecimalFormat dec = new DecimalFormat("0.#");

        // Each threshold is ten of the next unit (10 × 1024⁴, 10 × 1024³, 10 × 1024², 10 × 1024),
        // so a unit is used only once the size goes above ten of it. Exactly 10485760 bytes
        // therefore shows as "10240 kB".
        if (size > 10995116277760L) {
            hrSize = dec.format(t).concat(" TB");
        } else if (size > 10737418240L) {
            hrSize = dec.format(g).concat(" GB");
        } else if (size > 10485760L) {
            hrSize = dec.format(m).concat(" MB");
        } else if (size > 10240L) {
            hrSize = dec.format(k).concat(" kB");
        } else {
            hrSize = Long.toString(size).concat(" b");
        }

        return hrSize;
    }


    /**
     * Dispatches progress and mode messages to the activity through a weak owner reference, so a
     * queued message does not keep a destroyed activity alive. Codes 0 to 7 each drive a UI
     * update, a mode switch or a playback start.
     */
    public static class CustomHandler extends WeakHandler<FfmpegActivity> {
        public CustomHandler(FfmpegActivity owner) {
            super(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            // The owner is null once the activity has been collected. The isFinishing check stops
            // updates to a closing screen.
            final FfmpegActivity activity = getOwner();
            if (activity != null && !activity.isFinishing()) {
                try {
                    // These calls run before the switch, so every message code needs videoFile to
                    // be set.
                    String fileName = activity.videoFile.getName();
                    String normalizedFileName = Utils.normalizeTorrentFileName(fileName);

                    switch (msg.what) {
                        // Shows the frames-per-second text passed in msg.obj.
                        case 0:
                            String fpsMessage = (String) msg.obj;
                            activity.fpsTextView.setText(fpsMessage);
                            activity.fpsText.setText("FPS");
                            activity.isStreaming = true;
                            break;
                        // Same as code 4: the HLS playlist is rewritten, served and loaded on the
                        // receiver.
                        case 1:
                            activity.isStreaming = true;
                            activity.writeHlsPlaylist();
                            activity.startWebServer();
                            activity.openVideo();
                            break;
                        // Shows the low-FPS notice with time left, and brings back the play button
                        // so the user can start HLS playback from onClick.
                        case 2:
                            activity.loadingProgress.setVisibility(View.VISIBLE);
                            activity.fpsTextView.setVisibility(View.GONE);
                            activity.fpsText.setVisibility(View.GONE);
                            activity.waitMessage.setVisibility(View.GONE);

                            activity.playButton.setVisibility(View.VISIBLE);

                            activity.lowFpsMessage.setVisibility(View.VISIBLE);
                            activity.timeLeftMessage.setVisibility(View.VISIBLE);
                            activity.timeLeftLabel.setVisibility(View.VISIBLE);
                            break;
                        // Replaces the time-left text with the string in msg.obj.
                        case 3:
                            String timeLeft = (String) msg.obj;
                            activity.timeLeftMessage.setText(timeLeft);
                            break;
                        case 4:
                            activity.isStreaming = true;
                            activity.writeHlsPlaylist();
                            activity.startWebServer();
                            activity.openVideo();
                            break;
                        // Switches to direct mode. If both lookups have finished, playback starts
                        // here. If either is still searching, its callback sees isStreaming false
                        // and starts playback when it ends.
                        case 5:
                            activity.isStreaming = false;

                            if (!SubsDownloader.getInstance().isSearching(activity.videoFile.getName())
                                    && !MetaDownloader.getInstance().isSearching(normalizedFileName)) {
                                activity.isStreaming = false;
                                activity.startWebServer();
                                activity.openVideo();
                            }

                            break;
                        // Switches back into transcoding mode with the same wait UI and start
                        // logic as onCreate.
                        case 6:
                            activity.isStreaming = true;
                            activity.loadingProgress.setVisibility(View.VISIBLE);
                            activity.waitMessage.setVisibility(View.VISIBLE);
                            activity.fpsText.setVisibility(View.VISIBLE);
                            activity.fpsTextView.setVisibility(View.VISIBLE);

                            activity.playButton.setVisibility(View.GONE);
                            if(activity.isTorrent)
                                activity.startPolling();
                            else
                                VLCApplication.getInstance().createHlsPlaylist(activity.videoFile);
                            break;
                        case 7:
                            // Status Check
                            if (activity.castContext.getSessionManager().getCurrentCastSession() == null) {
                                break;
                            }

                            String status = VLCApplication.getInstance().getStatus();
                            if(status == null || status.equals("")) {
                                break;
                            }
                            // The expected status is exactly three whitespace-separated tokens
                            // whose first character is a digit: bytes downloaded, speed in bytes
                            // per second, and progress from 0 to 1. Anything else skips this tick.
                            String[] values = status.split("\\s+");
                            if(values.length != 3 || !Character.isDigit(values[0].charAt(0))) {
                                break;
                            }
                            long downloadedBytes = Long.parseLong(values[0]);
                            long downSpeed = Long.parseLong(values[1]);
                            float progress = Float.parseFloat(values[2]);
                            DecimalFormat decimalFormat = new DecimalFormat("0.##");
                            // With the status "52428800 1048576 0.25", the percentage shown is
                            // "25%" and the speed shown is "1024 kB /sec".
                            String format = decimalFormat.format(progress * 100) + "%";

                            activity.fpsTextView.setText(format);
                            activity.fpsText.setText(activity.format_file_size(downSpeed) + " /sec");

                            // The setting is in megabytes. With 20, the threshold is 20971520
                            // bytes, so 52428800 downloaded bytes passes. A progress of exactly 1
                            // also passes. Both lookups must also have finished.
                            int minimalSize = VLCApplication.getInstance().getSettingsProvider().getChromecastPreloadBufferSize();
                            if (!SubsDownloader.getInstance().isSearching(activity.videoFile.getName())
                                && !MetaDownloader.getInstance().isSearching(normalizedFileName)
                                && (downloadedBytes > minimalSize * 1024 * 1024 || progress == 1)) {
                                // Polling ends here, and createHlsPlaylist takes over preparing
                                // the stream.
                                activity.stopPolling();
                                VLCApplication.getInstance().createHlsPlaylist(activity.videoFile);
                            }
                            break;

                    }
                }
                catch (WindowManager.BadTokenException e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
            }
        }
    }

    /**
     * Does nothing while a poll thread exists. A poller kept from before is reused, but a Thread
     * cannot be restarted, so a new one always wraps it.
     */
    private void startPolling() {
        if (pollerThread == null || poller == null) {
            if (poller == null) {
                poller = new StatusPoller();
            }
            pollerThread = new Thread(poller);
            pollerThread.start();
        }
    }

    /**
     * The poller sleeps at most 500 ms between checks, so the one-second join normally covers its
     * exit. An interrupt during the wait is ignored, and the references are cleared anyway so that
     * startPolling can begin again.
     */
    private void stopPolling() {
        if (pollerThread != null) {
            if (poller != null) {
                poller.stop();
            }
            try {
                pollerThread.join(1000);
            } catch (InterruptedException ex) {
            }
            pollerThread = null;
            poller = null;
        }
    }

    /**
     * Shows the same confirmation as the Back key. The isFinishing check avoids showing a dialog
     * on a closing activity.
     */
    public void onClickCancel(View v) {
        if (!isFinishing()) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.loose_progress_dialog_text)
                    .setPositiveButton("Yes", confirmListener)
                    .setNegativeButton("No", confirmListener)
                    .show();
        }

    }

    /**
     * Yes kills the FFmpeg process, stops polling and closes the screen. No only logs, and the
     * work continues.
     */
    DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    BitXLog.d(LOG_TAG, "YES");
                    VLCApplication.getInstance().killFfmpeg();
                    stopPolling();
                    finish();
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    BitXLog.d(LOG_TAG, "NO");
                    break;
            }
        }
    };

    /**
     * Builds the cast MediaInfo from the metadata, the subtitles and this device's Wi-Fi address.
     * It stores the result on the application and loads it on the connected session, or tells the
     * user the connection was lost.
     */
    public void openVideo() {
        // Track Analytics
        if (isStreaming) {
            Tracker tracker = ((VLCApplication) getApplication()).getTracker(VLCApplication.TrackerName.APP_TRACKER);
            tracker.setScreenName(LOG_TAG);
            tracker.send(new HitBuilders.EventBuilder().setCategory("chromecast").setAction("transcoding").build());
        } else {
            Tracker tracker = ((VLCApplication) getApplication()).getTracker(VLCApplication.TrackerName.APP_TRACKER);
            tracker.setScreenName(LOG_TAG);
            tracker.send(new HitBuilders.EventBuilder().setCategory("chromecast").setAction("not transcoding").build());
        }

        MediaMetadata mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        // The field is refreshed from the application here, because the lookups store their result
        // there rather than in this activity.
        metaData = VLCApplication.getInstance().getMetaData();

        if (metaData != null) {
            if (metaData.title != null) {
                mediaMetadata.putString(MediaMetadata.KEY_TITLE, metaData.title);
            }

            if (metaData.images != null) {
                try {
                    if (metaData.images.backdrop != null) {
                        Uri uri = Uri.parse(metaData.images.backdrop);
                        mediaMetadata.addImage(new WebImage(uri));
                    }

                    if (metaData.images.poster != null) {
                        Uri uri = Uri.parse(metaData.images.poster);
                        mediaMetadata.addImage(new WebImage(uri));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        } else {
            // Without metadata the only metadata set is the file name as title, and no images are
            // added.
            mediaMetadata.putString(MediaMetadata.KEY_TITLE, videoFile.getName());
        }

        List<MediaTrack> tracks = new ArrayList<>();
        SubtitleServer server = VLCApplication.getInstance().getSubtitleServer();

        // Tracks get ids 0, 1, 2… in the map's iteration order. Each subtitle is registered with
        // the subtitle server so that its generated URL can be served.
        if (subtitles != null) {
            int counter = 0;

            for (SubData subData : subtitles.values()) {
                String language = null;

                try {
                    // For "en" this gives the display name of the language in the device locale.
                    // An empty name or an exception falls back to the raw code.
                    language = new Locale(subData.lang).getDisplayLanguage();
                    language = language.isEmpty() ? subData.lang : language;
                } catch (Exception ex) {
                    language = subData.lang;
                }

                MediaTrack subtitleTrack
                        = new MediaTrack.Builder(counter, MediaTrack.TYPE_TEXT)
                        .setName(language)
                        .setSubtype(MediaTrack.SUBTYPE_SUBTITLES)
                        .setContentId(server.generateUrlForSubtitles(subData))
                        .setLanguage(subData.lang)
                        .build();

                tracks.add(subtitleTrack);
                server.addSubtitles(subData);

                counter++;
            }
        }

        WifiManager wifiMan = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMan.getConnectionInfo();
        // getIpAddress packs the IPv4 address with the first octet in the low byte, so the shifts
        // below emit the octets in dotted order. For example, 0x0101A8C0 gives 192.168.1.1.
        int ipAddress = wifiInfo.getIpAddress();

        String ipString = String.format(
                "http://%d.%d.%d.%d:123",
                (ipAddress & 0xff),
                (ipAddress >> 8 & 0xff),
                (ipAddress >> 16 & 0xff),
                (ipAddress >> 24 & 0xff));

        // Appending a digit to ":123" sets the port: 1234 for HLS, which matches the segment URLs
        // in writeHlsPlaylist, and 1235 for the direct file.
        String url = ipString + (isStreaming ? "4" : "5");
        String mimeType = isStreaming ? "application/x-mpegURL" : "video/mp4";

        MediaInfo.Builder builder = new MediaInfo.Builder(url)
                .setContentType(mimeType)
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setMetadata(mediaMetadata)
                .setMediaTracks(tracks);

        // The duration is omitted for avi and whenever it is unknown (0).
        if (videoDuration != 0 && !extension.equals("avi")) {
            builder.setStreamDuration(videoDuration);
        }
        // Stored on the application so that code outside this activity can reach the media being
        // cast.
        VLCApplication.getInstance().mCurrentMediaInfo = builder.build();

        CastSession castSession = castContext.getSessionManager().getCurrentCastSession();

        // On success the expanded controller is opened and this screen closes, with the media
        // starting at startPosition.
        if (castSession != null && castSession.isConnected()) {
            Utils.loadExpandedController(
                    this,
                    castSession.getRemoteMediaClient(),
                    VLCApplication.getInstance().mCurrentMediaInfo,
                    true,
                    (int) startPosition);
            // Playback continues in the expanded controller.
            finish();
        } else {
            AlertDialog.Builder alert = new AlertDialog.Builder(FfmpegActivity.this);
            alert.setMessage("Unfortunately, Chromecast connection was lost.\n" +
                    "Please reconnect and try again");
            // Dismissing with OK closes the screen, because there is no session to play on.
            alert.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    FfmpegActivity.this.finish();
                }
            });
            // create alert dialog
            AlertDialog alertDialog = alert.create();
            // show alert dialog
            alertDialog.show();
        }
    }

    /**
     * The ProgressDialog is created here but never shown by this code.
     */
    private void initViews() {
        playButton.setOnClickListener(this);
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(null);
    }

    /**
     * Uses the app-specific external files dir when external storage is mounted, and otherwise the
     * internal files dir. writeHlsPlaylist reads and writes its playlists here.
     */
    private File getStorageDir() {
        boolean isSdPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        return isSdPresent ? getApplicationContext().getExternalFilesDir(null) :
                getApplicationContext().getFilesDir();
    }

    /**
     * Runs on its own thread and posts a status tick (code 7) to mHandler every 500 ms until stop
     * is called or the thread is interrupted.
     */
    private class StatusPoller implements Runnable {
        /**
         * Volatile so that the loop thread sees the flag set by stop from the main thread.
         */
        private volatile boolean stopped = false;

        @SuppressLint("NewApi")
        @Override
        public void run() {
            while (!stopped) {
                final Message msg = Message.obtain();
                msg.setTarget(mHandler);
                msg.what = 7;
                msg.sendToTarget();

                try {
                    Thread.sleep(500);
                } catch (InterruptedException ex) {
                    break;
                }
            }
        }

        public void stop() {
            stopped = true;
        }
    }

    /**
     * Back shows the same confirmation as onClickCancel and consumes the event, so the screen only
     * closes through Yes. Other keys get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch(keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                if (!isFinishing()) {
                    new AlertDialog.Builder(this)
                            .setMessage(R.string.loose_progress_dialog_text)
                            .setPositiveButton("Yes", confirmListener)
                            .setNegativeButton("No", confirmListener)
                            .show();
                }
                // The dialog's Yes closes the screen.
                return true;
            default:
                break;

        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The play button starts HLS playback from whatever the transcoder has written so far. Any
     * exception is printed and swallowed, so a failed start leaves the screen open.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.play_command:
                try {
                    isStreaming = true;
                    writeHlsPlaylist();
                    startWebServer();
                    openVideo();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Rewrites the transcoder's "list.m3u8" into "<base>_.m3u8" with absolute segment URLs on port
     * 1234. It keeps the real first two segments and then predicts the rest from the video
     * duration, so the receiver sees the full length before all segments exist. It also sets
     * serverFileName for startWebServer.
     */
    void writeHlsPlaylist() {
        String fileNameWithExtension = videoFile.getName();
        BitXLog.d(LOG_TAG, "loadedFile.getName() = " + fileNameWithExtension);

        playlistFile = new File(getStorageDir(), "list.m3u8");

        // Removes only the last extension, so "Show.S01.mkv" becomes "Show.S01".
        String fileNameWithoutExtension = fileNameWithExtension.replaceFirst("[.][^.]+$", "");
        BitXLog.d(LOG_TAG, "fileNameWithoutExtension = " + fileNameWithoutExtension);
        serverFileName = fileNameWithoutExtension + "_.m3u8";
        hlsPlaylistFile = new File(getStorageDir(), serverFileName);

        WifiManager wifiMan = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMan.getConnectionInfo();
        int ipAddress = wifiInfo.getIpAddress();
        String ipString = String.format(
                "http://%d.%d.%d.%d:1234",
                (ipAddress & 0xff),
                (ipAddress >> 8 & 0xff),
                (ipAddress >> 16 & 0xff),
                (ipAddress >> 24 & 0xff));

        try {
            InputStream fis = new FileInputStream(playlistFile);
            BufferedReader br = new BufferedReader(new InputStreamReader(fis));
            String line = br.readLine();
            String secondExtInfLine = "";
            double firstSegmentDuration = 0;

            Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(hlsPlaylistFile), "UTF8"));

            while (line != null) {
                // The first line containing the base name is taken to be the first segment URI. It
                // is replaced with the _0 URL, the EXTINF line after it is copied, the _1 URL
                // follows, and reading stops.
                if (line.contains(fileNameWithoutExtension)) {
                    out.append(ipString + "/" + fileNameWithoutExtension + "_0.mp4");
                    out.append("\n");

                    // This assumes the line after the first segment URI is the second segment's
                    // EXTINF. It is kept as the template for all predicted middle segments.
                    line = br.readLine();
                    secondExtInfLine = line;

                    out.append(line);    //#EXTINF
                    out.append("\n");

                    out.append(ipString + "/" + fileNameWithoutExtension + "_1.mp4");
                    out.append("\n");

                    break;

                } else {
                    if (line.contains("EXTINF")) {
                        // The value runs from after the last colon to the character before the
                        // last comma. "#EXTINF:10.000000," gives "10.00000", which is 10.0, or
                        // 10000 ms.
                        double time = Double.parseDouble(line.substring(line.lastIndexOf(":") + 1, line.lastIndexOf(",") - 1));
                        firstSegmentDuration = time * 1000;
                    }
                    out.append(line);
                    out.append("\n");
                }
                line = br.readLine();
            }

            double segmentDuration = Double.parseDouble(secondExtInfLine.substring(secondExtInfLine.lastIndexOf(":") + 1, secondExtInfLine.lastIndexOf(",") - 1));
            segmentDuration *= 1000;
            // Subtracts the two segments already written. For 60000 ms and 10000 ms segments, 6 −
            // 2 = 4 middle segments (_2 to _5) follow, then the last one, _6.
            long numberOfSegments = (long) (videoDuration / segmentDuration) - 2;
            // The remainder after the first segment, truncated to whole seconds. With a first
            // EXTINF of 8 s, 60000 ms and segmentDuration = 10000, this is
            // (60000 - 8000) % 10000 = 2000 ms, written as "#EXTINF:2.000000,".
            long lastSegmentDuration = (long) ((videoDuration - firstSegmentDuration) % segmentDuration) / 1000;
            // Every predicted segment reuses the second segment's EXTINF line, so all are assumed
            // to have equal length.
            for (int i = 0; i < numberOfSegments; i++) {
                out.append(secondExtInfLine);    //#EXTINF
                out.append("\n");

                out.append(ipString + "/" + fileNameWithoutExtension + "_" + (2+i) + ".mp4");
                out.append("\n");
            }

            out.append("#EXTINF:" + lastSegmentDuration + ".000000,");
            out.append("\n");

            // The final segment's index follows straight after the middle run.
            out.append(ipString + "/" + fileNameWithoutExtension + "_" + (2+numberOfSegments) + ".mp4");
            out.append("\n");

            // ENDLIST marks the playlist as complete, so the receiver treats the content as
            // fixed-length rather than live.
            out.append("#EXT-X-ENDLIST");
            out.append("\n");

            out.close();
            br.close();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void readDuration() {
        // The duration is also pushed to the application so that code outside this activity can
        // read it.
        videoDuration = getIntent().getLongExtra(getResources().getString(R.string.ffmpeg_arg_video_duration), 0);
        VLCApplication.getInstance().setVideoDuration(videoDuration);
    }

    private void readPosition() {
        // Defaults to 0, which starts playback from the beginning.
        startPosition = getIntent().getLongExtra(getResources().getString(R.string.ffmpeg_arg_video_position), 0);
    }
}
