package tv.bitx.rss;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class RssFeed {
    public String title = null;
    public String url = null;
    public int size = 0;
    public ArrayList<RssFeedItem> mTorents = new ArrayList<RssFeedItem>();
    Bitmap bmp;

    public RssFeed(String url) {
        this.url = url;
    }

    public RssFeed(String title, String url) {
        this.title = title;
        this.url = url;
    }

    public RssFeed(String title,ArrayList<RssFeedItem> mTorents) {
        this.mTorents = mTorents;
        // size is a snapshot of the list length. Editing mTorents directly leaves it stale;
        // setListData updates both together.
        this.size = this.mTorents.size();
        this.title  = title;
    }

    public void setListData(String title,ArrayList<RssFeedItem> tor){
        // Copies into the existing list instead of replacing it, so holders of mTorents see the
        // new items. Passing mTorents itself as tor leaves it empty, because clear runs first.
        this.mTorents.clear();
        for (int i = 0 ; i < tor.size() ; i++) {
            this.mTorents.add(tor.get(i));
        }
        this.title = title;
        this.size = this.mTorents.size();
    }

    public Bitmap getBmp() {
        return bmp;
    }

    public void setBmp(Bitmap bmp) {
        this.bmp = bmp;
    }
}
