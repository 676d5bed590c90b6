/*
 * Shows a single-choice dialog of the cast media's text tracks with an off entry first,
 * preselecting the active one. A choice sets the active tracks on the current cast session's
 * remote player. newInstance copies the text tracks and active ids into fields rather than
 * arguments, and the retained instance keeps them across configuration changes.
 */
package tv.bitx.chromecast;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;

import java.util.ArrayList;
import java.util.List;

import tv.bitx.media.R;

/**
 * Lets the user choose the subtitle of the cast media, or none, and shows it on the device.
 */
public class CastTracksChooserDialogFragment extends DialogFragment {

    private final List<MediaTrack> textTracks = new ArrayList<>();
    /**
     * Empty by default, so a null array from the caller leaves off preselected.
     */
    private long[] activeTrackIds = new long[0];

    public static CastTracksChooserDialogFragment newInstance(MediaInfo mediaInfo, long[] activeTrackIds) {
        CastTracksChooserDialogFragment fragment = new CastTracksChooserDialogFragment();
        if (mediaInfo != null && mediaInfo.getMediaTracks() != null) {
            for (MediaTrack track : mediaInfo.getMediaTracks()) {
                if (track.getType() == MediaTrack.TYPE_TEXT) {
                    fragment.textTracks.add(track);
                }
            }
        }
        if (activeTrackIds != null) {
            fragment.activeTrackIds = activeTrackIds;
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Entry 0 is off and entry i + 1 is textTracks[i]; two tracks give three names.
        String[] names = new String[textTracks.size() + 1];
        names[0] = getString(R.string.subtitles_off);
        int checked = 0;
        for (int i = 0; i < textTracks.size(); i++) {
            names[i + 1] = textTracks.get(i).getName();
            // When several tracks are active, the last match gets the check; no match keeps off
            // checked.
            for (long id : activeTrackIds) {
                if (id == textTracks.get(i).getId()) {
                    checked = i + 1;
                }
            }
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.subtitles)
                .setSingleChoiceItems(names, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The session is looked up at tap time, so if none is current then,
                        // nothing is sent.
                        CastSession session = CastContext.getSharedInstance(getActivity()).getSessionManager().getCurrentCastSession();
                        if (session != null && session.getRemoteMediaClient() != null) {
                            session.getRemoteMediaClient().setActiveMediaTracks(
                                    which == 0 ? new long[0] : new long[]{textTracks.get(which - 1).getId()});
                        }
                        // The dialog closes after any choice, whether or not a session was found.
                        dismiss();
                    }
                })
                .create();
    }
}
