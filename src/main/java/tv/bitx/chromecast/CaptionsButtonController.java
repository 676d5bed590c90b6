/*
 * Connects an image button in the Cast controls to a dialog for choosing the media tracks of what
 * the receiver is playing. The button is enabled and made fully opaque when a session connects and
 * on every media status update. It is disabled when the session ends or while a remote media
 * request is being sent. A click reads the current item's media info and active track IDs from the
 * RemoteMediaClient. It then shows CastTracksChooserDialogFragment under a fixed tag, removing any
 * earlier dialog with that tag in the same transaction.
 */
package tv.bitx.chromecast;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.cast.framework.media.uicontroller.UIController;

import java.lang.ref.WeakReference;

import tv.bitx.media.R;

class CaptionsButtonController extends UIController {

    /**
     * Held weakly, so the click listener does not keep the activity reachable on its own; the
     * listener checks for null before each use.
     */
    private final WeakReference<Activity> activityRef;
    private final ImageView captionButton;
    private final String captionsDescription;
    private final String unavailableDescription;

    /**
     * Both description strings are resolved once here, so the activity must be usable at
     * construction time.
     */
    CaptionsButtonController(ImageView captionButton, Activity activity) {
        this.captionButton = captionButton;
        captionButton.setImageResource(R.drawable.ic_closed_caption);
        captionsDescription = activity.getString(com.staticads.R.string.cast_closed_captions);
        unavailableDescription = activity.getString(com.staticads.R.string.cast_closed_captions_unavailable);
        activityRef = new WeakReference<>(activity);
        captionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = activityRef.get();
                // Clicks are ignored once the activity has been collected or is finishing.
                if (activity == null || activity.isFinishing()) return;
                RemoteMediaClient remoteMediaClient = getRemoteMediaClient();
                // The dialog needs a connected client with a media session, and a FragmentActivity
                // because the support fragment manager is used.
                if (remoteMediaClient != null
                        && remoteMediaClient.hasMediaSession()
                        && activity instanceof FragmentActivity) {
                    FragmentActivity fragmentActivity = (FragmentActivity) activity;
                    FragmentTransaction ft = fragmentActivity.getSupportFragmentManager()
                            .beginTransaction();
                    // Any earlier chooser under the same tag is removed in the same transaction,
                    // so at most one is added by each click.
                    Fragment prev = fragmentActivity.getSupportFragmentManager()
                            .findFragmentByTag("TRACKS_CHOOSER_DIALOG_TAG");
                    if (prev != null) {
                        ft.remove(prev);
                    }
                    // Pressing back pops this transaction, which removes the dialog.
                    ft.addToBackStack(null);
                    MediaStatus mediaStatus = remoteMediaClient.getMediaStatus();
                    // The media of the queue item with the current item ID is preferred; when no
                    // queue item has that ID, the status's own MediaInfo is used.
                    MediaQueueItem mediaQueueItem = mediaStatus.getQueueItemById(
                            mediaStatus.getCurrentItemId());
                    MediaInfo mediaInfo = mediaQueueItem != null
                            ? mediaQueueItem.getMedia() : mediaStatus.getMediaInfo();
                    CastTracksChooserDialogFragment dialog =
                            CastTracksChooserDialogFragment.newInstance(mediaInfo,
                                mediaStatus.getActiveTrackIds());
                    // newInstance may return null, in which case the transaction is never
                    // committed and nothing is shown.
                    if (dialog != null) {
                        dialog.show(ft, "TRACKS_CHOOSER_DIALOG_TAG");
                    }
                }

            }
        });
    }

    @Override
    public void onSessionConnected(CastSession castSession) {
        super.onSessionConnected(castSession);
        refreshState();
    }

    @Override
    public void onSessionEnded() {
        super.onSessionEnded();
        // Disabled so clicks after the session ends do nothing; a new session enables it again
        // through refreshState.
        captionButton.setEnabled(false);
    }

    @Override
    public void onMediaStatusUpdated() {
        refreshState();
    }

    /**
     * The button stays disabled until the next media status update calls refreshState.
     */
    @Override
    public void onSendingRemoteMediaRequest() {
        captionButton.setEnabled(false);
    }

    /**
     * The button is enabled whatever tracks the media has, and alpha 255 restores full opacity.
     */
    private void refreshState() {
        captionButton.setEnabled(true);
        captionButton.setContentDescription(captionsDescription);
        captionButton.setImageAlpha(255);
    }
}
