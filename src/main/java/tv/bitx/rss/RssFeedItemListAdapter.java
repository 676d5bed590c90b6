/*
 * Shows feed entries as list rows, filling each recycled or new row with the entry's image,
 * duration and title and tinting its two icons. The adapter keeps the list it is given rather than
 * a copy, so changes made through rssItems or by the caller show after the owner calls
 * notifyDataSetChanged.
 */
package tv.bitx.rss;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.videolan.vlc.VLCApplication;

import tv.bitx.media.R;

public class RssFeedItemListAdapter extends BaseAdapter {

    private Activity activity;
    private LayoutInflater  inflater;
    private Fragment fragment;
    public List<RssFeedItem> rssItems;

    public RssFeedItemListAdapter(Fragment fragment, List<RssFeedItem> rssFeedItems) {
        this.fragment = fragment;
        // The activity is taken once here and used later only to get the layout inflater.
        this.activity = fragment.getActivity();
        this.rssItems = rssFeedItems;
    }

    @Override
    public int getCount() {
        return rssItems.size();
    }

    @Override
    public Object getItem(int location) {
        return rssItems.get(location);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it does not follow an entry if the list is reordered.
        return position;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The inflater is created on the first getView call and reused for every later row.
        if (inflater == null)
            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A recycled row still holds the previous entry's image and text, which is why every
        // branch below sets each view again.
        if (convertView == null)
            convertView = inflater.inflate(R.layout.rss_feed_torrent_list_item, null);

        // One color tints both icons; SRC_IN keeps each icon's shape and replaces its pixels with
        // that color.
        int color = VLCApplication.getAppResources().getColor(R.color.primary_color_light);
        ImageView res_img = (ImageView) convertView.findViewById(R.id.resolution_img);
        res_img.setColorFilter(color, PorterDuff.Mode.SRC_IN);

        ImageView dur_img = (ImageView) convertView.findViewById(R.id.duration_img);
        dur_img.setColorFilter(color, PorterDuff.Mode.SRC_IN);

        ImageView img = (ImageView) convertView.findViewById(R.id.rss_image);
        if (rssItems.get(position).img != null) {
            img.setImageBitmap(rssItems.get(position).img);
        } else {
            // Without this fallback a recycled row would keep the image of the entry it showed
            // before.
            img.setImageResource(R.drawable.ic_launcher);
            rssItems.get(position).img = null;
        }


        TextView textView = (TextView) convertView.findViewById(R.id.duration);
        if (rssItems.get(position).length != null) {
            textView.setText(rssItems.get(position).length);
        } else {
            // A single space rather than leaving the text alone clears the duration left by a
            // recycled row.
            textView.setText(" ");
        }

        TextView rssName = (TextView) convertView.findViewById(R.id.rss_name);
        rssName.setText(rssItems.get(position).title);


        return convertView;
    }
}
