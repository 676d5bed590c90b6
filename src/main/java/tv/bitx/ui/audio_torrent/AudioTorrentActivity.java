/*
 * Screen that plays audio from a torrent and overlays a loading indicator for the track being
 * played. It binds to TorrentService2 between onStart and onStop, and registers itself and an
 * AudioPlayer fragment with AudioServiceController between onResume and onPause. While resumed, a
 * periodic task matches the current media location to a torrent file and shows that file's loaded
 * percentage until it passes 0.99. update() closes the screen once the controller has no media,
 * and Back asks for confirmation before stopping playback.
 */
package tv.bitx.ui.audio_torrent;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.videolan.vlc.VLCApplication;
import org.videolan.vlc.audio.AudioServiceController;
import org.videolan.vlc.gui.audio.AudioPlayer;
import org.videolan.vlc.interfaces.IAudioPlayer;

import tv.bitx.media.R;
import tv.bitx.torrent.LocalAudioServer;
import tv.bitx.torrent.Torrent;
import tv.bitx.torrent.TorrentService2;
import tv.bitx.util.BitXLog;
import tv.bitx.util.PeriodicTaskExecutor;

public class AudioTorrentActivity extends AppCompatActivity implements IAudioPlayer {

    private static final String logTag = AudioTorrentActivity.class.getSimpleName();

    private TorrentService2 torrentService;
    /**
     * The connection fills torrentService only while bound; the periodic task checks it for null
     * on every run.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            torrentService = ((TorrentService2.LocalBinder) binder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            torrentService = null;
        }
    };

    private AudioServiceController audioServiceController;

    private AudioPlayer audioPlayer;

    private PeriodicTaskExecutor periodicTaskExecutor;
    private View loadingView;
    private TextView loadingPercents;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int theme = VLCApplication.getInstance().getSettingsProvider().getTheme();
        // Setting value 1 selects the dark theme and any other value the light theme; this must
        // happen before super.onCreate so the theme applies to the inflated views.
        if (theme == 1)
            setTheme(R.style.DarkThemeNoActionBar);
        else
            setTheme(R.style.LightThemeNoActionBar);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_torrent_activity);

        Toolbar toolbar = (Toolbar) findViewById(com.staticads.R.id.toolbar);
        setSupportActionBar(toolbar);

        if (theme == 0)
            toolbar.setPopupTheme(R.style.LightToolbarStyle);

        audioServiceController = AudioServiceController.getInstance();

        audioPlayer = new AudioPlayer();
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.main_container, audioPlayer)
                .commit();

        loadingView = findViewById(R.id.loading_view);
        loadingPercents = (TextView) findViewById(R.id.loading_percents);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // With flags 0 the bind does not create the service; it connects only if TorrentService2
        // is already running.
        bindService(new Intent(this, TorrentService2.class), serviceConnection, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();

        audioPlayer.setHeaderVisibilities(false, false, false, false, false);
        audioServiceController.addAudioPlayer(audioPlayer);
        audioServiceController.addAudioPlayer(this);
        audioServiceController.bindAudioService(this);

        // A new executor is built on every resume because onPause shuts the previous one down.
        periodicTaskExecutor = new PeriodicTaskExecutor(200L);
        periodicTaskExecutor.start();
        periodicTaskExecutor.addTask(new Runnable() {
            @Override
            public void run() {
                // The overlay has three outcomes: spinner plus percentage while the playing file
                // is below 0.99, everything hidden once it reaches 0.99, and spinner without
                // percentage whenever the service, torrent or matching file is missing.
                if (torrentService != null) {
                    Torrent torrent = null;

                    try {
                        torrent = torrentService.getTorrent();
                    } catch (IllegalStateException e) {
                        BitXLog.d(logTag, e.getMessage());
                    }

                    if (torrent != null) {
                        String currentMediaLocation = audioServiceController.getCurrentMediaLocation();
                        if (currentMediaLocation != null) {
                            for (Torrent.File file : torrent.getFiles()) {
                                // The media location is a local server URL; removing the
                                // LocalAudioServer.URL prefix and URL-decoding the rest gives a
                                // torrent file path to compare against.
                                if (file.getPath().equals(Uri.decode(currentMediaLocation.replaceFirst(LocalAudioServer.URL, "")))) {
                                    double progress = torrentService.loadedProgress(file);
                                    if (progress < 0.99) {
                                        loadingView.setVisibility(View.VISIBLE);
                                        loadingPercents.setVisibility(View.VISIBLE);
                                        // For example, progress 0.456 is shown as "46%" after
                                        // rounding 45.6.
                                        loadingPercents.setText(Math.round(progress * 100) + "%");
                                    } else {
                                        loadingView.setVisibility(View.GONE);
                                        loadingPercents.setVisibility(View.GONE);
                                    }

                                    // Returning here skips the fallback below, which would
                                    // otherwise hide the percentage that was just set.
                                    return;
                                }
                            }
                        }

                        loadingView.setVisibility(View.VISIBLE);
                        loadingPercents.setVisibility(View.GONE);
                    } else {
                        loadingView.setVisibility(View.VISIBLE);
                        loadingPercents.setVisibility(View.GONE);
                    }
                } else {
                    loadingView.setVisibility(View.VISIBLE);
                    loadingPercents.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void update() {
        // Called back by AudioServiceController; once it has no media, the screen closes.
        if (!audioServiceController.hasMedia()) {
            finish();
        }
    }

    @Override
    public void updateProgress() {}

    @Override
    protected void onPause() {
        super.onPause();

        audioServiceController.removeAudioPlayer(audioPlayer);
        audioServiceController.removeAudioPlayer(this);
        audioServiceController.unbindAudioService(this);

        // Stops the periodic overlay updates while the screen is not in the foreground, mirroring
        // their start in onResume.
        periodicTaskExecutor.shutdown();
    }

    @Override
    protected void onStop() {
        super.onStop();

        unbindService(serviceConnection);
    }

    @Override
    public void onBackPressed() {
        // No dialog is shown while the activity is already finishing; only the Yes button stops
        // playback and performs the normal back navigation.
        if (!isFinishing()) {
            new AlertDialog.Builder(this)
                    .setMessage("Are you sure you want to exit?\nPlayback will be stopped.")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            audioServiceController.stop();
                            AudioTorrentActivity.super.onBackPressed();
                        }
                    })
                    .setNegativeButton("No", null)
                    .show();
        }
    }

}
