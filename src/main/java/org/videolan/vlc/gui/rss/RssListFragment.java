/*
 * Shows the user's saved RSS feeds as a list, lets them add a feed by URL or delete one, and opens
 * a feed's torrent list in a secondary fragment. Feeds are persisted to the "rss_feed_list"
 * SharedPreferences by saveArray and restored by loadArray in onCreate, which then starts a
 * background RssLoader. Loading progress comes back through setLastLoaded and setLastLoadedImg;
 * these compare the reported index against selectedPosition and refresh the open
 * RssTorrentListFragment. Progress dialogs are always dismissed through the handler, using message
 * 0 for the torrent list and message 1 for an added feed.
 */
package org.videolan.vlc.gui.rss;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.videolan.vlc.VLCApplication;
import org.videolan.vlc.gui.MainActivity;

import tv.bitx.media.R;
import tv.bitx.rss.RssFeed;
import tv.bitx.rss.RssFeedListAdapter;

public class RssListFragment extends Fragment {
    ListView listView;
    TextView emptyView;
    private Typeface typeface;
    RssFeedListAdapter adapter;
    ProgressDialog torrentProgressDialog;
    ProgressDialog feedProgressDialog;
    RssLoader loadTask;
    /**
     * Shared with the adapter and the loaders, so it must stay the same list object once onCreate
     * has built the adapter; loadArray only replaces it before that point.
     */
    ArrayList<RssFeed> feeds = new ArrayList<RssFeed>();
    /**
     * Screen coordinates, measured from below the status bar, where showMenu places its popup; set
     * by the list's touch listener or by onClickShowMenu.
     */
    int touchX;
    int touchY;
    /**
     * Starts at -1 and is advanced by setLastLoaded; a clicked position at or above it counts as
     * not yet loaded and gets a progress dialog.
     */
    int lastLoaded;
    RssTorrentListFragment torrentFragment = null;
    /**
     * Index of the feed whose torrent list is open; setLastLoaded matches selectedPosition + 1
     * against the reported index to decide when that list is ready.
     */
    int selectedPosition = -1;
    FloatingActionButton fab;
    /**
     * Holds a URL handed over by setRssToLoad until onStart can add it, since addFeed needs an
     * attached activity to show its dialog.
     */
    private String pendingRssUrl;
    boolean pendingLoad;
    /**
     * True from addFeed until the next setLastLoaded call, which then dismisses the feed progress
     * dialog.
     */
    boolean addingFeed;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the adapter is created, because loadArray may replace the feeds list and
        // the adapter keeps whichever list it receives.
        loadArray(getActivity());
        adapter = new RssFeedListAdapter(this, feeds);
        lastLoaded = -1;
        typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Regular.ttf");
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            // An empty URL with the true flag is the startup load; addFeed instead passes the new
            // URL with false.
            loadTask = new RssLoader(this, "", true);
            // Uses the thread pool so this loader can run alongside the ones that addFeed starts.
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        } else {
            loadTask = new RssLoader(this, "", true);
            loadTask.execute(new String[0]);
        }
    }

    // Message 0 dismisses the torrent list progress dialog, message 1 the feed progress dialog
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: {
                    if (torrentProgressDialog != null)
                        torrentProgressDialog.dismiss();
                    break;
                }
                case 1: {
                    if (feedProgressDialog != null)
                        feedProgressDialog.dismiss();
                    break;
                }
            }
            super.handleMessage(msg);
        }
    };

    /**
     * The list and the empty-state text are switched here, and again by saveArray and
     * deleteRssFeed, so that exactly one of them is visible depending on whether feeds is empty.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(R.string.rss_feeds);

        View v = inflater.inflate(R.layout.rss_list, container, false);

        fab = (FloatingActionButton)v.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAddDialog();
            }
        });

        listView = (ListView)v.findViewById(R.id.rss_feeds_listview);
        listView.setAdapter(adapter);

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                showMenu(position, view, R.array.rss_menu_array);
                return true;
            }
        });

        // Only records where the finger is so a later long-press menu can appear there; returning
        // false lets the list still handle the click and the long click.
        listView.setOnTouchListener(new AdapterView.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                Rect rectangle= new Rect();
                Window window= getActivity().getWindow();
                window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
                int statusBarHeight= rectangle.top;

                touchX = (int) (event.getX());
                // Raw Y is taken relative to the screen, and the status bar height is subtracted
                // because the menu dialog is positioned inside the window. For example, a raw Y of
                // 500 with a 48 px status bar gives 452.
                touchY = (int) (event.getRawY() - statusBarHeight);
                return false;
            }
        });

        // Packs the feed's torrents and title into the arguments under keys that
        // RssTorrentListFragment reads back unchanged.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedPosition = position;
                MainActivity mainActivity = (MainActivity)getActivity();

                Bundle bundle = new Bundle();
                bundle.putParcelableArrayList("org.videolan.vlc.gui.rss.RSSFragment.torrenat_list", feeds.get(position).torrents);
                bundle.putString("org.videolan.vlc.gui.rss.RSSFragment.title", feeds.get(position).title);
                // If lastLoaded is 2 and position 3 is tapped, the feed is not loaded yet, so a
                // dialog is shown and the fragment is told to hide its empty text;
                // setLastLoaded(4) later matches 3 + 1 and dismisses the dialog.
                if (position >= lastLoaded) {
                    pendingLoad = true;
                    if (mainActivity != null && !mainActivity.isFinishing()) {
                        torrentProgressDialog = new ProgressDialog(mainActivity);
                        torrentProgressDialog.setMessage("Loading....");
                        torrentProgressDialog.show();
                        bundle.putBoolean("hideNoTorrents", true);
                    }
                }
                // The returned fragment is kept so that later load reports can refresh its data.
                torrentFragment = (RssTorrentListFragment)mainActivity.showSecondaryFragment("torrentList", bundle);
            }
        });

        emptyView = (TextView) v.findViewById(R.id.textview_nofeeds);
        if (feeds.isEmpty()) {
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The URL is cleared after use so that a restart does not add it a second time.
        if (pendingRssUrl != null) {
            addFeed(pendingRssUrl);
            pendingRssUrl = null;
        }
    }

    public void setRssToLoad(String url) {
        pendingRssUrl = url;
    }

    /**
     * Two-choice popup opened by the floating button: one choice opens a web search, the other
     * opens the URL entry dialog.
     */
    private void showAddDialog() {
        FragmentActivity activity = getActivity();
        if (activity == null || activity.isFinishing())
            return;

        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LayoutInflater inflater = LayoutInflater.from(activity);
        ViewGroup layout = (ViewGroup) inflater.inflate(
                R.layout.add_rss_dialog, null);

        TextView title = (TextView) layout.findViewById(com.staticads.R.id.title);
        title.setTypeface(typeface);

        TextView searchOnline = (TextView) layout.findViewById(R.id.search_online);
        searchOnline.setTypeface(typeface);
        searchOnline.getCompoundDrawables()[0].setColorFilter(
                VLCApplication.getAppResources().getColor(R.color.primary_color_light),
                PorterDuff.Mode.SRC_IN);
        searchOnline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent searchBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.google.com"));
                // The browser is started only when some activity can handle the view intent; the
                // popup is dismissed either way.
                if(getActivity().getPackageManager().resolveActivity(searchBrowser, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                    startActivity(searchBrowser);
                }
                dialog.dismiss();
            }
        });

        TextView pasteUrl = (TextView) layout.findViewById(R.id.paste_url);
        pasteUrl.getCompoundDrawables()[0].setColorFilter(
                VLCApplication.getAppResources().getColor(R.color.primary_color_light),
                PorterDuff.Mode.SRC_IN);
        pasteUrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAddFeedDialog();
                dialog.dismiss();
            }
        });
        pasteUrl.setTypeface(typeface);

        dialog.setContentView(layout);
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        // Top-left gravity makes x and y absolute window offsets, so the popup is anchored at the
        // button's position.
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.x = (int)fab.getX();
        params.y = (int)fab.getY();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        dialog.show();
    }

    void showAddFeedDialog() {
        FragmentActivity activity = getActivity();
        if (activity == null || activity.isFinishing())
            return;

        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup layout = (ViewGroup) inflater.inflate(
                R.layout.add_rss_feed_dialog, null);
        dialog.setContentView(layout);
        dialog.show();

        Button cancel = (Button) dialog.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button continueButton = (Button) dialog.findViewById(R.id.continueButton);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText editText = (EditText) dialog.findViewById(com.staticads.R.id.url);
                String url = editText.getText().toString();
                // The check uses contains, not a prefix test, so the http resource text is
                // prepended only when neither the http text nor the https text appears anywhere in
                // the input.
                if (!url.contains(getResources().getString(R.string.http)) && !url.contains(getResources().getString(R.string.https))) {
                    url = getResources().getString(R.string.http) + url;
                }
                dialog.dismiss();
                addFeed(url);
            }
        });
    }

    /**
     * Rejects a URL that is character-for-character equal to one already listed and shows an alert
     * instead; otherwise it shows a progress dialog and starts a loader for that URL alone.
     */
    private void addFeed(String url) {
        boolean exists = false;
        for(int i = 0;i < feeds.size();i++){
            if(feeds.get(i).url.equals(url)){
                exists = true;
            }
        }
        if(!exists){
            // Set before the loader starts, so the setLastLoaded call that follows dismisses the
            // dialog opened here.
            addingFeed = true;
            FragmentActivity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                feedProgressDialog = new ProgressDialog(activity);
                feedProgressDialog.setMessage("Loading....");
                feedProgressDialog.show();
            }
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                new RssLoader(this, url, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
            } else
                new RssLoader(this, url, false).execute(new String[0]);
        } else {
            showAlert(getString(R.string.already_added_to_list));
        }
    }

    /**
     * Writes the count and then a title and URL under indexed keys 0..size-1. Keys left over from
     * a longer earlier list stay stored, but loadArray ignores them because it reads only up to
     * rss_feed_size. Returns false when the fragment is detached, and otherwise the result of the
     * commit.
     */
    public boolean saveArray(){
        Context context = getActivity();
        if (context == null)
            return false;
        SharedPreferences preferences = context.getSharedPreferences("rss_feed_list", 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("rss_feed_size", feeds.size());
        for(int i = 0;i < feeds.size();i++){
            // Each indexed key is removed before it is written again in the same editor.
            editor.remove("rss_item_title_" + i);
            editor.remove("rss_item_url_" + i);
            editor.putString("rss_item_title_" + i, feeds.get(i).title);
            editor.putString("rss_item_url_" + i, feeds.get(i).url);
        }

        if (feeds.isEmpty()) {
            if (listView != null)
                listView.setVisibility(View.GONE);
            if (emptyView != null)
                emptyView.setVisibility(View.VISIBLE);
        } else {
            if (listView != null)
                listView.setVisibility(View.VISIBLE);
            if (emptyView != null)
                emptyView.setVisibility(View.GONE);
        }

        return editor.commit();
    }

    /**
     * With a stored size of 0 or none at all, the existing list is kept. Otherwise a new list is
     * built in index order, and a missing key yields a null title or URL.
     */
    public void loadArray(Context context){
        SharedPreferences preferences = context.getSharedPreferences("rss_feed_list", 0);
        int size = preferences.getInt("rss_feed_size", 0);
        if(size != 0){
            feeds = new ArrayList<RssFeed>();
            for(int i = 0;i < size;i++){
                String title = preferences.getString("rss_item_title_"+i, null);
                String url = preferences.getString("rss_item_url_"+i, null);
                feeds.add(new RssFeed(title, url));
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (loadTask != null) {
            // The loader is both told to stop and cancelled, so a load in progress does not report
            // back to a destroyed fragment.
            loadTask.stopLoading(true);
            loadTask.cancel(true);
        }
    }

    /**
     * Variant for a button tap: the menu anchor comes from the view's on-screen position instead
     * of the last touch.
     */
    public void onClickShowMenu(final int i, View v){
        int[] location = new int[2];
        v.getLocationOnScreen(location);

        Rect rectangle= new Rect();
        Window window= getActivity().getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        int statusBarHeight= rectangle.top;

        touchX = location[0];
        touchY = location[1] - statusBarHeight;
        showMenu(i, v, R.array.rss_menu_array);
    }

    /**
     * Popup list at touchX and touchY filled from menuResId. Tapping any entry deletes feed i,
     * because the chosen position is not consulted, and touching outside the list dismisses the
     * popup.
     */
    public void showMenu(final int i,final View v, int menuResId){
        FragmentActivity activity = getActivity();
        if (activity == null || activity.isFinishing())
            return;

        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.rss_menu, null);
        dialog.setContentView(layout);
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.gravity = Gravity.TOP | Gravity.LEFT;

        final int[] location = new int[2];
        v.getLocationOnScreen(location);
        params.x = touchX;
        params.y = touchY;

        ListView listView = (ListView)layout.findViewById(R.id.list);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(activity, menuResId, android.R.layout.simple_list_item_1);
        listView.setAdapter(adapter);

        layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dialog.dismiss();
                return true;
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                deleteRssFeed(i);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Removes by index, so i must be a valid position in feeds. It notifies the adapter and then
     * persists through saveArray, which also toggles the empty view.
     */
    public void deleteRssFeed(int i){
        feeds.remove(i);
        if(adapter != null)
            adapter.notifyDataSetChanged();
        saveArray();
        if(feeds.isEmpty()){
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }

    }

    public void showAlert(String alertMsg) {
        FragmentActivity activity = getActivity();
        if (activity == null || activity.isFinishing())
            return;

        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.rss_alert, null);
        TextView alertTextView = (TextView) layout.findViewById(R.id.alert_msg);
        if (alertMsg != null) {
            alertTextView.setText(alertMsg);
            alertTextView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        }

        dialog.setContentView(layout);
        dialog.show();

        Button okButton = (Button) dialog.findViewById(R.id.ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        okButton.requestFocus();
    }

    /**
     * When the loaded index equals selectedPosition + 1, the open torrent list is refreshed and
     * its dialog dismissed. A pending add-feed dialog is dismissed on any call.
     */
    public void setLastLoaded(int i) {
        this.lastLoaded = i;
        if (torrentFragment != null && i == selectedPosition + 1) {
            handler.sendEmptyMessage(0);
            torrentFragment.loadData();
            torrentFragment.notifyDataSetChanged();
        }
        if (addingFeed && feedProgressDialog != null) {
            handler.sendEmptyMessage(1);
            addingFeed = false;
        }
    }

    /**
     * Same refresh as setLastLoaded, but lastLoaded and the add-feed state are left unchanged.
     */
    public void setLastLoadedImg(int i) {
        if (torrentFragment != null && i == selectedPosition + 1) {
            handler.sendEmptyMessage(0);
            torrentFragment.loadData();
            torrentFragment.notifyDataSetChanged();
        }
    }

    /**
     * Sends both dismiss messages; the handler ignores a dialog that was never created.
     */
    public void hideProgressDialogs() {
        handler.sendEmptyMessage(0);
        handler.sendEmptyMessage(1);
    }
}
