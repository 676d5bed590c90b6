/*
 * Fills in each RSS feed item's length on a background thread, using the Runtime field of a JSON
 * response fetched with the item's imdb id. After each fetched item it asks the owning fragment to
 * refresh. The items are the fragment's own list objects, so results show up through
 * notifyDataSetChanged.
 */
package org.videolan.vlc.gui.rss;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONObject;

import tv.bitx.model.Globals;
import tv.bitx.rss.RssFeedItem;
import tv.bitx.util.Utils;

public class JSONMovieDataDownloader extends AsyncTask<Void,Void,Void>{

    RssTorrentListFragment fragment;
    ArrayList<RssFeedItem> feedItems;

    public JSONMovieDataDownloader(RssTorrentListFragment f){
        this.fragment = f;
        feedItems = f.getRssList();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        for(int i=0;i<feedItems.size();i++){
            if(feedItems.get(i).imdb != null){
                // length is overwritten even when the fetch fails, in which case it becomes null.
                feedItems.get(i).length = fetchRuntime(feedItems.get(i).imdb);

                publishProgress();
            }

        }
        return null;
    }

    String fetchRuntime(String imdb){
        URL u;
        String result = null;
        try{
            // The stored id has no "tt" prefix, so it is added here before the id is sent as the i
            // query parameter.
            u = new URL(Globals.OMDB_URL_BASE + "?i=tt"+imdb);
            HttpURLConnection con = (HttpURLConnection) u.openConnection();
            InputStream stream = new BufferedInputStream(con.getInputStream());
            String response = "";
            byte[] buffer = new byte[1024];
            int size;
            while((size=stream.read(buffer))!=-1){
                response+=new String(buffer,0,size);
            }
            stream.close();
            con.disconnect();
            result = new JSONObject(response).getString("Runtime");
            if(result!=null){
                // A Runtime of "120 min" becomes 120, which is 120*1000*60 = 7,200,000 ms, and
                // that is then formatted. Any value that is not a number after " min" is removed
                // throws, and the exception is caught below.
                int length = Integer.parseInt(result.replace(" min",""));
                result = Utils.formatMillis(length*1000*60);
            }
        }
        catch(Exception e){
            // Network, JSON and number errors all give a null runtime.
            result = null;
        }


        return result;
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);

        if(fragment!=null){
            fragment.notifyDataSetChanged();
        }
    }
}
