/*
 * Runs one torrent download as a foreground service, controlled by intent actions sent to
 * onStartCommand. An intent carrying a new source resets all per-source state, checks storage and
 * network, and builds a TorrentData through handleIntent and loadTorrentInfo before it starts
 * UpdateTask. UpdateTask polls TorrentManager once a second. It fills torrentData from the largest
 * file, keeps the notification current, broadcasts progress and sends the one-time start broadcast
 * once enough is preloaded. BufferingThread, started on request, follows the cast player's
 * position and pauses playback until the pieces ahead are buffered, then resumes or seeks.
 * shutdown stops both threads and the foreground state and broadcasts a final error or completion.
 */
package tv.bitx.media;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.NoConnectionException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.TransientNetworkDisconnectionException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.videolan.libvlc.LibVlcUtil;
import org.videolan.vlc.VLCApplication;
import org.videolan.vlc.gui.MainActivity;

import tv.bitx.helpers.MetaDownloader;
import tv.bitx.model.FileData;
import tv.bitx.model.Globals;
import tv.bitx.model.TorrentData;
import tv.bitx.util.Utils;

public class TorrentService extends Service {
    /**
     * Extra key under which every broadcast from this service carries the current torrentData,
     * which may be null.
     */
    public static final String TORRENT_DATA = "tv.bitx.media.pro.torrent_data";

    /**
     * Entries are already percent-encoded so handleIntent can append them directly as tr= values
     * of a magnet link and compare them against the link's encoded text.
     */
    private static String[] trackerUrls = {
            "http%3A%2F%2F9.rarbg.com%3A2710%2Fannounce",
            "http%3A%2F%2Fannounce.torrentsmd.com%3A6969%2Fannounce",
            "http%3A%2F%2Fbt.careland.com.cn%3A6969%2Fannounce",
            "http%3A%2F%2Fexplodie.org%3A6969%2Fannounce",
            "http%3A%2F%2Fmgtracker.org%3A2710%2Fannounce",
            "http%3A%2F%2Ftracker.tfile.me%2Fannounce",
            "http%3A%2F%2Ftracker.torrenty.org%3A6969%2Fannounce",
            "http%3A%2F%2Ftracker.trackerfix.com%2Fannounce",
            "http%3A%2F%2Fwww.mvgroup.org%3A2710%2Fannounce",
            "udp%3A%2F%2F9.rarbg.com%3A2710%2Fannounce",
            "udp%3A%2F%2F9.rarbg.me%3A2710%2Fannounce",
            "udp%3A%2F%2F9.rarbg.to%3A2710%2Fannounce",
            "udp%3A%2F%2Fcoppersurfer.tk%3A6969%2Fannounce",
            "udp%3A%2F%2Fexodus.desync.com%3A6969%2Fannounce",
            "udp%3A%2F%2Fglotorrents.pw%3A6969%2Fannounce",
            "udp%3A%2F%2Fopen.demonii.com%3A1337%2Fannounce",
            "udp%3A%2F%2Ftracker.coppersurfer.tk%3A6969%2Fannounce",
            "udp%3A%2F%2Ftracker.glotorrents.com%3A6969%2Fannounce",
            "udp%3A%2F%2Ftracker.leechers-paradise.org%3A6969%2Fannounce",
            "udp%3A%2F%2Ftracker.openbittorrent.com%3A80%2Fannounce",
            "udp%3A%2F%2Ftracker.opentrackr.org%3A1337%2Fannounce",
            "udp%3A%2F%2Ftracker.publicbt.com%3A80%2Fannounce",
            "udp%3A%2F%2Ftracker4.piratux.com%3A6969%2Fannounce"};


    private Intent activityIntent;
    private Class activityClass;
    /**
     * Bytes per megabyte. PRELOAD_SIZE is in megabytes and is multiplied by this wherever a byte
     * count is needed, e.g. 25 * 1048576 = 26214400 bytes.
     */
    public static long MB = 1024 * 1024;
    public static int PRELOAD_SIZE;
    private RemoteViews compactView, expandedView;
    private NotificationCompat.Builder notificationBuilder;
    private TorrentManager torrentManager;
    private UpdateTask updateTask;
    private BufferingThread bufferingThread;
    private Thread updateThread;
    /**
     * Shared by the service thread, UpdateTask, BufferingThread and the metadata callbacks. It is
     * null until a source is handled and after a content URI yields no row.
     */
    TorrentData torrentData;
    private ArrayList<FileData> fileList;
    /**
     * Index of the file handed to setFileToDownload. It stays -1 until UpdateTask's second pass,
     * because the first pass only fetches the file list.
     */
    private int fileIndex;
    /**
     * Cache for findLargestFileIndex. A value of -1 means not yet computed; it is reset for each
     * new source.
     */
    private int largestFileIndex;
    /**
     * Download progress scaled to 0..100000, so 100000 is 100 % and the last two digits give the
     * notification its finer steps.
     */
    private int progressPercent;
    private String displayTitle;
    private Uri sourceUri;
    private String sourceUrl;
    private boolean stopping;
    /**
     * Set by updateProgress once real downloading has started. It is one of the conditions for
     * sending the start broadcast.
     */
    private boolean bufferReady;
    /**
     * When true, UpdateTask saves sourceUri under the torrent's normalized name once that name is
     * known, then clears the flag.
     */
    private boolean saveSourcePending;
    private String magnetWithTrackers;
    private boolean isMagnet;
    private boolean isAudio;
    /**
     * Keeps a magnet's fetched torrent from being saved more than once per source.
     */
    private boolean torrentSaved;
    /**
     * Makes sendStartBroadcast fire at most once per source; it is cleared when a new source
     * arrives.
     */
    private boolean startSent = false;
    /**
     * Pending seek target from the seek action, with -1 meaning none. BufferingThread reads it to
     * choose where to buffer, plays from it once the buffer is ready, and then sets it back to -1.
     */
    private int seekPosition = -1;

    /**
     * Receives the broadcast sent by the notification's stop button and shuts the service down.
     */
    private final BroadcastReceiver stopReceiver = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("tv.bitx.media.remote_stop")) {
                shutdown();
            }
        }};

    @Override
    public void onCreate() {
        super.onCreate();

        IntentFilter stopFilter = new IntentFilter();
        // The maximum priority puts this receiver first among receivers of the same action.
        stopFilter.setPriority(Integer.MAX_VALUE);
        stopFilter.addAction("tv.bitx.media.remote_stop");
        registerReceiver(stopReceiver, stopFilter);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients talk to the service only through startService intents and broadcasts, so binding
        // is not offered.
        return null;
    }



    /**
     * Counts metadata lookups that came back empty. MetaResultCallback increments it, and
     * UpdateTask requests metadata only while it is below 3.
     */
    int metaRetryCount;
    @Override
    public int onStartCommand(  Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (action != null) {
                switch(action) {
                // Replies with the current torrentData as a "set_data" broadcast, so a newly shown
                // screen can catch up.
                case "tv.bitx.media.get_data":
                    Intent respIntent = new Intent("tv.bitx.media.set_data");
                    respIntent.putExtra(TorrentService.TORRENT_DATA, torrentData);
                    sendBroadcast(respIntent);
                    break;
                case "tv.bitx.media.start_torrent_download":
                    startTorrentDownload();
                    break;
                case "tv.bitx.media.stop_torrent_download":
                    stopDownload();
                    break;
                case "tv.bitx.media.start_update_thread":
                    startUpdateThread();
                    break;
                case "tv.bitx.media.stop_update_thread":
                    stopUpdateThread();
                    break;
                case "tv.bitx.media.start_torrent_buffering_thread":
                    // The old buffering thread is asked to stop, interrupted so it leaves its
                    // sleep, and given up to 500 ms. This keeps a single thread following the
                    // playback position, although the old one may still be running briefly after
                    // the timeout.
                    if (bufferingThread != null) {
                        bufferingThread.stopRequested = true;
                        bufferingThread.interrupt();
                        try {
                            bufferingThread.join(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    bufferingThread = new BufferingThread();
                    bufferingThread.start();

                    break;
                case "tv.bitx.media.stop_torrent_buffering_thread":
                    stopBufferingThread();
                    break;
                case "tv.bitx.media.seek_torrent_buffer_thread":
                    // The seek is applied straight to the player when no torrent buffering is in
                    // charge: no torrent, a finished download, or a buffering thread that is
                    // absent or stopping.
                    seekPosition = intent.getIntExtra("seekedProgress", -1);
                    try {
                        VideoCastManager mgr = VideoCastManager.getInstance();
                        if (torrentData == null) {
                            mgr.seek(seekPosition);
                        }
                        else if (torrentData.status == TorrentData.TorrentDownloadStatus.DONE) {
                            mgr.seek(seekPosition);
                        } else if (bufferingThread != null) {
                            if (bufferingThread.stopRequested) {
                                mgr.seek(seekPosition);
                            }
                            else {
                                // While buffering is active the seek is not sent to the player.
                                // The interrupt wakes BufferingThread at once, and it buffers from
                                // seekPosition and later plays from there.
                                bufferingThread.interrupt();
                            }
                        } else {
                            mgr.seek(seekPosition);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case "tv.bitx.media.set_context":
                    // The activity class arrives as a serializable extra and becomes the target
                    // the notification opens when tapped.
                    activityClass = (Class)intent.getSerializableExtra("bla");
                    if (activityIntent != null && notificationBuilder!=null) {
                        activityIntent = new Intent(getApplicationContext(), activityClass);
                        activityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        activityIntent.setData(sourceUri);
                        PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        notificationBuilder.setContentIntent(pIntent);

                        if (LibVlcUtil.isJellyBeanOrLater()) {
                            Notification n = notificationBuilder.build();
                            n.contentView = compactView;
                            n.bigContentView = expandedView;
                            // Foreground notification id 4 is used in every startForeground call,
                            // so each call replaces the one notification rather than adding
                            // another.
                            startForeground(4, n);
                        }
                    }
                    break;
                default:
                    // This local sourceUri hides the field of the same name. The field is cleared
                    // below and later set from this value by handleIntent.
                    final Uri sourceUri = intent.getData();

                    isAudio = intent.getBooleanExtra("tv.bitx.media.is_audio", false);

                    try {
                        // If no set_context has arrived yet, activityClass is null. Any exception
                        // in this block only leaves the service without a notification.
                        activityIntent = new Intent(getApplicationContext(), activityClass);
                        activityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        activityIntent.setData(sourceUri);
                        PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);



                        notificationBuilder = new NotificationCompat.Builder(this).setContentIntent(pIntent).setSmallIcon(R.drawable.ic_stat_vlc).setAutoCancel(false).setOngoing(true).setContentText("Downloading...").setContentTitle("Torrent download").setPriority(Integer.MAX_VALUE);

                        Notification n;
                        if (LibVlcUtil.isJellyBeanOrLater()) {
                            // The stop button sends the remote_stop broadcast that stopReceiver
                            // turns into shutdown().
                            PendingIntent stopIntent = PendingIntent.getBroadcast(this, 0, new Intent("tv.bitx.media.remote_stop"), PendingIntent.FLAG_UPDATE_CURRENT);

                            n = notificationBuilder.build();
                            // These flags make the notification ongoing, so the user cannot swipe
                            // it away while downloading.
                            n.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;

                            compactView = new RemoteViews(getPackageName(), R.layout.rss_torrent_notification);
                            compactView.setOnClickPendingIntent(R.id.stop, stopIntent);
                            compactView.setProgressBar(R.id.progress_bar, 100, 0, false);
                            expandedView = new RemoteViews(getPackageName(), R.layout.rss_torrent_download_notification_expanded);
                            expandedView.setOnClickPendingIntent(R.id.stop, stopIntent);
                            expandedView.setProgressBar(R.id.progress_bar, 100, 0, false);

                            n.contentView = compactView;
                            n.bigContentView = expandedView;
                        } else {
                            // The older path builds a plain notification and creates no custom
                            // views.
                            n = notificationBuilder.getNotification();
                        }
                        startForeground(4, n);
                    }
                    catch (Exception e) {
                        // runs without the notification
                    }

                    // Logs a screen view each time a new source starts.
                    Tracker tracker = ((VLCApplication) getApplication()).getTracker(VLCApplication.TrackerName.APP_TRACKER);
                    tracker.setScreenName("TorrentService");
                    tracker.send(new HitBuilders.AppViewBuilder().build());

                    torrentManager = TorrentManager.getInstance();
                    this.sourceUri = null;
                    // The preference is stored as a string. For example, "40" gives 40 MB of
                    // preload, and an empty string falls back to 25. A non-numeric value makes
                    // Integer.valueOf throw NumberFormatException.
                    String preloadValue = VLCApplication.preferences.getString("torrent_preload", "25");
                    PRELOAD_SIZE = Integer.valueOf(preloadValue.isEmpty() ? "25" : preloadValue);
                    // All per-source state is reset here so a second source does not inherit
                    // indexes, flags or data from the first one.
                    this.largestFileIndex=-1;
                    torrentData = null;
                    fileList = null;
                    stopping = false;
                    bufferReady = false;
                    saveSourcePending = false;
                    isMagnet = false;
                    torrentSaved = false;
                    this.fileIndex = -1;
                    startSent = false;

                    System.out.println("Perform checks");
                    // Is sdcard mounted?
                    File sdCard = new File(Environment.getExternalStorageDirectory().getPath());
                    if (!sdCard.isDirectory()) {
                        // Shutdown happens before the alert broadcast. torrentData was just set to
                        // null, so the dialog receives a null extra.
                        shutdown();
                        Intent notCardIntent = new Intent("tv.bitx.media.show_dialog_sdcard");
                        notCardIntent.putExtra(TorrentService.TORRENT_DATA, torrentData);
                        sendBroadcast(notCardIntent);
                        return START_NOT_STICKY;
                    }
                    else {
                        // Create save dir
                        File saveDir = new File(Globals.TORRENT_SAVE_LOCATION);
                        if (!saveDir.isDirectory()) {
                            // mkdir creates only the last directory level and its result is not
                            // checked.
                            saveDir.mkdir();
                        }
                        // internet available?
                        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                        // With no connected network the service stops and asks the UI to show the
                        // no-internet dialog.
                        if (networkInfo == null || !networkInfo.isConnected()) {
                            shutdown();
                            Intent wifiAlertIntent = new Intent("tv.bitx.media.show_dialog_internet");
                            wifiAlertIntent.putExtra(TorrentService.TORRENT_DATA, torrentData);
                            sendBroadcast(wifiAlertIntent);
                            return START_NOT_STICKY;
                        } else {
                            // Mobile network not allowed in settings?
                            boolean wifiOnly = VLCApplication.preferences.getBoolean("wifi_only", false);
                            // When Wi-Fi only is set and the network is mobile, the service only
                            // warns. It still goes on to handle the source and start downloading.
                            if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE && wifiOnly) {
                                Intent wifiAlertIntent = new Intent("tv.bitx.media.show_dialog_wifi");
                                wifiAlertIntent.putExtra(TorrentService.TORRENT_DATA, torrentData);
                                sendBroadcast(wifiAlertIntent);
                            }
                        }
                    }

                    // handleIntent must run before startUpdateThread, because the update loop does
                    // nothing until torrentData has been set.
                    handleIntent(action, sourceUri);
                    startUpdateThread();
                    break;
                }
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Exceptions from the manager are swallowed, so a stop on an idle manager cannot crash the
     * caller. torrentData is marked STOPPED, which makes UpdateTask end its loop.
     */
    private void stopDownload() {
        try {
            this.torrentManager.stopTorrent();
            if (this.torrentData != null) {
                this.torrentData.status = TorrentData.TorrentDownloadStatus.STOPPED;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The torrent is stopped before shutdown, so shutdown's completion check sees the final
        // downloaded count. The receiver is unregistered last.
        stopDownload();
        shutdown();
        unregisterReceiver(stopReceiver);
    }

    /**
     * Runs both from UI actions and from inside UpdateTask. It ends the foreground state, stops
     * the service, stops both worker threads, and then broadcasts a final result: ERROR, or DONE
     * when the whole length has been downloaded.
     */
    private void shutdown() {
        boolean isError = false;
        // The error state is read before the threads are stopped and written back afterwards, so
        // the finished broadcast reports ERROR even if status changed in between.
        if (torrentData != null && torrentData.status == TorrentData.TorrentDownloadStatus.ERROR) {
            isError = true;
        }


        stopForeground(true);
        // stopSelf only asks the system to destroy the service later. The rest of this method
        // still runs now.
        stopSelf();
        stopUpdateThread();
        stopBufferingThread();
        if (VideoCastManager.getInstance() != null) {
            // Re-enables seeking on the cast manager once the torrent no longer controls playback.
            VideoCastManager.getInstance().mIsSeekingEnabled = true;
        }

        if (torrentData != null && isError) {
            torrentData.status = TorrentData.TorrentDownloadStatus.ERROR;
            Intent finishedIntent = new Intent("tv.bitx.media.finished_download");
            finishedIntent.putExtra(TorrentService.TORRENT_DATA, torrentData);
            sendBroadcast(finishedIntent);
        }
        else if (torrentData != null && (torrentData.downloaded >= torrentData.length) && (torrentData.length > 0)) {
            torrentData.status = TorrentData.TorrentDownloadStatus.DONE;
            Intent finishedIntent = new Intent("tv.bitx.media.finished_download");
            finishedIntent.putExtra(TorrentService.TORRENT_DATA, torrentData);
            sendBroadcast(finishedIntent);
            // A finished download also sends the start broadcast, unless one was already sent for
            // this source.
            sendStartBroadcast();
        }
    }

    /**
     * Turns the intent's URI into torrentData. Magnets get a placeholder and an extended tracker
     * list. Content URIs and local .torrent paths are copied and parsed. Remote .torrent links are
     * downloaded by DownloadTask. Any action other than VIEW opens the main screen and stops the
     * service.
     */
    private void handleIntent(String action, Uri sourceUri) {
        this.sourceUri = sourceUri;
        if (action.equals("android.intent.action.VIEW")) {
            // For the app's own scheme, the real source sits in a "link=" query parameter. The
            // text after those five characters is percent-decoded and replaces sourceUri, and if
            // several parameters match, the last one wins.
            if (this.sourceUri.getScheme().equalsIgnoreCase("tv.bitx.media.pro")) {
                String query = this.sourceUri.getEncodedQuery();
                String[] queryParams = query.split("\\&");
                for (int i = 0; i < queryParams.length; i++) {
                    String param = queryParams[i];
                    // got source url
                    if (param.contains("link=")) {
                        this.sourceUri = Uri.parse(Uri.decode(param.substring(param.indexOf("link=") + 5, param.length())));
                    }
                }
            }
            String sourceScheme = this.sourceUri.getScheme();
            String sourcePath = this.sourceUri.getPath();
            // The decoded string form is what DownloadTask uses as the URL to fetch.
            this.sourceUrl = Uri.decode(this.sourceUri.toString());
            if (sourceScheme.equalsIgnoreCase("magnet")) {
                this.saveSourcePending = true;
                this.isMagnet = true;

                // A placeholder with UNKNOWN status, so UpdateTask's first pass calls
                // startTorrentDownload with the magnet link.
                this.torrentData = new TorrentData("", "", 0, 0, 0, 0, 0, 0, 0, TorrentData.TorrentDownloadStatus.UNKNOWN, "Unknown yet");

                String[] hashParams = this.sourceUrl.split("&");
                for (int i = 0; i < hashParams.length; i++) {
                    String param = hashParams[i];
                    if (param.contains("dn=")) {
                        String name = param.substring(3);
                        String normName = Utils.capitalize(Utils.normalizeTorrentFileName(name));
                        if (normName != null) {
                            Utils.stripYearAndAllAfter(normName);
                        }
                    }
                }

                // Add some well known trackers
                this.magnetWithTrackers = this.sourceUri.toString();
                // Each tracker not already in the link is appended as one more "&tr=" parameter.
                // The resulting magnetWithTrackers is what startTorrentDownload passes for
                // magnets.
                for (int i=0; i<trackerUrls.length; ++i) {
                    if (!this.magnetWithTrackers.contains(trackerUrls[i])) {
                        this.magnetWithTrackers = this.magnetWithTrackers + "&tr=" + trackerUrls[i];
                    }
                }

            }
            else {
                // Content URI: resolve the file path
                if (sourceScheme.equalsIgnoreCase("content")) {
                    // "_data" is the MediaStore column holding the file's filesystem path.
                    String[] projection = {"_data"};
                    Cursor cursor = getContentResolver().query(this.sourceUri, projection, null, null, null);
                    // With no matching row the method returns and torrentData stays null, so
                    // UpdateTask keeps idling.
                    if (cursor.getCount() == 0) {
                        cursor.close();
                        return;
                    }
                    cursor.moveToFirst();
                    String path = cursor.getString(0);
                    cursor.close();
                    sourcePath = path;
                    loadTorrentInfo(new File(path));
                }

                if (sourcePath.endsWith(".torrent")) {
                    File torrentFile = new File(sourcePath);
                    try {
                        File copyFile = new File(Globals.TORRENT_SAVE_LOCATION, torrentFile.getName());
                        // A copy already present in the save directory is reused, so the same
                        // torrent is not copied again.
                        if (!copyFile.isFile()) {
                            copyFile(torrentFile, copyFile);
                        }
                        // Remember the remote source of the torrent
                        if (sourceScheme.equals("http") || sourceScheme.equals("https") || sourceScheme.equals("ftp")) {
                            TorrentManager.getInstance().saveTorrentSource(getApplicationContext(), torrentFile.getName(), this.sourceUri.toString());
                        }
                        loadTorrentInfo(copyFile);
                    } catch (IOException e) {
                        // Try downloading it manually
                        new DownloadTask().execute(new String[]{this.sourceUrl});
                    }
                }
            }
        }
        else {
            // Any action other than VIEW is not a source to download, so the main screen is opened
            // and the service stops.
            startActivity(new Intent(this, MainActivity.class));
            shutdown();
        }
        return;
    }

    /**
     * Sets torrentData from the file's name and the manager's tab-separated info string. It never
     * throws for bad input; problems become a TorrentData with ERROR status and a message.
     */
    private void loadTorrentInfo(File torrentFile) {
        if (torrentFile.getName().endsWith(".torrent")) {
            // A zero-byte file cannot be parsed, so it is marked ERROR before the manager is asked
            // about it.
            if (torrentFile.length() == 0) {
                this.torrentData = new TorrentData(torrentFile.getName(), "", torrentFile.length(), 0, 0, 0, 0, 0, 0, TorrentData.TorrentDownloadStatus.ERROR, "Empty file");
            }
            else {
                // The info is read by file name from the save directory, not from torrentFile's
                // own path, so the torrent is expected to be there already.
                String info = this.torrentManager.getTorrentInfo(Globals.TORRENT_SAVE_LOCATION + torrentFile.getName());
                String[] torrentParams = info.split("\t");
                // Expected fields are file count, piece count, piece length, total size and file
                // name, with a digit first. For example, "1\t800\t262144\t209715200\tmovie.mkv"
                // gives 800 pieces of 262144 bytes.
                if (torrentParams.length >= 5 && Character.isDigit(torrentParams[0].charAt(0))) {
                    int nbFiles = Integer.parseInt(torrentParams[0]);
                    int nbPieces = Integer.parseInt(torrentParams[1]);
                    long piece_length = Long.parseLong(torrentParams[2]);
                    long torrentSize = Long.parseLong(torrentParams[3]);
                    String fileName = torrentParams[4];
                    // Video extensions are always accepted. .flac and .mp3 are accepted only when
                    // the intent marked the source as audio.
                    if (fileName.toLowerCase().endsWith(".avi") ||
                            fileName.toLowerCase().endsWith(".mp4") ||
                            fileName.toLowerCase().endsWith(".mkv") ||
                            fileName.toLowerCase().endsWith(".mpeg") ||
                            (isAudio && fileName.toLowerCase().endsWith(".flac")) ||
                            (isAudio && fileName.toLowerCase().endsWith(".mp3"))) {
                        this.torrentData = new TorrentData(torrentFile.getName(), fileName, torrentSize, 0, 0, nbPieces, piece_length, 0, 0, TorrentData.TorrentDownloadStatus.ADDED, "");
                    }
                    else {
                        this.torrentData = new TorrentData(torrentFile.getName(), fileName, torrentSize, 0, 0, nbPieces, piece_length, 0, 0, TorrentData.TorrentDownloadStatus.ERROR, "Not a video");
                    }
                } else if (info.startsWith("0\t0\t0\t0")) {
                    this.torrentData = new TorrentData(torrentFile.getName(), "", torrentFile.length(), 0, 0, 0, 0, 0, 0, TorrentData.TorrentDownloadStatus.UNKNOWN, "Unknown yet");
                }
                else {
                    // Any other reply is treated as an error message and stored as the torrent's
                    // message.
                    this.torrentData = new TorrentData(torrentFile.getName(), "", torrentFile.length(), 0, 0, 0, 0, 0, 0, TorrentData.TorrentDownloadStatus.ERROR, info);
                }
            }
        }
        else {
            this.torrentData = new TorrentData(torrentFile.getName(), "", torrentFile.length(), 0, 0, 0, 0, 0, 0, TorrentData.TorrentDownloadStatus.ERROR, "Not a torrent file");
        }

    }

    /**
     * Copies the file in 1 KB chunks and overwrites dst if it exists.
     */
    public static void copyFile(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);

        // Transfer bytes from in to out
        byte[] buf = new byte[1024];
        int len;
        // read returns -1 at end of file, which ends the loop.
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }

    class DownloadTask extends AsyncTask<Object, Object, Object> {
        @Override
        protected Object doInBackground(Object... urls) {
            // execute was given a String[], so the varargs array really is a String[] and this
            // cast succeeds.
            return downloadTorrent((String[])urls);
        }

        @Override
        protected void onProgressUpdate(Object... values) {

        }

        @Override
        protected void onPostExecute(Object o) {
            // This runs on the main thread after the download. The returned path is "" if the
            // download failed before a file name was chosen.
            String torrentPath = (String) o;

            if (torrentPath.endsWith(".torrent")) {
                File torrentFile = new File(torrentPath);
                // A downloaded torrent counts as a new source, so its link is saved once the name
                // is known.
                TorrentService.this.saveSourcePending = true;
                loadTorrentInfo(torrentFile);
            }
            else {
                // Without a .torrent path the source is reported as not found through an ERROR
                // TorrentData.
                TorrentService.this.torrentData = new TorrentData("", "", 0, 0, 0, 0, 0, 0, 0, TorrentData.TorrentDownloadStatus.ERROR, "The torrent you are looking for can not be found");
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Saves the URL's content into the save directory and returns the local path. Every
         * exception is swallowed, and the caller checks the returned path instead.
         */
        private String downloadTorrent(String... urls) {
            String torrentFilePath = "";
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {
                URL url = new URL(urls[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // Get file name from link
                String linkFileName = url.toString();
                // The file name is the text after the last "/". For example,
                // ".../get/abc.torrent?id=7" gives "abc.torrent?id=7", which is then cut at the
                // "?".
                String torrentFileName = linkFileName.substring(linkFileName.lastIndexOf("/") + 1, linkFileName.length());
                // If url contains parameter
                if (torrentFileName.contains("?")) {
                    String[] params = torrentFileName.split("\\?");
                    if (params[1].contains("title=")) {
                        // A "title=" parameter takes priority: "dl?title=Some%20Name" gives
                        // "Some%20Name.torrent". Without one, the part before "?" is used.
                        torrentFileName = params[1].substring(params[1].indexOf("title=") + 6, params[1].length()) + ".torrent";
                    }
                    else {
                        torrentFileName = params[0];
                    }

                }

                // download the file
                input = new BufferedInputStream(url.openStream(), 8192);
                // The path is set before writing begins, so a failure part-way through still
                // returns it and the partial file is parsed.
                torrentFilePath = Globals.TORRENT_SAVE_LOCATION + torrentFileName;
                // Output stream
                output = new FileOutputStream(torrentFilePath);

                byte data[] = new byte[1024];
                int count;
                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();
            } catch (Exception e) {
                // no torrent file then
            }
            if (connection != null) {
                // The first connection is closed here on both the success and failure paths.
                connection.disconnect();
            }
            return torrentFilePath;
        }
    }

    /**
     * A new thread is started only when the thread or the task is missing. An existing task is
     * reused, so its stopRequested and shareLoaded values carry over.
     */
    private void startUpdateThread() {
        if (this.updateThread == null || this.updateTask == null) {
            if (this.updateTask == null) {
                this.updateTask = new UpdateTask();
            }
            this.updateThread = new Thread(this.updateTask);
            this.updateThread.start();
        }
    }

    /**
     * Asks the loop to end and waits up to one second. Both references are then dropped, so the
     * next start creates a fresh task.
     */
    private void stopUpdateThread() {
        if (this.updateThread != null) {
            if (this.updateTask != null) {
                this.updateTask.stopRequested = true;
            }
            try {
                this.updateThread.join(1000);
            } catch (InterruptedException e) {
            }
            this.updateThread = null;
            this.updateTask = null;
        }
    }

    /**
     * Sets the stop flag before interrupting, so BufferingThread's sleep handler breaks out
     * instead of treating the interrupt as a seek.
     */
    private void stopBufferingThread() {
        if (bufferingThread != null) {
            bufferingThread.stopRequested = true;
            bufferingThread.interrupt();
            try {
                bufferingThread.join(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called by UpdateTask on every pass. It updates bufferReady, refreshes the notification's
     * progress, text and title, and broadcasts torrentData for the UI.
     */
    public void updateProgress() {
        if (torrentData != null) {
            // Downloading counts as real only after file checking is over and more than 100000
            // bytes have arrived. Once set, bufferReady stays true for this source.
            if (torrentData.status == TorrentData.TorrentDownloadStatus.DOWNLOADING &&
                    torrentData.torrentState != TorrentActivity.TorrentState.checking_files &&
                    torrentData.downloaded > 100000) {
                bufferReady = true;
            }
        }

        // The notification is updated only when the custom views exist, which happens only on the
        // Jelly Bean or later path.
        if (torrentData != null && this.compactView != null && this.expandedView != null) {
            // The bar's maximum is 100000 to match the scale of progressPercent.
            this.compactView.setProgressBar(R.id.progress_bar, 100000, this.progressPercent, false);
            this.expandedView.setProgressBar(R.id.progress_bar, 100000, this.progressPercent, false);

            if (LibVlcUtil.isJellyBeanOrLater()) {
                Notification n = this.notificationBuilder.build();
                n.contentView = compactView;
                n.bigContentView = expandedView;
                startForeground(4, n);
            }

            // Integer division drops the last two digits before rounding. For example, 45678 / 100
            // = 456, and 456 / 10 shows "45.6 %".
            String percentText = "Downloading... (" + 1.0f * Math.round(this.progressPercent / 100) / 10 + " %)";
            this.compactView.setTextViewText(R.id.downloading_progress, percentText);
            this.expandedView.setTextViewText(R.id.downloading_progress, percentText);
            if (torrentData != null) {
                String fileName = torrentData.getFilePath();
                // The title is normalized from the file path once and then reused on every update.
                if (fileName != null && this.displayTitle == null) {
                    this.displayTitle = Utils.normalizeTorrentFileName(fileName);
                }
                if (this.displayTitle != null) {
                    this.compactView.setTextViewText(R.id.title, this.displayTitle);
                    this.expandedView.setTextViewText(R.id.title, this.displayTitle);
                }
            }
        }

        // notify activity
        Intent updateIntent = new Intent("tv.bitx.media.periodic_update");
        // The broadcast is sent on every pass, even when torrentData is null.
        updateIntent.putExtra(TORRENT_DATA, torrentData);
        sendBroadcast(updateIntent);
    }

    /**
     * Returns the index of the first file with the largest size and caches it in largestFileIndex.
     * If every size is 0, or reading the list throws (for example, a null list), the answer is 0,
     * and that value is cached too.
     */
    private int findLargestFileIndex() {
        int index = 0;
        // Find the biggest file by checking in bytes
        if (this.largestFileIndex < 0) {
            long biggestSize = 0;
            try {
                for (int idx = 0; idx < this.fileList.size(); idx++) {
                    long curSize = this.fileList.get(idx).getSize();
                    if (curSize > biggestSize) {
                        biggestSize = this.fileList.get(idx).getSize();
                        index = idx;
                    }
                }
            } catch (Exception e) {
                // keeps the first index
            }
            this.largestFileIndex = index;
        }
        else {
            index = this.largestFileIndex;
        }
        return index;
    }


    private String startTorrentDownload() {
        String result = "";
        try {
            if (this.isMagnet) {
                // A magnet has no torrent file yet, so its torrentPath is empty here, and the
                // tracker-extended link is passed as well.
                result = this.torrentManager.startTorrent(Globals.TORRENT_SAVE_LOCATION + this.torrentData.torrentPath, this.magnetWithTrackers);
            }
            else {
                result = this.torrentManager.startTorrent(Globals.TORRENT_SAVE_LOCATION + this.torrentData.torrentPath, null);
            }
        } catch (Exception e) {
        }
        // The status becomes DOWNLOADING even when startTorrent threw, so the loop does not start
        // the torrent a second time.
        torrentData.status = TorrentData.TorrentDownloadStatus.DOWNLOADING;

        return result;
    }

    /**
     * Each pass, about one second apart, it acts on the status, fetches the file list (first pass)
     * or per-file progress, reads the overall status, fills in torrentData, triggers metadata,
     * source saving and start broadcasts, and updates progress. It ends on stopRequested, an
     * interrupt, or a STOPPED, ERROR or DONE status.
     */
    final class UpdateTask implements Runnable {
        /**
         * Gives MetaResultCallback and SubtitlesResultCallback a route back to this service.
         */
        final TorrentService service = TorrentService.this;
        boolean stopRequested = false;
        /**
         * Makes sure the saved share link is looked up only once per task.
         */
        private boolean shareLoaded = false;

        @SuppressLint("NewApi")
        @Override
        public final void run() {
            while (!this.stopRequested) {
                String result;
                if (torrentData != null) {
                    // STOPPED ends the loop after one last progress broadcast but does not shut
                    // the service down, so the user can still reach it.
                    if (torrentData.status == TorrentData.TorrentDownloadStatus.STOPPED) {
                        updateProgress();
                        return;
                    }
                    // ERROR and DONE are final, so the service shuts itself down from this thread.
                    if (torrentData.status == TorrentData.TorrentDownloadStatus.ERROR || torrentData.status == TorrentData.TorrentDownloadStatus.DONE) {
                        updateProgress();
                        shutdown();
                        return;
                    }
                    else if (torrentData.status == TorrentData.TorrentDownloadStatus.ADDED ||
                            torrentData.status == TorrentData.TorrentDownloadStatus.UNKNOWN) {
                        // Torrents that are ADDED or still UNKNOWN (magnets) are started on the
                        // first pass that sees them.
                        startTorrentDownload();
                        torrentData.status = TorrentData.TorrentDownloadStatus.DOWNLOADING;
                    }

                    // The first pass only fetches the file list, so fileIndex is not set until the
                    // next pass.
                    if (TorrentService.this.fileList == null) {
                        TorrentService.this.fileList = TorrentService.this.torrentManager.getTorrentFilesData();
                        if (TorrentService.this.fileList != null && VLCApplication.preferences.getBoolean("remove_files", true)) {
                            try {
                                // Schedule deletion of all files
                                ArrayList<String> seenPaths = new ArrayList<>();
                                for (FileData f : TorrentService.this.fileList) {
                                    String curTorrentPath = null;
                                    // Each file's path is cut just after the folder below
                                    // "torrents". For example, ".../torrents/Movie/a.mkv" gives
                                    // ".../torrents/Movie". Because .+ is greedy, the last
                                    // "/torrents/" in the path is used.
                                    Pattern p = Pattern.compile(".+\\/torrents\\/[^\\/]+");
                                    Matcher m = p.matcher(f.getAbsolutePath());
                                    if (m.find()) {
                                        curTorrentPath = m.group();
                                    }
                                    if (curTorrentPath != null && !seenPaths.contains(curTorrentPath)) {
                                        seenPaths.add(curTorrentPath);
                                    }
                                }
                                if (seenPaths.size() > 0) {
                                    // The distinct folders are handed to the manager for deletion;
                                    // the "remove_files" preference turns this on by default.
                                    TorrentManager.getInstance().scheduleTorrentFilesDeletion(seenPaths);
                                }
                            } catch (Exception e) {}
                        }
                    }
                    else {
                        try {
                            // The progress string is comma-separated, one value per file, in the
                            // same order as fileList. A parse or index failure skips the rest for
                            // this pass.
                            result = TorrentService.this.torrentManager.getFilesProgress();
                            String[] progressArray = result.split(",");
                            String progressString = "";
                            for (int idx = 0; idx < progressArray.length; idx++) {
                                TorrentService.this.fileList.get(idx).setProgress(Long.valueOf(progressArray[idx]));
                                progressString += TorrentService.this.fileList.get(idx).getProgress() + ";";
                            }
                        } catch (Exception e) {
                            // progress is read again on the next pass
                        }

                        TorrentService.this.fileIndex = findLargestFileIndex();
                    }

                    // The status fields are separated by whitespace.
                    result = TorrentService.this.torrentManager.getStatus();
                    String[] resParams = result.split("\\s+");
                    // Status fields: downloaded, seeds, speed, torrent state progress, torrent state
                    if (resParams.length == 5 && Character.isDigit(resParams[0].charAt(0))) {
                        // For magnet links, save the fetched torrent once
                        if (isMagnet && !torrentSaved) {
                            // For a magnet, the manager can save the torrent once its metadata has
                            // arrived. A null path means it is not ready, and the save is tried
                            // again next pass.
                            String path = TorrentService.this.torrentManager.saveTorrent();
                            if (path != null && torrentData != null) {
                                torrentSaved = true;
                                torrentData.torrentPath = path;
                            }
                        }

                        if (torrentData != null) {
                            torrentData.downloaded = Long.parseLong(resParams[0]);
                            torrentData.seeds = Long.parseLong(resParams[1]);
                            torrentData.speed = Long.parseLong(resParams[2]);
                            torrentData.torrentStateProgress = Float.parseFloat(resParams[3]);
                            // The fifth field is an ordinal into TorrentState. For example, "3"
                            // selects the fourth constant.
                            torrentData.torrentState = TorrentActivity.TorrentState.values()[Integer.valueOf(resParams[4])];
                        }

                        // torrent data is not there yet if this is the case
                        if (TorrentService.this.fileList != null && torrentData != null) {
                            int index = findLargestFileIndex();
                            // The length tracked is that of the largest file, not the whole
                            // torrent, so DONE means that one file is complete.
                            torrentData.length = TorrentService.this.fileList.get(index).getSize();
                            // Each field is filled only while it is still empty or zero, so values
                            // already known from the .torrent file are kept.
                            if (torrentData.getFilePath() == null || torrentData.getFilePath().isEmpty()) {
                                torrentData.setFilePath(fileList.get(index).getPath());
                            }
                            if (torrentData.normalizedName == null || torrentData.normalizedName.isEmpty()) {
                                String fileName = fileList.get(index).getPath();
                                torrentData.normalizedName = Utils.normalizeTorrentFileName(fileName);
                            }
                            if (torrentData.startPiece == 0) {
                                torrentData.startPiece = fileList.get(index).getStartPiece();
                            }
                            if (torrentData.endPiece == 0) {
                                torrentData.endPiece = fileList.get(index).getEndPiece();
                            }
                            if (torrentData.pieces == 0) {
                                torrentData.pieces = fileList.get(index).getPiecesNumber();
                            }
                            if (torrentData.piece_length == 0) {
                                torrentData.piece_length = fileList.get(index).getPieceLength();
                            }
                            // Piece-based buffering needs a known piece length and a chosen file.
                            // This is skipped on the pass that first fetches the file list,
                            // because fileIndex is still -1 then.
                            if (torrentData.piece_length > 0) {
                                // Make sure we download the most interesting file (biggest)
                                if (fileIndex >= 0) {
                                    // The manager is told to download only the largest file, and
                                    // the first PRELOAD_SIZE megabytes from position 0 are
                                    // requested on every pass.
                                    TorrentService.this.torrentManager.setFileToDownload(fileIndex);
                                    // Always buffer the start of the file
                                    TorrentService.this.torrentManager.bufferTorrentFromPosition(fileList.get(fileIndex).getStartPiece(), fileList.get(fileIndex).getEndPiece(), 0, PRELOAD_SIZE * MB, torrentData.piece_length, 1, false);
                                }
                            }
                        }
                        // A lookup is requested on each pass while no metadata exists, the name is
                        // known and fewer than three lookups have come back empty.
                        if (torrentData != null && torrentData.metaData == null && torrentData.normalizedName != null && metaRetryCount < 3)
                        {
                            MetaDownloader.getInstance().getMetaData(torrentData.normalizedName, new MetaResultCallback(this));
                        }

                        if (torrentData != null && saveSourcePending && torrentData.normalizedName != null) {
                            // The source link is stored under the normalized name, which
                            // loadTorrentSource later uses as its lookup key.
                            TorrentManager.getInstance().saveTorrentSource(getApplicationContext(), torrentData.normalizedName, sourceUri.toString());
                            saveSourcePending = false;
                        }

                        long preloadSize = PRELOAD_SIZE * MB;
                        // Reaching the full length of the largest file marks the torrent DONE and
                        // shuts the service down. The loop's next check then returns.
                        if (torrentData != null && torrentData.downloaded >= torrentData.length && (torrentData.length > 0)) {
                            torrentData.status = TorrentData.TorrentDownloadStatus.DONE;
                            shutdown();
                        }

                        // Playback may start once the file is over 100000 bytes, more than
                        // PRELOAD_SIZE MB has arrived and bufferReady is set. For example, with 25
                        // MB that is above 26214400 bytes.
                        if (torrentData != null &&
                                (torrentData.length > 100000) &&
                                (torrentData.downloaded > preloadSize) &&
                                !stopping &&
                                bufferReady) {

                            Tracker tracker = ((VLCApplication) getApplication()).getTracker(VLCApplication.TrackerName.APP_TRACKER);
                            tracker.setScreenName("TorrentService");
                            tracker.send(new HitBuilders.EventBuilder("torrent_video", "video_start_initiated_after_buffering").build());

                                // sendStartBroadcast ignores calls after the first for this
                                // source.
                                TorrentService.this.sendStartBroadcast();
                        }

                        // Loads a previously saved source link for this name. Even when the lookup
                        // returns null, shareLoaded stops another attempt, and the UI is asked to
                        // rebuild its menu.
                        if (torrentData != null && torrentData.shareUrl == null && torrentData.normalizedName != null && !torrentData.normalizedName.isEmpty() && !shareLoaded) {
                            shareLoaded = true;
                            torrentData.shareUrl = TorrentManager.getInstance().
                                    loadTorrentSource(getApplicationContext(), torrentData.normalizedName);
                            Intent invalidateIntent = new Intent("tv.bitx.media.invalidate_options_menu");
                            invalidateIntent.putExtra(TorrentService.TORRENT_DATA, torrentData);
                            sendBroadcast(invalidateIntent);
                        }

                    } else {
                        if (torrentData != null) {
                            // The unparsed status text becomes the message the UI shows.
                            torrentData.message = result;
                        }
                    }

                    // set download progress
                    if (torrentData != null && torrentData.length != 0) {
                        // For example, 52428800 of 209715200 bytes gives 25000, which the
                        // notification shows as 25.0 %.
                        TorrentService.this.progressPercent = (int) ((100000L * torrentData.downloaded) / torrentData.length);
                    }
                    updateProgress();
                }

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // An interrupt ends the loop at once, so stop requests do not wait for the
                    // full sleep.
                    break;
                }
            }
        }
    }

    /**
     * Follows the cast player's position, or a pending seek, and asks the manager to buffer from
     * there. When the pieces ahead are missing it pauses remote playback and polls every 500 ms;
     * once buffered it widens the window, resumes or seeks, and polls every 2000 ms. An interrupt
     * without stopRequested starts a new pass at once.
     */
    final class BufferingThread extends Thread {
        /**
         * Set by the service before interrupting. It is what tells a shutdown apart from a seek
         * wake-up.
         */
        public boolean stopRequested = false;
        private float progressBias = 1;
        /**
         * Remembers that this thread paused playback, so only those pauses are resumed once the
         * buffer is ready.
         */
        private boolean pausedForBuffer = false;
        /**
         * Chosen by the last buffering decision. It is 0 until a decision has been made.
         */
        private int sleepMillis;

        @Override
        public final void run() {
            while (!stopRequested) {
                VideoCastManager mgr = VideoCastManager.getInstance();
                if (mgr != null && torrentData != null) {
                    float percent = 0f;
                    // The torrent's length is used as the duration only when the player cannot be
                    // asked for it.
                    long mediaDuration = torrentData.length;
                    try {
                        mediaDuration = mgr.getMediaDuration();
                    } catch (TransientNetworkDisconnectionException e) {
                        e.printStackTrace();
                    } catch (NoConnectionException e) {
                        e.printStackTrace();
                    }
                    // A pending seek takes priority over the player's current position. For
                    // example, seeking to 30000 of 120000 buffers from 0.25 of the file.
                    if (seekPosition >= 0 && mediaDuration > 0) {
                        percent = seekPosition / (float) mediaDuration;
                        VideoCastManager.getInstance().currentPos = seekPosition;
                    }
                    else {

                        try {
                            // evaluates position and buffers according with it
                            percent = mgr.getCurrentMediaPosition();
                            VideoCastManager.getInstance().currentPos = mgr.getCurrentMediaPosition();
                            percent = percent / (float) mediaDuration;
                        } catch (TransientNetworkDisconnectionException e) {
                            e.printStackTrace();
                        } catch (NoConnectionException e) {
                            e.printStackTrace();
                        }
                    }

                    if (percent >= 0 && torrentData != null) {
                        // The progress is measured over PRELOAD_SIZE MB from the fraction percent
                        // within the file's pieces. A value of -1 is ignored, values below 1 mean
                        // not ready, and 1 or more means ready.
                        float bufferProgress = torrentManager.getTorrentBufferingProgress(torrentData.startPiece, torrentData.endPiece, percent, 1048576 * PRELOAD_SIZE, torrentData.piece_length);
                        VideoCastManager.getInstance().currentProgress = bufferProgress;
                        if (bufferProgress != -1) {
                            if (bufferProgress < 1) {
                                // While not ready, a window 1.3 times the preload is requested
                                // with the last argument true. For example, 25 MB gives 34078720
                                // bytes, checked every 500 ms.
                                torrentManager.bufferTorrentFromPosition(torrentData.startPiece, torrentData.endPiece, percent, (int) (1048576 * PRELOAD_SIZE * 1.3f), torrentData.piece_length, 1, true);
                                sleepMillis = 500;
                                float bias = 0.25f * (1 - 1 / progressBias);
                                progressBias += Math.random() / 10;
                                Math.round((bias + 0.75f * bufferProgress) * 100);
                                pausedForBuffer = true;
                                try {
                                    // Playback is paused so the player does not run past pieces
                                    // that have not been downloaded.
                                    if (VideoCastManager.getInstance().isRemoteMediaPlaying()) {
                                        VideoCastManager.getInstance().pause();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // Once ready, a window five times the preload (131072000 bytes for
                                // 25 MB) is requested with the last argument false, and checks
                                // slow to every 2000 ms.
                                torrentManager.bufferTorrentFromPosition(torrentData.startPiece, torrentData.endPiece, percent, 1048576 * PRELOAD_SIZE * 5, torrentData.piece_length, 1, false);
                                sleepMillis = 2000;
                                if (seekPosition >= 0 || pausedForBuffer) {

                                    if (seekPosition >= 0) {
                                        try {
                                            // A pending seek is carried out by playing from that
                                            // position, now that it is buffered.
                                            mgr.play(seekPosition);
                                        } catch (TransientNetworkDisconnectionException e) {
                                            e.printStackTrace();
                                        } catch (NoConnectionException e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        try {
                                            // Playback that this thread paused is resumed, unless
                                            // it is already playing.
                                            if (!mgr.isRemoteMediaPlaying()) {
                                                mgr.play();
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    pausedForBuffer = false;
                                    // Clearing the seek makes later passes follow the player's own
                                    // position again.
                                    seekPosition = -1;
                                }
                            }
                        }
                    }

                }

                // interrupted() also clears the flag, so a seek interrupt skips the sleep and
                // buffers the new position on the next pass.
                if (Thread.interrupted()) {
                    progressBias = 1f;
                } else {
                    try {
                        sleep(sleepMillis);
                    } catch (InterruptedException e) {
                        // An interrupt during sleep means a seek unless stopRequested is set, in
                        // which case the thread ends.
                        if (!stopRequested) {
                            progressBias = 1f;
                        } else {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends the start broadcast only once per source. startSent is reset when a new source
     * arrives.
     */
    private void sendStartBroadcast() {
        if (!startSent) {
            Intent startIntent = new Intent("tv.bitx.media.start");
            startIntent.putExtra(TORRENT_DATA, torrentData);
            sendBroadcast(startIntent);
            startSent = true;
        }
    }
}
