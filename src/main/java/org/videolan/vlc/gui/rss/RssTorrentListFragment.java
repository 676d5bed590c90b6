/*
 * Shows the torrents of one RSS feed, passed in through fragment arguments, and opens a tapped
 * item in TorrentActivity. loadData starts a JSONMovieDataDownloader and an ImageLoader for this
 * fragment. RssListFragment calls loadData and notifyDataSetChanged again as more of the feed
 * arrives, and onDestroyView recycles item bitmaps and cancels both tasks.
 */
package org.videolan.vlc.gui.rss;

import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import tv.bitx.media.R;
import tv.bitx.rss.RssFeedItem;
import tv.bitx.rss.RssFeedItemListAdapter;
import tv.bitx.ui.torrent.TorrentActivity;

public class RssTorrentListFragment extends Fragment{
    ListView listView;
    private RssFeedItemListAdapter adapter;
    TextView emptyText;
    int touchX;
    int touchY;

    /**
     * Replaced in onCreateView by the list from the arguments; the adapter and getRssList both use
     * that replacement.
     */
    private ArrayList<RssFeedItem> torrents = new ArrayList<RssFeedItem>();
    private ImageLoader imageLoader;
    private JSONMovieDataDownloader dataDownloader;
    /**
     * Keeps the empty text hidden while the feed is still loading; the first notifyDataSetChanged
     * clears it.
     */
    private boolean hideNoTorrents;
    DisplayMetrics metrics = new DisplayMetrics();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // The metrics are filled before loadData passes them to the ImageLoader.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        torrents = bundle.getParcelableArrayList("org.videolan.vlc.gui.rss.RSSFragment.torrenat_list");
        String title = bundle.getString("org.videolan.vlc.gui.rss.RSSFragment.title");
        hideNoTorrents = bundle.getBoolean("hideNoTorrents");

        View v = inflater.inflate(R.layout.rss_feed_torrent_list, container, false);

        emptyText = (TextView)v.findViewById(R.id.textview_notorrents);
        if (title != null) {
            ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(title);
        }
        listView = (ListView)v.findViewById(R.id.rss_feeds_listview);
        adapter = new RssFeedItemListAdapter(this, torrents);
        listView.setAdapter(adapter);

        listView.setOnTouchListener(new AdapterView.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Rect rectangle= new Rect();
                Window window= getActivity().getWindow();
                window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
                int statusBarHeight= rectangle.top;

                touchX = (int) (event.getX());
                touchY = (int) (event.getRawY() - statusBarHeight);
                return false;
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String uri = torrents.get(position).url;
                openTorrent(uri);
            }
        });
        // The empty text stays visible only when there are no torrents and hiding was not
        // requested.
        if(!torrents.isEmpty() || hideNoTorrents){
            emptyText.setVisibility(View.GONE);
        }

        // Both background tasks are created here, which is why onDestroyView can cancel them
        // without null checks.
        loadData();

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Each bitmap is recycled and the field set to null, so nothing is left pointing at a
        // recycled bitmap.
        for(int i = 0;i < torrents.size();i++){
            if(torrents.get(i).img != null)
                torrents.get(i).img.recycle();
            torrents.get(i).img = null;
        }

        imageLoader.cancel(true);
        dataDownloader.cancel(true);
    }

    private void openTorrent(String uri){
        Intent tIntent = new Intent(getActivity(), TorrentActivity.class);
        tIntent.setAction(Intent.ACTION_VIEW);
        tIntent.setData(Uri.parse(uri));
        startActivity(tIntent);
    }

    /**
     * After the adapter refresh, the empty text follows the real list contents and the initial
     * hide request no longer applies.
     */
    public void notifyDataSetChanged(){
        if(adapter != null){
            adapter.notifyDataSetChanged();
        }

        hideNoTorrents = false;
        if(emptyText != null){
            if(!torrents.isEmpty()){
                emptyText.setVisibility(View.GONE);
            } else {
                emptyText.setVisibility(View.VISIBLE);
            }
        }
    }

    public ArrayList<RssFeedItem> getRssList(){
        return torrents;
    }

    /**
     * Earlier tasks are cancelled before new ones start, so at most one downloader and one image
     * loader from this fragment are kept referenced.
     */
    public void loadData() {
        if(imageLoader != null)
            imageLoader.cancel(true);
        if(dataDownloader != null)
            dataDownloader.cancel(true);

        dataDownloader = new JSONMovieDataDownloader(this);
        imageLoader = new ImageLoader(this, metrics);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            dataDownloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            imageLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else {
            dataDownloader.execute();
            imageLoader.execute();
        }
    }
}
