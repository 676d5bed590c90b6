package org.videolan.vlc.gui.audio;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import org.videolan.vlc.media.MediaWrapper;

import java.util.ArrayList;

import tv.bitx.media.R;

/**
 * Rows of songs: a title, a second line and a button that opens the row's menu. A row may stand
 * for several media.
 */
public class SongListAdapter extends ArrayAdapter<SongListAdapter.MediaEntry> {

    /** Opens the popup menu of a row. */
    public interface ContextPopupMenuListener {
        void onPopupMenu(View anchor, int position);
    }

    /** One row: its texts and its media. */
    public static class MediaEntry {
        public final String title;
        public final String subtitle;
        public final ArrayList<MediaWrapper> media = new ArrayList<>();

        MediaEntry(String title, String subtitle) {
            this.title = title;
            this.subtitle = subtitle;
        }
    }

    private ContextPopupMenuListener contextPopupMenuListener;

    public SongListAdapter(Context context) {
        super(context, 0);
    }

    public void setContextPopupMenuListener(ContextPopupMenuListener listener) {
        contextPopupMenuListener = listener;
    }

    /** Adds the media to the row of that title, which is made when it is new. */
    public void add(String title, String subtitle, MediaWrapper media) {
        for (int i = 0; i < getCount(); i++) {
            if (getItem(i).title.equals(title)) {
                getItem(i).media.add(media);
                return;
            }
        }
        MediaEntry entry = new MediaEntry(title, subtitle);
        entry.media.add(media);
        add(entry);
    }

    public ArrayList<MediaWrapper> getMedia(int position) {
        return getItem(position).media;
    }

    public ArrayList<String> getLocations(int position) {
        ArrayList<String> locations = new ArrayList<>();
        for (MediaWrapper media : getItem(position).media) {
            locations.add(media.getLocation());
        }
        return locations;
    }

    /**
     * Fills {@code locations} with the media of all rows and returns the index of the first
     * media of the row at {@code position}.
     */
    public int getListWithPosition(ArrayList<String> locations, int position) {
        int start = 0;
        for (int i = 0; i < getCount(); i++) {
            if (i == position) {
                start = locations.size();
            }
            locations.addAll(getLocations(i));
        }
        return start;
    }

    /** Drops the media from its row, and the row when nothing is left in it. */
    public void removeMedia(MediaWrapper media) {
        for (int i = 0; i < getCount(); i++) {
            MediaEntry entry = getItem(i);
            if (entry.media.remove(media)) {
                if (entry.media.isEmpty()) {
                    remove(entry);
                } else {
                    notifyDataSetChanged();
                }
                return;
            }
        }
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.audio_browser_item, parent, false);
        }
        MediaEntry entry = getItem(position);
        ((TextView) view.findViewById(R.id.title)).setText(entry.title);
        TextView subtitle = (TextView) view.findViewById(R.id.subtitle);
        subtitle.setText(entry.subtitle);
        subtitle.setVisibility(entry.subtitle == null || entry.subtitle.isEmpty() ? View.GONE : View.VISIBLE);
        view.findViewById(R.id.item_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View anchor) {
                if (contextPopupMenuListener != null) {
                    contextPopupMenuListener.onPopupMenu(anchor, position);
                }
            }
        });
        return view;
    }
}
