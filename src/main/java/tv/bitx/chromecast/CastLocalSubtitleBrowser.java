/*
 * Activity that shows a grid of files to browse. It opens in the public Movies directory when that
 * exists, and otherwise in the external storage root. Taps are forwarded to the adapter's
 * changeContent, and the column count is derived from the screen width.
 */
package tv.bitx.chromecast;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import java.io.File;

import tv.bitx.media.R;

public class CastLocalSubtitleBrowser extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.grid_view_subtitles);

        GridView gridView = (GridView) findViewById(R.id.subtitles_grid_view);

        // start in the movies directory if it exists
        File samplePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        final String path;
        // The null and exists checks fall back to the storage root when there is no Movies
        // directory.
        if (samplePath != null && samplePath.exists()) {
            path = samplePath.getPath();
        } else {
            path = Environment.getExternalStorageDirectory().getPath();
        }

        SubtitleFileBrowser subtitleFileBrowser = new SubtitleFileBrowser(this, path);
        gridView.setAdapter(subtitleFileBrowser);
        // The listener reads the adapter in its constructor, so setAdapter must run before this
        // line.
        gridView.setOnItemClickListener(new ItemClickListener(gridView));

        int padding = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
        // The margin is taken off both sides before converting to dp.
        int available_width_px = getScreenWidth(this) - 2 * padding;
        int available_width_dp = (int) toDips(this, available_width_px);

        // Integer division gives whole columns of 160 dp. For example, a 1080 px screen at density
        // 3 with 48 px padding leaves 984 px, which is 328 dp, so 2 columns. A width under 160 dp
        // gives 0.
        int numberColumns = available_width_dp / 160;   // column width in dp
        gridView.setNumColumns(numberColumns);
    }

    private static float toDips(Context context, float pixels) {
        return pixels / context.getResources().getDisplayMetrics().density;
    }

    private static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }


    private class ItemClickListener implements AdapterView.OnItemClickListener {

        private GridView gridView;
        private BrowserGridViewAdapter adapter;

        public ItemClickListener(GridView view) {
            gridView = view;
            // The cast assumes the adapter set in onCreate extends BrowserGridViewAdapter.
            adapter = (BrowserGridViewAdapter) view.getAdapter();
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            adapter.changeContent(position, gridView);
        }
    }

}
