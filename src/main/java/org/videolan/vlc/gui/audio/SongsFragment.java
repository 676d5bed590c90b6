/*
 * Shows a list of songs handed in through setMediaList, plays the tapped one, and offers per-song
 * actions through two menus. setMediaList must be called before the view is created, because
 * onCreateView reads mediaList and mediaTitle and onViewCreated fills the adapter from them.
 * onCreate builds the adapter and gets the shared audio controller and media library singletons.
 * The long-press context menu and the per-row popup menu both go through prepareContextMenu and
 * then handleContextItem. Every removal goes through removeMediaItem, which updates the library,
 * the adapter and the play queue together.
 */
package org.videolan.vlc.gui.audio;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;

import org.videolan.libvlc.util.AndroidUtil;
import org.videolan.vlc.audio.AudioServiceController;
import org.videolan.vlc.gui.CommonDialogs;
import org.videolan.vlc.media.MediaLibrary;
import org.videolan.vlc.media.MediaWrapper;
import org.videolan.vlc.util.VLCRunnable;

import tv.bitx.media.R;
import tv.bitx.ui.torrent.TorrentActivity;
import tv.bitx.util.Extensions;

/**
 * SongsFragment display the songs of an artist, a genre or a playlist
 */
public class SongsFragment extends Fragment{
    public final static String TAG = "VLC/SongsFragment";
    /**
     * The TYPE_ values choose the second text line that populateAdapter shows: the album for
     * TYPE_ARTIST, the artist for TYPE_GENRE and TYPE_PLAYLIST.
     */
    public final static int TYPE_ARTIST = 0;
    public final static int TYPE_GENRE = 1;
    public final static int TYPE_PLAYLIST = 2;


    private SongListAdapter songAdapter;
    private AudioServiceController audioController;
    private MediaLibrary mediaLibrary;
    private ArrayList<MediaWrapper> mediaList;
    private String mediaTitle;
    private int mediaType;
    private TextView titleView, songCountView;

    /**
     * Keeps a reference to the caller's list rather than a copy, so later changes the caller makes
     * to it show up the next time populateAdapter runs.
     */
    public void setMediaList(ArrayList<MediaWrapper> mediaList, String mediaTitle, int type) {
        this.mediaList = mediaList;
        mediaType = type;
        this.mediaTitle = mediaTitle;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is created here, before any view exists, so onCreateView can attach it to
        // the list and onViewCreated can fill it.
        songAdapter = new SongListAdapter(getActivity());
        songAdapter.setContextPopupMenuListener(contextMenuListener);
        audioController = AudioServiceController.getInstance();
        mediaLibrary = MediaLibrary.getInstance();

    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // Runs after onCreateView has set the adapter on the ListView, so the entries added here
        // appear straight away.
        populateAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(mediaTitle);



        View v = inflater.inflate(R.layout.fragment_songs, container, false);

        BitmapFactory.Options opts=new BitmapFactory.Options();
        // With inScaled off, the cover drawables are decoded at their stored pixel size instead of
        // being scaled to the screen density.
        opts.inScaled=false;
        Bitmap bmp=BitmapFactory.decodeResource(getResources(), R.drawable.playlist_cover, opts);
        ((ImageView)v.findViewById(R.id.cover)) .setImageBitmap(bmp);

        bmp=BitmapFactory.decodeResource(getResources(), R.drawable.playlist_cover1, opts);
        ((ImageView)v.findViewById(R.id.cover1)) .setImageBitmap(bmp);

        final ListView songList = (ListView) v.findViewById(R.id.songs);
        titleView = (TextView) v.findViewById(com.staticads.R.id.title);
        songCountView = (TextView) v.findViewById(R.id.num_songs);

        // If setMediaList was never called, the count and title views keep their layout defaults;
        // the title is only set when the list has at least one song.
        if(mediaList != null) {
            if(songCountView != null)
                songCountView.setText(CommonDialogs.getSongsNumberText(mediaList.size()));
            if(mediaList.size() > 0 && titleView != null) {
                titleView.setText(mediaTitle);

            }
        }
        songList.setAdapter(songAdapter);
        songList.setOnItemClickListener(itemClickListener);

        // Registering the list sends long presses to onCreateContextMenu, and the pre-Honeycomb
        // popup path depends on this too.
        registerForContextMenu(songList);
        return v;
    }

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ArrayList<MediaWrapper> media = songAdapter.getMedia(position);
            // Each adapter row can hold several media; only the first one is played.
            MediaWrapper mw = media.get(0);

            // A location that matches the torrent extension pattern is opened in TorrentActivity;
            // any other location is loaded into the audio controller, along with whether the media
            // has flag 8.
            if(!media.isEmpty() && Extensions.TORRENT_EXTENSIONS_PATTERN.matcher(mw.getLocation()).matches()) {
                TorrentActivity.openAudioTorrent(mw.getLocation(), getContext());
            }
            else {
                audioController.load(mw.getLocation(), mw.hasFlag(8));
            }
        }
    };

    /*
     * Pop up menu handling
     */
    SongListAdapter.ContextPopupMenuListener contextMenuListener = new SongListAdapter.ContextPopupMenuListener() {

        @Override
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void onPopupMenu(View view, final int position) {
            // PopupMenu needs Honeycomb or later; on older systems a long click is simulated so
            // that the registered context menu opens instead.
            if (!AndroidUtil.isHoneycombOrLater()){
                view.performLongClick();
                return;
            }
            final FragmentActivity context = getActivity();
            // Skips the popup when the fragment is detached or its activity is closing, because
            // the popup needs a live context.
            if (context == null || context.isFinishing())
                return;
            PopupMenu popupMenu = new PopupMenu(context, view);
            popupMenu.getMenuInflater().inflate(R.menu.audio_list_browser, popupMenu.getMenu());

            prepareContextMenu(popupMenu.getMenu(), view, position);

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override public boolean onMenuItemClick(MenuItem item) {
                    // Popup items carry no menu info, so the row position captured when the popup
                    // opened is passed on directly.
                    return handleContextItem(item, position);
                }
            });
            popupMenu.show();
        }
    };

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.audio_list_browser, menu);

        // Falls back to row 0 when the menu info does not come from an adapter view.
        int position = 0;
        if (menuInfo instanceof AdapterView.AdapterContextMenuInfo)
            position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
        prepareContextMenu(menu, v, position);
    }

    /**
     * Only adjusts visibility; every other item of the inflated menu stays as defined.
     */
    private void prepareContextMenu(Menu menu, View view, int position){
        ArrayList<MediaWrapper> media = songAdapter.getMedia(position);
        // The short-circuit avoids get(0) on an empty entry; the transfer item is hidden unless
        // the first media is a torrent or has type 7.
        if(media.size() < 1 || (media.get(0).getType() != 7 && media.get(0).getType() != MediaWrapper.TYPE_TORRENT)) {
            MenuItem item = menu.findItem(R.id.transfer_to_fu);
            item.setEnabled(false);
            item.setVisible(false);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context item selections are sent to every fragment, so only the fragment currently
        // visible to the user handles them.
        if(!this.getUserVisibleHint()) {
            return super.onContextItemSelected(item);
        }

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        if(info == null)
            return super.onContextItemSelected(item);


        if(handleContextItem(item, info.position))
            return true;
        else
            return super.onContextItemSelected(item);
    }


    /**
     * Returns true for every action it handles itself; only the final playback branch takes its
     * result from the superclass.
     */
    private boolean handleContextItem(MenuItem item, int position){
        boolean hasValue = true;


        ContextMenu.ContextMenuInfo info = item.getMenuInfo();

        int id = item.getItemId();
        boolean play = id == R.id.audio_list_browser_play_all;
        boolean append = id == R.id.audio_list_browser_append;

        // When the menu comes from an expandable list, the position is replaced by the group index
        // unpacked from the packed position.
        if (info instanceof ExpandableListView.ExpandableListContextMenuInfo) {
            ExpandableListView.ExpandableListContextMenuInfo vlcinfo = (ExpandableListView.ExpandableListContextMenuInfo)info;
            long packedPosition = vlcinfo.packedPosition;
            position = ExpandableListView.getPackedPositionGroup(packedPosition);
        }
        FragmentActivity activity = getActivity();

        MediaWrapper mw = songAdapter.getItem(position).media.get(0);


        if(id == R.id.transfer_to_fu && activity !=  null && !activity.isFinishing()) {
            // The runnable carries the row's MediaEntry as its parameter, and once the transfer
            // dialog completes, the callback removes that entry's first media.
            CommonDialogs.transferToFU(activity, mw, new VLCRunnable(songAdapter.getItem(position)){
                @Override
                public void run(Object param) {
                    SongsFragment.this.removeMediaItem(((SongListAdapter.MediaEntry)param).media.get(0));
                }
            }).show();

        } else if (id ==  R.id.audio_list_browser_delete){
            // The item counts as consumed even when no dialog can be shown because the activity is
            // gone.
            if (activity == null || activity.isFinishing())
                return true;

            CommonDialogs.deleteMedia(activity, songAdapter.getLocations(position).get(0), new VLCRunnable(songAdapter.getItem(position)) {
                @Override
                public void run(Object param) {
                    SongsFragment.this.removeMediaItem(((SongListAdapter.MediaEntry)param).media.get(0));
                }
            }).show();
        } else if (id == R.id.audio_list_browser_remove){
            // Removes the song from the library, the list and the play queue with no confirmation
            // dialog.
            removeMediaItem(mw);
        } else if (id == R.id.audio_list_browser_add_to_playlist){
            ChoosePlaylistDialogFragment dialog = new ChoosePlaylistDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putString(ChoosePlaylistDialogFragment.MEDIA_LOCATION, songAdapter.getItem(position).media.get(0).getLocation());
            dialog.setArguments(bundle);
            dialog.show(getFragmentManager(), "dialog");
        } else if (id == R.id.audio_list_browser_set_song) {
            AudioUtil.setRingtone(songAdapter.getItem(position).media.get(0), activity);
        } else {
            // The fallback branch covers play-all, append and any other item id. Play-all fills
            // mediaLocations with the full list, and getListWithPosition returns the index of the
            // chosen row. Every other id uses only that row's locations and starts at 0. Append
            // adds the locations to the queue; otherwise load replaces the queue.
            int startPosition = 0;
            ArrayList<String> mediaLocations;
            if (play) {
                mediaLocations = new ArrayList<String>();
                startPosition = songAdapter.getListWithPosition(mediaLocations, position);
            } else
                mediaLocations = songAdapter.getLocations(position);
            if(append)
                audioController.append(mediaLocations);
            else
                audioController.load(mediaLocations, startPosition);

            hasValue = super.onContextItemSelected(item);
        }

        return hasValue;
    }

    /**
     * All three updates are made together so that the library, the displayed list and the playback
     * queue don't go out of step.
     */
    private void removeMediaItem(MediaWrapper mw) {
        mediaLibrary.removeMedia(mw);
        songAdapter.removeMedia(mw);
        audioController.removeLocation(mw.getLocation());
    }

    /**
     * Does nothing until setMediaList has been called. The adapter is cleared first, so a repeated
     * call rebuilds the rows without duplicating them.
     */
    private void populateAdapter() {
        if(mediaList == null)
            return;

        songAdapter.clear();
        for(int i = 0; i < mediaList.size(); i++) {
            MediaWrapper mw = mediaList.get(i);
            // For any mediaType other than the three constants, extraInfo stays as the empty
            // string.
            String extraInfo = "";
            switch (mediaType) {
                case TYPE_ARTIST: extraInfo = mw.getAlbum(); break;
                case TYPE_GENRE:
                case TYPE_PLAYLIST: extraInfo = mw.getArtist(); break;
            }
            songAdapter.add(mw.getTitle(), extraInfo, mw);
        }
    }
}
