/*
 * Stand-in for the Cast SDK (a Cast device and its Google Play services host, not rebuilt here):
 * the full-screen controller of the device's player: a status line, a seek bar that follows and
 * moves the player, and four button slots for the app's controls.
 */
package com.google.android.gms.cast.framework.media.widget;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.cast.framework.media.uicontroller.UIMediaController;

import tv.bitx.media.R;

/**
 * This stub does less than the SDK's activity: it shows no toolbar, artwork or play/pause button,
 * and it binds no default control to the four slots, so a slot does nothing until the app binds
 * one.
 */
public class ExpandedControllerActivity extends AppCompatActivity {

    private static final long REFRESH_INTERVAL = 500;

    private final UIMediaController uiMediaController = new UIMediaController();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SeekBar seekBar;
    private TextView statusTextView;
    private ImageView[] buttons;
    private CastSession session;

    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            RemoteMediaClient client = session == null ? null : session.getRemoteMediaClient();
            if (client != null) {
                seekBar.setMax((int) client.getStreamDuration());
                seekBar.setProgress((int) client.getApproximateStreamPosition());
                int state = client.getPlayerState();
                statusTextView.setText(state == MediaStatus.PLAYER_STATE_BUFFERING ? "Loading..."
                        : state == MediaStatus.PLAYER_STATE_IDLE ? "" : "Casting to " + session.getDeviceName());
            }
            handler.postDelayed(this, REFRESH_INTERVAL);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cast_expanded_controller_activity);
        seekBar = (SeekBar) findViewById(R.id.cast_seek_bar);
        statusTextView = (TextView) findViewById(R.id.cast_status_text);
        buttons = new ImageView[]{(ImageView) findViewById(R.id.cast_button_0), (ImageView) findViewById(R.id.cast_button_1),
                (ImageView) findViewById(R.id.cast_button_2), (ImageView) findViewById(R.id.cast_button_3)};
        session = CastContext.getSharedInstance(this).getSessionManager().getCurrentCastSession();
        uiMediaController.setSession(session);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                RemoteMediaClient client = session == null ? null : session.getRemoteMediaClient();
                if (client != null) {
                    client.seek(bar.getProgress());
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        handler.post(refresh);
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(refresh);
    }

    public SeekBar getSeekBar() {
        return seekBar;
    }

    public TextView getStatusTextView() {
        return statusTextView;
    }

    /** The button of slot 0 to 3. */
    public ImageView getButtonImageViewAt(int slot) {
        return buttons[slot];
    }

    public UIMediaController getUIMediaController() {
        return uiMediaController;
    }
}
