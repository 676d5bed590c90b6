/*
 * Shows one album's songs. A caller hands in a list of media with setMediaList. updateSongList
 * sorts that list by album and adds each item to a SongListAdapter under a numbered title. The
 * header shows the song count and the album and artist of the first item. Tapping a row plays its
 * locations through the shared AudioServiceController, or opens a torrent screen when the first
 * location matches the torrent pattern. A long press (context menu) and the per-row popup menu
 * both end in handleContextAction, which transfers, adds to a playlist, removes, deletes, sets a
 * ringtone, or plays or appends. Removal always goes through removeMediaItem.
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
import java.util.Collections;

import org.videolan.libvlc.util.AndroidUtil;
import org.videolan.vlc.audio.AudioServiceController;
import org.videolan.vlc.gui.CommonDialogs;
import org.videolan.vlc.media.MediaLibrary;
import org.videolan.vlc.media.MediaWrapper;
import org.videolan.vlc.util.VLCRunnable;

import tv.bitx.media.R;
import tv.bitx.ui.torrent.TorrentActivity;
import tv.bitx.util.Extensions;

public class AlbumFragment extends Fragment {
    public final static String TAG = "VLC/SongsFragment";
    /**
     * Package-private and set in onCreate; the click listener and the context actions use it to
     * load, append or drop locations.
     */
    AudioServiceController audioController;
    private SongListAdapter songAdapter;
    private MediaLibrary mediaLibrary;
    private TextView songsNumberView;
    private TextView albumView, artistView;
    /**
     * The reference passed to setMediaList is stored without copying, and updateSongList sorts it
     * in place, so the caller's list is reordered too.
     */
    private ArrayList<MediaWrapper> mediaList;

    /**
     * Taken from the first item's album; it is read only in onCreateView, as the action bar title.
     */
    private String albumName;

    /**
     * May run before or after onCreateView. The views are null until inflated, so each is guarded,
     * and onCreateView repeats the same fill; once the adapter exists, its songs are listed again.
     * A null list is stored but changes nothing on screen.
     */
    public void setMediaList(ArrayList<MediaWrapper> mediaList){
        this.mediaList = mediaList;
        if(mediaList!=null) {
            if(songsNumberView!=null) songsNumberView.setText(CommonDialogs.getSongsNumberText(mediaList.size()));
            if(mediaList.size()>0) {
                albumName = mediaList.get(0).getAlbum();
                if(albumView!=null) albumView.setText(mediaList.get(0).getAlbum());
                if(artistView!=null) artistView.setText(mediaList.get(0).getArtist());
            }
        }
        if(songAdapter!=null) updateSongList();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter is built here, before any view exists, so a setMediaList call made after
        // onCreate can already refill it. contextMenuListener is a field initializer, so it is
        // already set by this point.
        songAdapter = new SongListAdapter(getActivity());
        songAdapter.setContextPopupMenuListener(contextMenuListener);
        audioController = AudioServiceController.getInstance();
        mediaLibrary = MediaLibrary.getInstance();

    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // Runs after onCreateView has bound the adapter to the list, so songs delivered before the
        // view existed are shown now.
        updateSongList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(albumName);

        View v = inflater.inflate(R.layout.fragment_album, container, false);

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes the cover at its stored pixel size, with no density scaling.
        options.inScaled = false;
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.playlist_cover, options);
        ((ImageView) v.findViewById(R.id.cover)).setImageBitmap(bitmap);
        songsNumberView = (TextView) v.findViewById(R.id.num_songs);
        albumView = (TextView) v.findViewById(R.id.album);
        artistView = (TextView) v.findViewById(R.id.artist);

        // Covers the case where setMediaList ran before the views existed, when its own view
        // updates were skipped by the null checks.
        if(mediaList!=null) {
            if(songsNumberView!=null) songsNumberView.setText(CommonDialogs.getSongsNumberText(mediaList.size()));
            if(mediaList.size()>0) {
                albumName = mediaList.get(0).getAlbum();
                if(albumView!=null) albumView.setText(mediaList.get(0).getAlbum());
                if(artistView!=null) artistView.setText(mediaList.get(0).getArtist());
            }
        }

        ListView listView = (ListView) v.findViewById(R.id.songs);
        listView.setAdapter(songAdapter);
        listView.setOnItemClickListener(itemClickListener);
        // A long press on a row now leads to onCreateContextMenu and then to
        // onContextItemSelected.
        registerForContextMenu(listView);

        return v;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        getActivity().getMenuInflater().inflate(R.menu.audio_list_browser, menu);
        // Falls back to row 0 when the menu info does not come from an adapter view.
        int position = 0;
        if (menuInfo instanceof AdapterView.AdapterContextMenuInfo)
            position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;

        final ArrayList<MediaWrapper> items = songAdapter.getMedia(position);
        // && binds tighter than ||. The transfer item is hidden for an empty entry, or when the
        // first media's type is neither 7 nor a torrent. The size test comes first, so get(0) is
        // never reached on an empty entry.
        if (items.size() < 1 || items.get(0).getType() != 7 && items.get(0).getType() != MediaWrapper.TYPE_TORRENT) {
            final MenuItem item = menu.findItem(R.id.transfer_to_fu);
            item.setEnabled(false);
            item.setVisible(false);
        }
        // prepareContextMenu has an empty body, so the menu is left exactly as inflated and
        // trimmed above.
        prepareContextMenu(menu, v, position);
    }

    private void prepareContextMenu(Menu menu, View v, int position) {}

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context item selections reach every fragment of the activity, so only the fragment the
        // user currently sees handles them.
        if (!getUserVisibleHint())
            return super.onContextItemSelected(item);
        final AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        // Without adapter info there is no row to act on, so the selection goes to the superclass.
        if (menuInfo != null && handleContextAction(item, menuInfo.position))
            return true;
        return super.onContextItemSelected(item);
    }

    private boolean handleContextAction(MenuItem item, int position) {
        // Stays true for every dedicated action; only the play or append branch takes the
        // superclass result.
        boolean boolret = true;
        ContextMenu.ContextMenuInfo info = item.getMenuInfo();
        int id = item.getItemId();
        boolean playAll = id == R.id.audio_list_browser_play_all;
        boolean append = id == R.id.audio_list_browser_append;
        // When the info comes from an expandable list, the group index unpacked from it replaces
        // the position that was passed in.
        if (ExpandableListView.ExpandableListContextMenuInfo.class.isInstance(info)) {
            long packed = ((ExpandableListView.ExpandableListContextMenuInfo) info).packedPosition;
            position = ExpandableListView.getPackedPositionGroup(packed);
        }

        final FragmentActivity activity = getActivity();
        // The actions below work on the first media of the entry at this position.
        MediaWrapper mw = songAdapter.getItem(position).media.get(0);
        if (id==R.id.transfer_to_fu){
            // The runnable carries the entry; its run casts the argument back to MediaEntry and
            // removes that entry's first media through removeMediaItem.
            if(activity!=null && !activity.isFinishing()) CommonDialogs.transferToFU(activity, mw, new VLCRunnable(songAdapter.getItem(position)) {
                @Override
                public void run(Object o) {
                    MediaWrapper wrapper = ((SongListAdapter.MediaEntry)o).media.get(0);
                    removeMediaItem(wrapper);
                }
            }).show();
        } else if (id == R.id.audio_list_browser_add_to_playlist) {
            ChoosePlaylistDialogFragment chooser = new ChoosePlaylistDialogFragment();
            Bundle b = new Bundle();
            // The chooser receives only the location string, and it dismisses itself when the
            // location is missing.
            b.putString(ChoosePlaylistDialogFragment.MEDIA_LOCATION, songAdapter.getItem(position).media.get(0).getLocation());
            chooser.setArguments(b);
            chooser.show(getFragmentManager(), "dialog");
        } else if (id == R.id.audio_list_browser_remove) {
            // Drops the media from the library, the list and playback; the file itself is
            // untouched, unlike the delete branch below.
            removeMediaItem(mw);
        } else if (id == R.id.audio_list_browser_delete) {
            if(activity!=null && !activity.isFinishing()) CommonDialogs.deleteMedia(activity, songAdapter.getLocations(position).get(0), new VLCRunnable(songAdapter.getItem(position)) {
                @Override
                public void run(Object o) {
                    MediaWrapper wrapper = ((SongListAdapter.MediaEntry)o).media.get(0);
                    removeMediaItem(wrapper);
                }
            }).show();
        } else if (id == R.id.audio_list_browser_set_song) {
            AudioUtil.setRingtone(songAdapter.getItem(position).media.get(0), activity);
        } else{
            // Any other item id lands here: play all, append, or a plain play of this entry's
            // locations.
            ArrayList<String> mediaLocations;
            int positionInPlaylist = 0;

            if (playAll) {
                mediaLocations = new ArrayList<String>();
                // getListWithPosition fills mediaLocations with the whole list and returns the
                // index of this row in it, so playback starts at the chosen song.
                positionInPlaylist = songAdapter.getListWithPosition(mediaLocations, position);
            } else {
                mediaLocations = songAdapter.getLocations(position);
            }

            // The append branch passes no start index; positionInPlaylist matters only for load.
            if (append) {
                audioController.append(mediaLocations);
            } else {
                audioController.load(mediaLocations, positionInPlaylist);
            }

            boolret = super.onContextItemSelected(item);
        }
        return boolret;
    }

    /**
     * The media is removed from three places in turn: the library, the adapter rows, and the
     * playback controller by its location.
     */
    private void removeMediaItem(MediaWrapper mw){
        mediaLibrary.removeMedia(mw);
        songAdapter.removeMedia(mw);
        audioController.removeLocation(mw.getLocation());
    }
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {
            // An empty location list skips the torrent test and is handed to load as it is.
            final ArrayList<String> positionList = songAdapter.getLocations(position);
            // Only the first location is tested; on a match that single location is opened as a
            // torrent and the rest are ignored.
            if(!positionList.isEmpty() && Extensions.TORRENT_EXTENSIONS_PATTERN.matcher(positionList.get(0)).matches()){
                TorrentActivity.openAudioTorrent(positionList.get(0),getContext());
            }else{
                audioController.load(positionList, 0);
            }

        }
    };

    /**
     * Rebuilds every row from mediaList. It returns early, leaving the old rows, when no list has
     * been delivered yet.
     */
    private void updateSongList() {

        if(mediaList ==null) return;
        songAdapter.clear();
        Collections.sort(mediaList, MediaComparators.byAlbum);
        for(int i=0; i<mediaList.size();i++) {
            MediaWrapper m = mediaList.get(i);
            // Two-digit track number in front of the title
            String prefix = "";
            // Numbers follow sorted order, not track tags. For example, i=8 gives "09 Title", i=9
            // gives "10 Title", and i=99 gives "100 Title", so lists longer than 99 get three
            // digits.
            if(i<9) prefix+="0";
            String key =prefix + (i+1)  + " " + m.getTitle();

            // The numbered key is the row's text; the second argument is left null.
            songAdapter.add(key, null, m);
        }
    }

    SongListAdapter.ContextPopupMenuListener contextMenuListener = new SongListAdapter.ContextPopupMenuListener() {
        @Override
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void onPopupMenu(View anchor, final int position) {
            if (!AndroidUtil.isHoneycombOrLater()) /* No PopupMenu before Honeycomb: fall back to the context menu. */
                anchor.performLongClick();
            else {
                final FragmentActivity activity = getActivity();
                // Without a live activity there is nothing to anchor the popup to, so the tap is
                // ignored.
                if (activity == null || activity.isFinishing())
                    return;

                final PopupMenu menu = new PopupMenu(activity, anchor);
                menu.getMenuInflater().inflate(R.menu.audio_list_browser, menu.getMenu());
                // Unlike onCreateContextMenu, nothing here hides the transfer item, so the popup
                // shows the inflated menu unchanged.
                prepareContextMenu(menu.getMenu(), anchor, position);
                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // The row index captured when the popup opened is passed straight to the
                        // same handler that the context menu uses.
                        return handleContextAction(item, position);
                    }
                });

                menu.show();
            }
        }
    };
}
