package tv.bitx.rss;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class RssFeed {
    public String title = null;
    public String url = null;
    public int size = 0;
    public ArrayList<RssFeedItem> torrents = new ArrayList<RssFeedItem>();
    Bitmap bmp;

    public RssFeed(String url) {
        this.url = url;
    }

    public RssFeed(String title, String url) {
        this.title = title;
        this.url = url;
    }

    public RssFeed(String title,ArrayList<RssFeedItem> torrents) {
        this.torrents = torrents;
        // size is a snapshot of the list length. Editing torrents directly leaves it stale;
        // setListData updates both together.
        this.size = this.torrents.size();
        this.title  = title;
    }

    public void setListData(String title,ArrayList<RssFeedItem> items){
        // Copies into the existing list instead of replacing it, so holders of torrents see the
        // new items. Passing torrents itself as items leaves it empty, because clear runs first.
        this.torrents.clear();
        for (int i = 0 ; i < items.size() ; i++) {
            this.torrents.add(items.get(i));
        }
        this.title = title;
        this.size = this.torrents.size();
    }

    public Bitmap getBmp() {
        return bmp;
    }

    public void setBmp(Bitmap bmp) {
        this.bmp = bmp;
    }
}
