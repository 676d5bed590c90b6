/*
 * Supplies list rows for playlists from title and subtitle pairs, inflating the shared audio
 * browser row with its more button hidden. Taps reach the item click listener only when the
 * adapter was built clickable. The listener is read at tap time, so it may be set or replaced
 * after rows exist.
 */
package org.videolan.vlc.gui.audio;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import tv.bitx.media.R;

/**
 * Rows of playlists, each with its name and its songs' count; a tap on a row goes to the item
 * click listener.
 */
public class PlaylistAdapter extends ArrayAdapter<PlaylistAdapter.Item> {

    /** A row: the playlist's name and its count text. */
    public static class Item {
        public final String mTitle;
        public final String mSubtitle;

        Item(String title, String subtitle) {
            mTitle = title;
            mSubtitle = subtitle;
        }
    }

    /**
     * When false, getView sets each row's click listener to null, so rows do not react to taps.
     */
    private final boolean clickable;
    private AdapterView.OnItemClickListener itemClickListener;

    /** {@code clickable}: the rows take taps. */
    public PlaylistAdapter(Context context, boolean clickable) {
        // The resource id is 0 because getView is overridden and inflates its own layout, so
        // ArrayAdapter's own view creation is not used.
        super(context, 0);
        this.clickable = clickable;
    }

    public void add(String title, String subtitle) {
        add(new Item(title, subtitle));
    }

    public void setItemClickListener(AdapterView.OnItemClickListener listener) {
        itemClickListener = listener;
    }

    @Override
    public View getView(final int position, View view, final ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.audio_browser_item, parent, false);
            // Hidden only at inflation; a recycled view keeps it hidden, since this adapter never
            // shows it again.
            view.findViewById(R.id.item_more).setVisibility(View.GONE);
        }
        Item item = getItem(position);
        ((TextView) view.findViewById(R.id.title)).setText(item.mTitle);
        ((TextView) view.findViewById(R.id.subtitle)).setText(item.mSubtitle);
        // Set on every bind, not only at inflation, because a recycled view would otherwise keep
        // the listener and position of the row it showed before.
        view.setOnClickListener(!clickable ? null : new View.OnClickListener() {
            @Override
            public void onClick(View row) {
                if (itemClickListener != null) {
                    // The position is passed as both position and id, so a listener reading the id
                    // gets the row index; the cast needs the parent to be an AdapterView such as a
                    // ListView.
                    itemClickListener.onItemClick((AdapterView<?>) parent, row, position, position);
                }
            }
        });
        return view;
    }
}
