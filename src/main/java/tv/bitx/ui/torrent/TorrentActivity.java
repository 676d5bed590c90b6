/*
 * Resolves the torrent behind the viewed URI, lets the user pick a file, has TorrentService2
 * stream it, and offers playback once enough is buffered. onCreate either takes the model and the
 * open dialog back from the retained StateHolderFragment or builds a new model from the intent's
 * URI, then starts and binds the service. When the service connects, a fresh launch resolves the
 * torrent, while recreation or the notification action takes up the running download. ScreenModel
 * callbacks open dialogs and choose between the audio and video paths. Service callbacks reach
 * onStateChanged, which shows buffering until the preload window is loaded and then the play
 * button.
 */
package tv.bitx.ui.torrent;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;

import org.videolan.vlc.VLCApplication;
import org.videolan.vlc.audio.AudioServiceController;
import org.videolan.vlc.gui.video.VideoPlayerActivity;
import org.videolan.vlc.media.MediaDatabase;
import org.videolan.vlc.media.MediaWrapper;
import org.videolan.libvlc.util.AndroidUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import tv.bitx.chromecast.FfmpegActivity;
import tv.bitx.media.R;
import tv.bitx.settings.SettingsProvider;
import tv.bitx.torrent.LocalAudioServer;
import tv.bitx.torrent.Torrent;
import tv.bitx.torrent.TorrentService2;
import tv.bitx.ui.audio_torrent.AudioTorrentActivity;
import tv.bitx.ui.explorer.ExplorerDialog;
import tv.bitx.util.BitXLog;

/**
 * The torrent screen: resolves the torrent of the viewed URI (a file, content, http(s), ftp,
 * magnet or tv.bitx.media link), lets the user choose a file, streams it with TorrentService2 and
 * plays it once buffered. ScreenModel resolves and loads the movie's data, ScreenView shows it,
 * and StateHolderFragment keeps both across recreation.
 */
public class TorrentActivity extends AppCompatActivity
        implements ScreenModel.Listener, ScreenView.Listener, TorrentService2.Listener {

    private static final String TAG = TorrentActivity.class.getSimpleName();

    /** The action of the download notification: back to the running download, no resolving. */
    public static final String SHOW_STATUS_ACTION = "SHOW_STATUS_ACTION";
    /** Boolean extra: play the torrent's audio files. */
    public static final String EXTRA_AUDIO = "tv.bitx.ui.torrent.AUDIO";
    /**
     * The retained holder is looked up by this tag, so a recreated activity finds the same
     * instance.
     */
    private static final String STATE_HOLDER_TAG = "torrent_state_holder";

    /** A torrent's state as the app's models keep it. */
    public enum TorrentState {
        queued_for_checking,
        checking_files,
        downloading_metadata,
        downloading,
        finished,
        seeding,
        allocating,
        checking_resume_data,
        unknown
    }

    private SettingsProvider settings;
    private ScreenModel model;
    private ScreenView view;
    private StateHolderFragment stateHolder;
    private TorrentService2 service;
    /**
     * Set only on a fresh launch that isn't the notification action, and cleared on first use so a
     * reconnect won't resolve twice.
     */
    private boolean resolveOnConnect;
    /**
     * Read again from each creating intent, because it isn't part of the saved state.
     */
    private boolean audioRequested;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast works only while the service runs in this process and hands back its
            // LocalBinder.
            service = ((TorrentService2.LocalBinder) binder).getService();
            service.addListener(TorrentActivity.this);
            VLCApplication.getInstance().setTorrentService(service);
            // Only the first connection after a fresh launch resolves. Every other connection,
            // such as after recreation, shows whatever the service is already doing.
            if (resolveOnConnect) {
                resolveOnConnect = false;
                model.resolveTorrent(service);
            } else {
                showRunningDownload();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    /** Opens a torrent (e.g. a .torrent of the audio library) to play its audio files. */
    public static void openAudioTorrent(String location, Context context) {
        Intent intent = new Intent(context, TorrentActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(location));
        intent.putExtra(EXTRA_AUDIO, true);
        // Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a context that isn't
        // an activity.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = VLCApplication.getInstance().getSettingsProvider();
        FragmentManager fragmentManager = getSupportFragmentManager();
        stateHolder = (StateHolderFragment) fragmentManager.findFragmentByTag(STATE_HOLDER_TAG);
        if (stateHolder == null) {
            stateHolder = new StateHolderFragment();
            // commitNow attaches the holder right away, so it is in place before the rest of
            // onCreate reads from it.
            fragmentManager.beginTransaction().add(stateHolder, STATE_HOLDER_TAG).commitNow();
        }

        view = new ScreenView(settings, this);
        setContentView(view.getAndroidView());
        view.addListener(this);

        Intent intent = getIntent();
        audioRequested = intent.getBooleanExtra(EXTRA_AUDIO, false);
        // Saved state means this is a recreation, so the existing model is kept and its dialog is
        // shown again instead of resolving anew.
        if (stateHolder.hasSavedState()) {
            model = stateHolder.getModel();
            model.addListener(this);
            restoreView(stateHolder.getViewState());
        } else {
            model = new ScreenModel(settings, this);
            model.addListener(this);
            // Without a URI there is nothing to resolve. Returning here also skips starting and
            // binding the service.
            if (intent.getData() == null) {
                finish();
                return;
            }
            model.setUri(intent.getData());
            // The notification's action comes back to a download already running, so nothing is
            // resolved.
            resolveOnConnect = !SHOW_STATUS_ACTION.equals(intent.getAction());
        }

        Intent serviceIntent = new Intent(this, TorrentService2.class);
        // Starting the service as well as binding it keeps it alive after onDestroy unbinds. Only
        // onExitDialogConfirmed stops it.
        startService(serviceIntent);
        bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in line with the latest intent for a later recreation.
        setIntent(intent);
        if (SHOW_STATUS_ACTION.equals(intent.getAction())) {
            onStateChanged();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The model and the open dialog are stored in the retained fragment, where the next
        // onCreate finds them through hasSavedState.
        stateHolder.saveState(model, view.getViewState());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        view.removeListener(this);
        view.hideAllDialogsAndKeepState();
        if (model != null) {
            model.removeListener(this);
        }
        if (service != null) {
            // The app-wide reference is cleared only when the screen is really closing, not when
            // it is rotated.
            if (isFinishing()) {
                VLCApplication.getInstance().clearTorrentService();
            }
            service.removeListener(this);
            unbindService(connection);
            service = null;
        }
    }

    @Override
    public void onBackPressed() {
        view.showExitDialog();
    }

    /** Shows again what the screen showed before it was recreated. */
    private void restoreView(ScreenView.ViewState viewState) {
        showMovieData();
        switch (viewState) {
            case SHOWING_CHOOSE_FILE_DIALOG:
                view.showChooseFileDialog(model.getVideoFiles());
                break;
            case SHOWING_AUDIO_VIDEO_FILES_DIALOG:
                view.showAudioVideoFilesDialog();
                break;
            case SHOWING_EXIT_DIALOG:
                view.showExitDialog();
                break;
            case SHOWING_NO_MEDIA_FILES_DIALOG:
                view.showNoMediaFilesDialog();
                break;
            case SHOWING_NO_INTERNET_DIALOG:
                view.showNoInternetDialog();
                break;
            case SHOWING_NO_WIFI_DIALOG:
                view.showNoWifiDialog();
                break;
            case SHOWING_TORRENT_FILE_NOT_FOUND_DIALOG:
                view.showTorrentFileNotFoundDialog();
                break;
            case SHOWING_TORRENT_FILE_CORRUPTED_DIALOG:
                view.showTorrentFileCorruptedDialog();
                break;
            case SHOWING_TORRENT_FILE_DOWNLOAD_ERROR_DIALOG:
                // The error message isn't saved, so a restored download error dialog shows none.
                view.showTorrentFileDownloadErrorDialog(null);
                break;
            case SHOWING_MAGNET_LINK_RESOLVING_ERROR_DIALOG:
                view.showMagnetLinkResolvingErrorDialog();
                break;
            case SHOWING_TORRENT_FILE_DOWNLOADING_DIALOG:
                view.showTorrentFileDownloadingDialog();
                break;
            case SHOWING_MAGNET_LINK_RESOLVING_DIALOG:
                view.showMagnetLinkResolvingDialog();
                break;
            case SHOWING_SUCCESSFUL_PURCHASE_DIALOG:
                view.showSuccessfulPurchaseDialog();
                break;
            default:
                break;
        }
    }

    private void showMovieData() {
        // Only loaded fields are shown. A non-positive duration and a negative rating count as not
        // loaded.
        if (model.getMovieName() != null) {
            view.showMovieName(model.getMovieName());
        }
        if (model.getMovieDuration() > 0) {
            view.showMovieDuration(model.getMovieDuration());
        }
        if (model.getMovieRating() >= 0) {
            view.showMovieRating(model.getMovieRating());
        }
        if (model.getMovieDescription() != null) {
            view.showMovieDescription(model.getMovieDescription());
        }
        if (model.getMovieImageUrl() != null) {
            // Runs the poster fetch again, which finds the cached file and skips the download.
            onMovieImageUrlLoaded();
        }
    }

    /** Takes up the download the service runs, as the notification's action asks. */
    private void showRunningDownload() {
        // The service's torrent is adopted only when the service is busy and the model has no
        // target yet, so a recreated screen keeps its own choice.
        if (service.getStateType() != TorrentService2.StateType.IDLE
                && service.getStateType() != TorrentService2.StateType.ERROR && model.getTargetFile() == null) {
            model.setTorrent(service.getTorrent());
            model.setTargetFile(service.getTargetFile());
        }
        onStateChanged();
    }

    /** False, with the dialog that says why, when the download may not run now. */
    private boolean checkNetwork() {
        NetworkInfo info = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            view.showNoInternetDialog();
            return false;
        }
        // With Wi-Fi only turned on, any connection other than Wi-Fi is refused.
        if (settings.isWifiOnly() && info.getType() != ConnectivityManager.TYPE_WIFI) {
            view.showNoWifiDialog();
            return false;
        }
        return true;
    }

    private void startDownload(Torrent.File file) {
        // The target is kept even when the download doesn't start, so onStateChanged can report on
        // it later.
        model.setTargetFile(file);
        if (service != null && checkNetwork()) {
            view.showStatusInitializing();
            service.startDownload(model.getTorrent(), file);
        }
    }

    private File targetFileOnDisk() {
        // The torrent's file path is resolved under the storage directory chosen in the settings.
        return new File(settings.getTorrentStorageDirectory(), model.getTargetFile().getPath());
    }

    // ScreenModel.Listener

    @Override
    public void onTorrentFileNotFound() {
        view.hideAllDialogs();
        view.showTorrentFileNotFoundDialog();
    }

    @Override
    public void onTorrentFileCorrupted() {
        view.hideAllDialogs();
        view.showTorrentFileCorruptedDialog();
    }

    @Override
    public void onTorrentResolved() {
        view.hideAllDialogs();
        List<Torrent.File> audio = model.getAudioFiles();
        List<Torrent.File> video = model.getVideoFiles();
        // The ternary binds looser than &&. With audio requested, only a missing audio file brings
        // up the dialog. Otherwise the dialog appears only when both lists are empty, audio alone
        // goes to the audio path, video alone goes to the video path, and having both asks the
        // user.
        if (audioRequested ? audio.isEmpty() : audio.isEmpty() && video.isEmpty()) {
            view.showNoMediaFilesDialog();
        } else if (audioRequested || video.isEmpty()) {
            onAudioFilesSelected();
        } else if (audio.isEmpty()) {
            onVideoFilesSelected();
        } else {
            view.showAudioVideoFilesDialog();
        }
    }

    @Override
    public void onTorrentFileDownloadStarted() {
        view.showTorrentFileDownloadingDialog();
    }

    @Override
    public void onTorrentFileDownloadError(String message) {
        view.hideAllDialogs();
        // A message starting with "Permission error" opens the permission dialog. Any other
        // message, null included, opens the generic one.
        if (message != null && message.startsWith("Permission error")) {
            view.showTorrentFilePermissionErrorDialog(message);
        } else {
            view.showTorrentFileDownloadErrorDialog(message);
        }
    }

    @Override
    public void onMagnetLinkResolvingStarted() {
        view.showMagnetLinkResolvingDialog();
    }

    @Override
    public void onMagnetLinkResolvingProgressChanged(String state, double progress) {
        view.updateMagnetLinkResolvingProgress(state, progress);
    }

    @Override
    public void onMagnetLinkResolvingError() {
        view.hideAllDialogs();
        view.showMagnetLinkResolvingErrorDialog();
    }

    @Override
    public void onMovieNameLoaded() {
        view.showMovieName(model.getMovieName());
    }

    @Override
    public void onMovieDurationLoaded() {
        view.showMovieDuration(model.getMovieDuration());
    }

    @Override
    public void onMovieRatingLoaded() {
        view.showMovieRating(model.getMovieRating());
    }

    @Override
    public void onMovieDescriptionLoaded() {
        view.showMovieDescription(model.getMovieDescription());
    }

    /** The poster is fetched to a local file, which the view shows. */
    @Override
    public void onMovieImageUrlLoaded() {
        final String imageUrl = model.getMovieImageUrl();
        // The cache name comes from the URL's hash in hex, so the same URL reuses its file. For
        // example, a hash of 255 gives "poster-ff".
        final File image = new File(getCacheDir(), "poster-" + Integer.toHexString(imageUrl.hashCode()));
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                if (image.exists()) {
                    return true;
                }
                try (InputStream in = new URL(imageUrl).openStream(); OutputStream out = new FileOutputStream(image)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                    }
                    return true;
                } catch (Exception e) {
                    BitXLog.d(TAG, "Poster not loaded: " + e.getMessage());
                    // A partly written poster is removed so the exists check won't accept it on
                    // the next attempt.
                    image.delete();
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean loaded) {
                // Skips the view once the screen is closing.
                if (loaded && !isFinishing()) {
                    view.showMovieImage(image.getPath());
                }
            }
        }.execute();
    }

    // ScreenView.Listener

    /** Plays the file here, or on the Cast device when a session is connected. */
    @Override
    public void onPlayButtonClicked() {
        if (model.getTargetFile() == null) {
            return;
        }
        CastSession session = null;
        try {
            // Any failure to get the Cast context is treated as having no session, which leads to
            // local playback.
            session = CastContext.getSharedInstance(this).getSessionManager().getCurrentCastSession();
        } catch (RuntimeException e) {
            BitXLog.d(TAG, "No Cast: " + e.getMessage());
        }
        if (session != null && session.isConnected()) {
            // The movie's runtime, else the media database's length of the file; unknown
            // durations and anything over 10 hours are replaced by 4 hours.
            long duration = model.getMovieDuration();
            if (duration <= 0) {
                MediaWrapper media = MediaDatabase.getInstance().getMedia(AndroidUtil.PathToUri(targetFileOnDisk().getPath()));
                if (media != null) {
                    duration = media.getLength();
                }
            }
            // Ten hours is 36,000,000 ms. For example, a duration of 0 with no database entry
            // becomes 14,400,000 ms, which is four hours.
            if (duration <= 0 || duration > 10 * 60 * 60 * 1000) {
                duration = 4 * 60 * 60 * 1000;
            }
            Intent cast = new Intent(this, FfmpegActivity.class);
            cast.putExtra(getString(R.string.video_path_extra_string), targetFileOnDisk().getPath());
            cast.putExtra(getString(R.string.ffmpeg_arg_video_duration), duration);
            // Casting always starts from the beginning of the file.
            cast.putExtra(getString(R.string.ffmpeg_arg_video_position), 0L);
            cast.putExtra(getString(R.string.ffmpeg_is_torrent), true);
            startActivity(cast);
        } else {
            VideoPlayerActivity.start(this, targetFileOnDisk().getPath());
        }
    }

    @Override
    public void onCancelButtonClicked() {
        view.showExitDialog();
    }

    @Override
    public void onCancelTorrentFileDownloadClicked() {
        model.cancelDownloadTorrentTask();
        finish();
    }

    @Override
    public void onErrorDialogConfirmed() {
        view.hideAllDialogs();
        finish();
    }

    @Override
    public void onExitDialogConfirmed() {
        if (service != null) {
            // The download is stopped before the started service is stopped, then the screen
            // closes.
            service.stopDownload();
        }
        stopService(new Intent(this, TorrentService2.class));
        finish();
    }

    /** Opens a .torrent picked among the local files instead. */
    @Override
    public void onFindLocalFileClicked() {
        ExplorerDialog.newInstance(ExplorerDialog.SelectionMode.TORRENT_FILES, true, new ExplorerDialog.ResultCallback() {
            @Override
            public void onResult(List<String> result) {
                view.hideAllDialogs();
                model.setUri(Uri.fromFile(new File(result.get(0))));
                if (service != null) {
                    model.resolveTorrent(service);
                }
            }

            @Override
            public void onCancel() {
                finish();
            }
        }).show(getSupportFragmentManager(), "explorer");
    }

    @Override
    public void onCancelMagnetLinkResolvingClicked() {
        model.cancelMagnetLinkResolving();
        finish();
    }

    @Override
    public void onTorrentFileChosen(Torrent.File torrentFile) {
        startDownload(torrentFile);
    }

    @Override
    public void onCancelChoosingFileClicked() {
        view.hideAllDialogs();
        finish();
    }

    /**
     * Downloads the torrent's first audio file and plays all of them, in their order, from the
     * local audio server, in the audio torrent screen.
     */
    @Override
    public void onAudioFilesSelected() {
        List<Torrent.File> audio = model.getAudioFiles();
        // When reached from onTorrentResolved, this runs only with at least one audio file, so
        // index 0 exists.
        Torrent.File first = audio.get(0);
        model.setTargetFile(first);
        if (service == null || !checkNetwork()) {
            return;
        }
        view.showStatusInitializing();
        service.startDownloadInAudioMode(model.getTorrent(), first);
        List<String> locations = new ArrayList<>();
        for (Torrent.File file : audio) {
            // The path is encoded but its slashes are kept, so "Album/01 Song.mp3" is appended to
            // the server URL as "Album/01%20Song.mp3".
            locations.add(LocalAudioServer.URL + Uri.encode(file.getPath(), "/"));
        }
        // All files are queued in torrent order, and playback starts at the first one, which is
        // the one downloading.
        AudioServiceController.getInstance().load(locations, 0);
        startActivity(new Intent(this, AudioTorrentActivity.class));
    }

    @Override
    public void onVideoFilesSelected() {
        List<Torrent.File> video = model.getVideoFiles();
        // A lone video file downloads straight away. Several video files bring up the chooser.
        if (video.size() == 1) {
            startDownload(video.get(0));
        } else {
            view.showChooseFileDialog(video);
        }
    }

    // TorrentService2.Listener

    @Override
    public void onStateChanged() {
        // Before a target file is chosen, service updates are ignored.
        if (service == null || model.getTargetFile() == null) {
            return;
        }
        view.showSeeds(service.getSeeds());
        view.showSpeed(service.getSpeed());
        double progress = service.getProgress();
        switch (service.getStateType()) {
            case CHECKING_RESUME_DATA:
            case CHECKING_FILES:
                view.showStatusCheckingFiles(progress);
                break;
            case DOWNLOADING_METADATA:
                view.showStatusDownloadingMetadata(progress);
                break;
            case DOWNLOADING:
                double buffered = bufferProgress();
                // The play button appears only once the whole preload window is loaded. Until then
                // the buffer share is shown instead of the overall progress.
                if (buffered < 1.0) {
                    view.showStatusBuffering(buffered);
                } else {
                    view.showStatusDownloading(progress);
                    view.showPlayButton();
                }
                break;
            case DOWNLOADING_FINISHED:
                view.showStatusDone();
                view.showPlayButton();
                break;
            case ERROR:
                view.showStatusError();
                break;
            default:
                break;
        }
    }

    /** How much of the preload buffer at the start of the file is loaded, from 0 to 1. */
    private double bufferProgress() {
        // The setting is in megabytes, so 20 gives 20,971,520 bytes.
        long preload = settings.getTorrentPreloadBufferSize() * 1024L * 1024L;
        try {
            // The window is capped at the file's size. For example, a 10,485,760-byte file with a
            // 20 MB setting asks about bytes 0 to 10,485,759. An IllegalStateException counts as
            // nothing loaded.
            return service.loadedProgress(0.0, Math.min(preload, model.getTargetFile().getSize()) - 1);
        } catch (IllegalStateException e) {
            return 0.0;
        }
    }
}
