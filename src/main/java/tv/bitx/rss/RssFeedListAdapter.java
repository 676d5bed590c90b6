/*
 * Lists the saved feeds, one row each with image, title and number of entries. Tapping a row's
 * menu icon calls the owning RssListFragment with that row's position. resizeBmp is a separate
 * helper that stretches a bitmap to an exact width and height.
 */
package tv.bitx.rss;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.videolan.vlc.gui.rss.RssListFragment;

import tv.bitx.media.R;

public class RssFeedListAdapter extends BaseAdapter {

    private Activity activity;
    private LayoutInflater  inflater;
    private RssListFragment fragment;
    public List<RssFeed> rssItems;

    public RssFeedListAdapter(RssListFragment fragment, List<RssFeed> rssFeeds) {
        this.fragment = fragment;
        this.activity = fragment.getActivity();
        this.rssItems = rssFeeds;
    }

    @Override
    public int getCount() {
        return rssItems.size();
    }

    @Override
    public RssFeed getItem(int location) {
        return rssItems.get(location);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        if (inflater == null)
            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null)
            convertView = inflater.inflate(R.layout.rss_list_item, null);

        ImageView menuImage = (ImageView) convertView.findViewById(R.id.row_click_imageView);
        // A new listener is set on every call so a recycled row reports its current position, not
        // the one it was first built for; position is final so the listener can capture it.
        menuImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.onClickShowMenu(position, v);
            }
        });
        ImageView img = (ImageView) convertView.findViewById(R.id.rss_image);
        if (rssItems.get(position).getBmp() != null) {
            img.setImageBitmap(rssItems.get(position).getBmp());
        } else {
            // The launcher icon is set when a feed has no bitmap, so a recycled row never shows
            // another feed's image.
            img.setImageResource(R.drawable.ic_launcher);
        }

        TextView url = (TextView) convertView.findViewById(R.id.rss_name);
        url.setText(rssItems.get(position).title);


        TextView num = (TextView) convertView.findViewById(R.id.num_txt);
        // The count is turned into a String because TextView.setText with an int looks it up as a
        // resource id. It shows RssFeed.size, which is only updated when the feed's list is set
        // through its constructor or setListData.
        num.setText(rssItems.get(position).size + "");


        return convertView;
    }

    /**
     * Scales each axis on its own, so the aspect ratio changes unless the source has the target's
     * proportions. For a 200x100 source into 100x100: scaleX is 0.5, scaleY is 1.0, the pivot is
     * (50,50), and the bitmap is drawn from x=-50, which the scale around x=50 maps to x=0, so x
     * runs -50..150 before and 0..100 after.
     */
    public Bitmap resizeBmp(Bitmap bitmap, int desiredWidth, int desiredHeight) {
        Bitmap bmOverlay = Bitmap.createBitmap(desiredWidth, desiredHeight, Bitmap.Config.ARGB_8888);
        float scaleX = desiredWidth/(float)bitmap.getWidth();
        float scaleY = desiredHeight/(float)bitmap.getHeight();
        float pivotX = desiredWidth/2.0F;
        float pivotY = desiredHeight/2.0F;
        Matrix scaleMatrix = new Matrix();
        scaleMatrix.setScale(scaleX, scaleY, pivotX, pivotY);
        Canvas canvas = new Canvas(bmOverlay);
        canvas.setMatrix(scaleMatrix);
        // FILTER_BITMAP_FLAG smooths the pixels while scaling instead of picking the nearest
        // pixel.
        canvas.drawBitmap(bitmap, pivotX - bitmap.getWidth()/2, pivotY-bitmap.getHeight()/2, new Paint(Paint.FILTER_BITMAP_FLAG));
        return bmOverlay;
    }
}
