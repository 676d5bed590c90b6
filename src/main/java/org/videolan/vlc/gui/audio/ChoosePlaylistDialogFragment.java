/*
 * Shows a dialog listing the library's playlists with their song counts and adds one media
 * location, passed in the arguments, to the playlist the user taps. Two playlists are skipped by
 * exact name. The floating button opens a second dialog that adds a named row to the adapter only,
 * with a count of "0". That row reaches the library only when tapped, when its name goes to
 * addMediaToPlaylist like any other row. Invalid or duplicate names bring up an alert dialog
 * instead.
 */
package org.videolan.vlc.gui.audio;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.videolan.vlc.gui.CommonDialogs;
import org.videolan.vlc.media.MediaDatabase;
import org.videolan.vlc.media.MediaLibrary;

import tv.bitx.media.R;

public class ChoosePlaylistDialogFragment extends DialogFragment {

    /**
     * Argument key under which the caller must put the media location; without it the dialog
     * dismisses itself.
     */
    public static final String MEDIA_LOCATION = "chooseplaylistdialogfragment_media_location";

    private PlaylistAdapter playlistAdapter;
    private String mediaLocation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A theme value of 0 keeps the default dialog theme.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        playlistAdapter = new PlaylistAdapter(getActivity(), true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.playlist_chooser, container, false);

        Bundle b = getArguments();
        if(b != null) mediaLocation =  b.getString(MEDIA_LOCATION);
        // dismiss does not stop this method, so the view is still built and returned after a
        // dismissal.
        if(mediaLocation==null) this.dismiss();

        ListView listView = (ListView) v.findViewById(R.id.list);
        listView.setAdapter(playlistAdapter);

        ArrayList<Playlist> playlists = MediaLibrary.getInstance().getPlaylists();
        // When the library returns null, the list stays empty and no listeners are wired, not even
        // the cancel button or the floating button.
        if(playlists != null) {
            playlistAdapter.clear();
            for (int i = 0; i < playlists.size(); i++) {
                Playlist  p = playlists.get(i);

                // Exact, case-sensitive name matches; every other playlist is listed.
                if (p.getName().equals("Last played")) continue;
                if (p.getName().equals("Most played")) continue;
                String[] itemList = MediaDatabase.getInstance().playlistGetItems(p.getName());
                // A null item array from the database counts as 0 songs.
                playlistAdapter.add(p.getName(), CommonDialogs.getSongsNumberText(itemList!=null ? itemList.length:0));
            }
            playlistAdapter.notifyDataSetChanged();

            FloatingActionButton fab = (FloatingActionButton) v.findViewById(R.id.fab);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showNewPlaylistDialog();
                }
            });

            // The click listener is set on the adapter, not the ListView; the row's mTitle is used
            // as the playlist name.
            playlistAdapter.setItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    MediaLibrary.getInstance().addMediaToPlaylist(playlistAdapter.getItem(position).mTitle, mediaLocation);
                    // Closes right after the first add, so each dialog adds the location to one
                    // playlist only.
                    dismiss();
                }
            });

            Button cancel = (Button) v.findViewById(R.id.cancel);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });
        }
        return v;
    }

    /**
     * Does nothing when the activity is gone or finishing, as no dialog can be attached to it.
     */
    private void showNewPlaylistDialog() {
        final FragmentActivity activity = getActivity();
        if(activity == null || activity.isFinishing()) return;

        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);


        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Reuses an input layout whose title and hint are replaced with the add-playlist text.
        ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.add_rss_feed_dialog, null);
        dialog.setContentView(viewGroup);
        ((TextView) viewGroup.findViewById(R.id.paste_url_title)).setText(getResources().getString(R.string.add_playlist));
        ((EditText)dialog.findViewById(com.staticads.R.id.url)).setHint(getResources().getString(R.string.add_playlist));
        dialog.show();
        Button cancel = (Button) dialog.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        Button btnContinue = (Button) dialog.findViewById(R.id.continueButton);
        btnContinue.setText(getString(R.string.add));
        btnContinue.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String playlistName = ((EditText) dialog.findViewById(com.staticads.R.id.url)).getText().toString();
                // Starts as true so that an empty name counts as invalid. The duplicate test is
                // exact and case-sensitive over the adapter rows, so with "Rock" listed, "Rock" is
                // rejected while "rock" or " Rock" is accepted.
                boolean invalidNameOrDuplicate = true;
                if(!playlistName.isEmpty()) {
                    invalidNameOrDuplicate = false;
                    for(int i=0; i<playlistAdapter.getCount(); i++)
                        if(playlistName.equals(playlistAdapter.getItem(i).mTitle)) {
                            invalidNameOrDuplicate = true;
                            break;
                        }
                }
                if(!invalidNameOrDuplicate) {
                    // The new row goes only into the adapter, and the skipped built-in names are
                    // not in it, so entering one of them is not treated as a duplicate.
                    playlistAdapter.add(playlistName, "0");
                    playlistAdapter.notifyDataSetChanged();
                } else showAlert(getString(R.string.invalid_playlist_name));
                // The name dialog closes in both cases; a rejection opens the alert as a separate
                // dialog.
                dialog.dismiss();
            }

        });
    }

    public void showAlert(String msg) {
        final FragmentActivity activity = getActivity();
        if(activity == null || activity.isFinishing()) return;

        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.rss_alert, null);
        TextView alertMsg = (TextView) viewGroup.findViewById(R.id.alert_msg);
        // A null message keeps the layout's own alert text and gravity.
        if(msg!=null){
            alertMsg.setText(msg);
            alertMsg.setGravity(Gravity.CENTER);
        }
        dialog.setContentView(viewGroup);
        dialog.show();
        Button ok = (Button) dialog.findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Focus goes to OK so the alert can be closed at once.
        ok.requestFocus();
    }
}
