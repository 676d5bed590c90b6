/*
 * Customizes the Cast framework's expanded controller screen. It shows a spinning placeholder
 * until the receiver reports playing, and replaces the framework's status line with a stats line
 * fed by the CastController taken from the application instance. It also limits seeking for
 * transcoded or torrent sources and offers a premium purchase menu item. onCreate builds views and
 * listener objects once. onStart/onStop register the billing and cast-controller listeners, and
 * onResume/onPause register the session-manager and remote-media-client listeners, so each pair
 * stays balanced.
 */
package tv.bitx.chromecast;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.cast.framework.media.widget.ExpandedControllerActivity;
import com.unibilling.lib.EventListener;
import com.unibilling.lib.UniBilling;

import java.util.Locale;

import org.videolan.vlc.VLCApplication;

import tv.bitx.media.R;
import tv.bitx.util.BitXLog;
import tv.bitx.util.Utils;

/**
 * Extends the {@link ExpandedControllerActivity} from the Google Cast framework to provide
 * playback controls.
 */
public class ExpandedControlsActivity extends ExpandedControllerActivity {

    private static final String TAG = ExpandedControlsActivity.class
            .getSimpleName();
    private CastSession         castSession;
    private CastContext         castContext;
    private SessionManagerListener<CastSession> sessionListener;
    private RemoteMediaClient.Listener mediaClientListener;
    private CastController      castController;
    private TextView            statsTextView;

    /**
     * Registered only between onStart and onStop; invalidating the menu makes onPrepareOptionsMenu
     * run again, so the premium item follows the current billing state.
     */
    private final EventListener proListener = new EventListener() {
        @Override
        public void onProStatusChanged() {
            invalidateOptionsMenu();
        }

        @Override
        public void onProAvailabilityChanged() {
            invalidateOptionsMenu();
        }
    };

    /**
     * Rebuilds the whole stats text on every controller status change; it relies on
     * addStatsTextView having created statsTextView in onCreate, before onStart registers this
     * listener.
     */
    private final CastController.EventListener castControllerListener = new CastController.EventListener() {
        @Override
        public void onStatusChanged() {
            if (!castController.isTorrent()) {
                statsTextView.setText("");
            } else {
                StringBuilder statsText = new StringBuilder();
                statsText.append("Downloaded: ")
                        .append(Utils.formatSize(castController.getDownloadedBytes()));
                statsText.append("\nSpeed: ")
                        .append(Utils.formatSize(castController.getSpeed()))
                        .append(" / sec");
                // Buffering is shown only while progress is not exactly 1.0, e.g. 0.4567 is
                // formatted as "45.67%".
                if (castController.getBufferingProgress() != 1.0) {
                    // Locale.US keeps a dot as the decimal separator whatever the device locale.
                    String bufferingProgressText = String.format(Locale.US, "%.2f%%", castController.getBufferingProgress() * 100.0);
                    statsText.append("\nBuffering: ").append(bufferingProgressText);
                }
                if (VLCApplication.getInstance().isTranscoding()) {
                    statsText.append("\nTranscoded: ").append(Utils
                            .formatMillis(VLCApplication.getInstance().getTranscodedTime() * 1000, false));
                }
                statsTextView.setText(statsText.toString());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // castSession is read here from the session manager; the resume/pause code and the media
        // client listener below read this field.
        castContext = CastContext.getSharedInstance(this);
        castSession = castContext.getSessionManager().getCurrentCastSession();
        sessionListener = new SessionManagerListenerAdapter();
        // castController must be set before setUpSeekBar, which calls isTorrent on it.
        castController = VLCApplication.getInstance().getCastController();

        // The status watcher is attached before addStatsTextView hides that status view, so the
        // status text keeps being rewritten even while not shown.
        setUpPlaceholderAndStatus();
        setUpSeekBar();
        createMediaClientListener();
        addStatsTextView();
        bindButtonImage();
    }

    @Override
    protected void onStart() {
        super.onStart();
        UniBilling.onStartActivity(this);
        UniBilling.addEventListener(proListener);
        castController.addEventListener(castControllerListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SessionManager sessionManager = castContext.getSessionManager();
        // Null-checked here and in onPause, so registration and removal only happen when a session
        // manager is present.
        if (sessionManager != null) {
            sessionManager.addSessionManagerListener(sessionListener, CastSession.class);
        }
        // Without a session or a remote client no media listener is attached, and onPause then
        // skips removal the same way.
        RemoteMediaClient remoteMediaClient = castSession != null ? castSession.getRemoteMediaClient() : null;
        if (remoteMediaClient != null) {
            remoteMediaClient.addListener(mediaClientListener);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        SessionManager sessionManager = castContext.getSessionManager();
        if (sessionManager != null) {
            sessionManager.removeSessionManagerListener(sessionListener,
                    CastSession.class);
        }
        RemoteMediaClient remoteMediaClient = castSession != null ? castSession.getRemoteMediaClient() : null;
        if (remoteMediaClient != null) {
            remoteMediaClient.removeListener(mediaClientListener);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        UniBilling.removeEventListener(proListener);
        UniBilling.onStopActivity(this);
        castController.removeEventListener(castControllerListener);
    }

    /* Creates the menu items */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Add the media route menu item
        super.onCreateOptionsMenu(menu);
        // Inflated after the super call, so these items are added to whatever the framework put in
        // the menu.
        getMenuInflater().inflate(R.menu.expanded_controller, menu);
        CastButtonFactory.setUpMediaRouteButton(this, menu, R.id.media_route_menu_item);
        MenuItem premiumButton = menu.findItem(R.id.premium_button);
        if (premiumButton != null) {
            // Made visible here, but onPrepareOptionsMenu runs before the menu is shown and sets
            // visibility from pro availability.
            premiumButton.setVisible(true);
            premiumButton.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // User wants to buy the upgrade. Go through the upgrade flow.
                    BitXLog.d(TAG, "Upgrade button clicked; launching purchase flow for upgrade.");
                    UniBilling.purchasePro(ExpandedControlsActivity.this);
                    return true;
                }
            });
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem premiumButton = menu.findItem(R.id.premium_button);
        if (premiumButton != null) {
            premiumButton.setVisible(UniBilling.isProAvailable());
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The Cast context may consume volume keys first; only when it returns false does normal
        // dispatch run.
        return CastContext.getSharedInstance(this).onDispatchVolumeKeyEventBeforeJellyBean(event)
                || super.dispatchKeyEvent(event);
    }

    private void setUpPlaceholderAndStatus() {
        // Because && binds tighter than ||, the placeholder animates when there is no session,
        // when the session is connected, or when a remote client exists and is not playing.
        if (castSession == null
                || castSession.isConnected()
                || castSession.getRemoteMediaClient() != null
                && !castSession.getRemoteMediaClient().isPlaying()) {
            ImageView backgroundImage = (ImageView) findViewById(com.staticads.R.id.background_place_holder_image_view);
            backgroundImage.setImageResource(R.drawable.ic_cone_o);
            AnimationSet animationSet = new AnimationSet(true);
            // One full turn around the image's own centre every 800 ms, decelerating within each
            // turn and repeating until the media listener clears it.
            RotateAnimation rotateAnimation = new RotateAnimation(0.f, 360.f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setDuration(800);
            rotateAnimation.setInterpolator(new DecelerateInterpolator());
            rotateAnimation.setRepeatCount(Animation.INFINITE);
            animationSet.addAnimation(rotateAnimation);
            backgroundImage.startAnimation(animationSet);
        }
        getStatusTextView().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                String originalText = s.toString();
                // don't clear stats text
                if (!originalText.isEmpty() && !originalText.startsWith("Loading")
                        && !originalText.startsWith("Downloaded")
                        && !originalText.startsWith("Transcoded")) {
                    s.clear();
                    s.append("Loading...");
                    BitXLog.d(TAG, originalText + " -> " + s.toString());
                }
            }
        });
    }

    private void setUpSeekBar() {
        // The transcoding check comes first, so a transcoded torrent gets a disabled seek bar
        // rather than the torrent seek handling.
        if (VLCApplication.getInstance().isTranscoding()) {
            // disable seek bar
            getSeekBar().setEnabled(false);
            // The layout listener disables the bar again whenever it is found enabled on a layout
            // pass.
            getSeekBar().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    if (getSeekBar().isEnabled()) {
                        getSeekBar().setEnabled(false);
                    }
                }
            });
        } else if (castController.isTorrent()) {
            // disable global seek
            getSeekBar().setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (!fromUser) {
                        // Progress updates not made by the user are overridden with the
                        // controller's seek position, unless that position is -1 or already equals
                        // the progress.
                        if (castController.getChromecastSeekPosition() != -1 &&
                                castController.getChromecastSeekPosition() != progress) {
                            getSeekBar().setProgress(castController.getChromecastSeekPosition());
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // A seek is sent only when the user lets go of the thumb, not on every
                    // progress step while dragging.
                    castController.seekChromecast(seekBar.getProgress());
                }
            });
        }
    }

    private void createMediaClientListener() {
        mediaClientListener = new RemoteMediaClient.Listener() {
            @Override
            public void onStatusUpdated() {
                if (castSession != null) {
                    RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
                    // Only the PLAYING state stops the spinner; other states leave the current
                    // animation as it is.
                    if (remoteMediaClient != null && remoteMediaClient.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING) {
                        // We're playing, stop the placeholder animation.
                        ImageView backgroundImage = (ImageView) findViewById(com.staticads.R.id.background_place_holder_image_view);
                        // findViewById may return null here, so the animation is only cleared when
                        // the view is found.
                        if (backgroundImage != null) {
                            backgroundImage.clearAnimation();
                        }
                    }
                }
            }

            @Override
            public void onMetadataUpdated() {
            }

            @Override
            public void onQueueStatusUpdated() {
            }

            @Override
            public void onPreloadStatusUpdated() {
            }

            @Override
            public void onSendingRemoteMediaRequest() {
            }

            @Override
            public void onAdBreakStatusUpdated() {
            }
        };
    }

    /**
     * Hides the framework status view and places a new stats view at the top of its parent. The
     * parent's layout params are cast to RelativeLayout.LayoutParams, so the status view must sit
     * in a RelativeLayout.
     */
    private void addStatsTextView() {
        TextView statusTextView = getStatusTextView();
        ViewGroup viewGroup = (ViewGroup) statusTextView.getParent();
        statusTextView.setVisibility(View.GONE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        // The new view reuses the status view's bottom margin so the spacing above the controls is
        // kept.
        params.bottomMargin = ((RelativeLayout.LayoutParams) statusTextView.getLayoutParams()).bottomMargin;
        statsTextView = new TextView(this);
        statsTextView.setTextColor(Color.WHITE);
        statsTextView.setLayoutParams(params);
        // The resource id is given to the new view so the BELOW rule further down can refer to it.
        statsTextView.setId(R.id.introduction_view_container);
        statsTextView.setGravity(Gravity.CENTER_HORIZONTAL);
        viewGroup.addView(statsTextView);
        View controlsContainer = viewGroup.findViewById(com.staticads.R.id.seek_bar_controls);
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.BELOW, R.id.introduction_view_container);
        // These fresh params replace the controls container's layout params, placing it below the
        // stats view.
        controlsContainer.setLayoutParams(params);
    }

    private void bindButtonImage() {
        // Button slot index 2 is bound to CaptionsButtonController through the framework's UI
        // media controller, which then drives that button.
        ImageView button = getButtonImageViewAt(2);
        CaptionsButtonController captionsController = new CaptionsButtonController(button, this);
        getUIMediaController().bindViewToUIController(button, captionsController);
    }
}
