/*
 * Loads RSS feeds in the background with the ROME parser, turns their entries into RssFeed and
 * RssFeedItem lists held in fragment.feeds, then starts a separate thread that looks up movie
 * metadata and thumbnails for those items. In refresh mode doInBackground re-parses every feed
 * already in the fragment; otherwise it parses one URL, retrying once with the other scheme, and
 * appends the result. Progress updates redraw the fragment's adapter on the UI thread. For a
 * single feed the metadata thread starts inside doInBackground as soon as the feed is added; for a
 * refresh it starts from onPostExecute after all feeds are rebuilt. The metadata thread blocks on
 * each lookup until the callback delivers a result, and stopLoading or cancellation ends it at the
 * next item check.
 */
package org.videolan.vlc.gui.rss;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.google.code.rome.android.repackaged.com.sun.syndication.feed.synd.SyndCategory;
import com.google.code.rome.android.repackaged.com.sun.syndication.feed.synd.SyndEnclosureImpl;
import com.google.code.rome.android.repackaged.com.sun.syndication.feed.synd.SyndEntry;
import com.google.code.rome.android.repackaged.com.sun.syndication.feed.synd.SyndFeed;
import com.google.code.rome.android.repackaged.com.sun.syndication.feed.synd.SyndImage;
import com.google.code.rome.android.repackaged.com.sun.syndication.io.SyndFeedInput;
import com.google.code.rome.android.repackaged.com.sun.syndication.io.XmlReader;
import com.uwetrottmann.trakt5.enums.Type;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.videolan.vlc.VLCApplication;

import tv.bitx.helpers.MetaDownloader;
import tv.bitx.media.R;
import tv.bitx.media.TorrentManager;
import tv.bitx.providers.MovieMetaProvider;
import tv.bitx.rss.RssFeed;
import tv.bitx.rss.RssFeedItem;
import tv.bitx.util.BitXLog;
import tv.bitx.util.Utils;

/**
 * The execute arguments are not read, because the URL comes from the constructor; progress values
 * are feed positions and the result reports whether parsing succeeded.
 */
class RssLoader extends AsyncTask<String, Integer, Boolean> {

    private String feedUrl;
    /**
     * Written by stopLoading and both onCancelled overloads, and read by the metadata thread
     * through isStopped before each item.
     */
    private boolean stopped = false;
    private RssListFragment fragment;
    private DisplayMetrics displayMetrics;
    /**
     * Picks the mode for both doInBackground and MetadataThread.run, so one loader handles either
     * a refresh of all feeds or a single feed, never both.
     */
    private final boolean isRefresh;
    /**
     * With the value 1, the check in processItems always allows one cleaned-title lookup for each
     * item whose first lookup returned no metadata.
     */
    private static int maxRetries=1;

    /**
     * Holds only the most recently started thread, so stopLoading interrupts that one.
     */
    private MetadataThread metadataThread;

    public boolean isStopped() {
        return stopped;
    }

    /**
     * ensureStorage runs here and may show a dialog, so the loader is built on the UI thread.
     */
    public RssLoader(RssListFragment fragment, String feedUrl, boolean isRefresh) {
        this.fragment = fragment;
        this.feedUrl = feedUrl;
        this.isRefresh = isRefresh;
        ensureStorage();
    }

    /**
     * The interrupt wakes a wait in processItems, which then returns false so no more progress is
     * posted; the flag stops the item loop even when no wait is in progress.
     */
    public void stopLoading(boolean stopped) {
        this.stopped = stopped;
        if(metadataThread!=null)
        metadataThread.interrupt();
    }

    /**
     * When external storage is not a directory, the user gets a dialog; otherwise the thumbnail
     * folder is created so later PNG writes have a parent directory.
     */
    private void ensureStorage()
    {
        if (!Environment.getExternalStorageDirectory().isDirectory())
        {
            Context context=fragment.getContext();
            // No dialog is shown for an activity that is already finishing.
            if (context instanceof Activity && ((Activity)context).isFinishing())
                return;
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.no_sdcard_title);
            builder.setMessage(R.string.no_sdcard_message);
            builder.create().show();
        }
        else
        {
            // The folder the thumbnails are saved to.
            File thumbnailDir=new File(VLCApplication.getInstance().getSettingsProvider().getThumbnailStorageDirectory());
            if (!thumbnailDir.isDirectory())
            {
                thumbnailDir.mkdirs();
            }
        }
    }

    /**
     * Also serves as its own metadata callback: onResult and the waiting loops hand over
     * resultReady and metaResult under this thread object's monitor.
     */
    private class MetadataThread extends Thread implements MovieMetaProvider.Callback
    {
        private ArrayList<RssFeed> feeds;
        private ArrayList<RssFeedItem> items;
        /**
         * Reset before each lookup so a result left over from the previous item does not end the
         * next wait.
         */
        boolean resultReady = false;
        MovieMetaProvider.MetaData metaResult;

        /**
         * Used for a single feed; feeds stays null, which works because this constructor is only
         * called in the non-refresh path, where run never reads feeds.
         */
        public MetadataThread(ArrayList<RssFeedItem> items, boolean itemsOnly) {
            this.items = items;
        }

        /**
         * Used for a refresh; run swaps items to each feed's torrent list in turn.
         */
        public MetadataThread(ArrayList<RssFeed> feeds) {
            this.feeds = feeds;
        }

        @Override
        public void run() {
            if (isRefresh) {
                for (int i = 0; i < feeds.size(); i++) {
                    items = feeds.get(i).torrents;
                    // A stop ends the whole refresh. Otherwise, for example with three feeds, the
                    // fragment is told 1, 2 and then 3 feeds are done.
                    if(!processItems()) return;
                    postLastLoaded(i + 1);
                }
            } else if (processItems()) {
                // An open item list of this feed is refreshed once the metadata is in.
                postLastLoaded(fragment.feeds.size());
            }
        }

        /**
         * Returns false only when stopped or interrupted. Any other exception is printed and
         * breaks out of the loop with true, so later items in that list keep whatever data they
         * had.
         */
        private boolean processItems() {
            try {
                for (int i = 0; i < items.size(); i++) {
                    resultReady = false;
                    if (isInterrupted() || isStopped())
                        return false;

                    // The stored thumbnail path is keyed by the item URL; the IMDB id is reloaded
                    // only when a path was stored.
                    items.get(i).thumbnailLocation = TorrentManager.getInstance().loadThumbnail(fragment.getActivity(), items.get(i).url);
                    if (items.get(i).thumbnailLocation != null)
                        items.get(i).imdb = TorrentManager.getInstance().loadIMDB_ID(fragment.getActivity(), items.get(i).url);
                    // A network lookup happens only when there is no stored path or its file has
                    // been deleted.
                    if(items.get(i).thumbnailLocation==null||!new File(items.get(i).thumbnailLocation).exists())
                    {
                        // Hyphens become spaces in the query, so "Some-Movie" is sent as "Some
                        // Movie".
                        MetaDownloader.getInstance().getMetaData(items.get(i).title.replace("-", " "), this);

                        // Looping on the flag rather than a single wait keeps a wakeup without a
                        // result from being taken as one.
                        while (!resultReady) {
                            try {
                                synchronized (this) {
                                    // Checked again under the lock: a result that came in just
                                    // before is not waited for.
                                    if (!resultReady) {
                                        this.wait();
                                    }
                                }
                            } catch (InterruptedException e1) {
                                // Reached when stopLoading interrupts the wait; nothing more is
                                // posted for this run.
                                e1.printStackTrace();
                                return false;
                            }
                        }
                        // A null result means no metadata was found and leads to the cleaned-title
                        // retry below; a backdrop is preferred over a poster.
                        if (metaResult != null) {
                            if (metaResult.images != null) {
                                if (metaResult.images.backdrop != null) {
                                    items.get(i).imgUrl = metaResult.images.backdrop;
                                } else {
                                    items.get(i).imgUrl = metaResult.images.poster;
                                }
                            }


                            if (items.get(i).imgUrl != null) {

                                //calculate correct bitmap size
                                int pixelSize = 100;
                                DisplayMetrics displayMetrics =fragment.getResources().getDisplayMetrics();
                                if (displayMetrics != null) {
                                    // 100dp converted to pixels, so at density 2.0 the bitmap is
                                    // 200 by 200; 100 raw pixels is kept when no metrics are
                                    // available.
                                    pixelSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, displayMetrics);
                                }

                                items.get(i).img = ImageLoader.getResizedBitmap(items.get(i).imgUrl, pixelSize, pixelSize);
                                String thumbnailDir = VLCApplication.getInstance().getSettingsProvider().getThumbnailStorageDirectory();
                                // The file is named after the item title, which may contain path
                                // characters, so checkInsideFolder checks it before writing.
                                String thumbnailName = thumbnailDir + "/" + items.get(i).title + ".thumbnail";
                                File thumbnail = new File(thumbnailName);
                                // A failed check, write or save is printed and skipped; the bitmap
                                // stays on the item but thumbnailLocation keeps its old value.
                                try {
                                    checkInsideFolder(thumbnailDir, thumbnailName);
                                    FileOutputStream out = new FileOutputStream(thumbnail);
                                    items.get(i).img.compress(Bitmap.CompressFormat.PNG, 100, out);
                                    out.close();
                                    // The path is recorded only after the PNG is written, so a
                                    // stored path always names a file that was written.
                                    TorrentManager.getInstance().saveTorrentThumbnail(fragment.getActivity(), items.get(i).url, thumbnailName);
                                    items.get(i).thumbnailLocation = thumbnailName;
                                } catch (Exception e) {
                                    e.printStackTrace();

                                }


                            }
                            // The IMDB id is saved even when no image URL was found.
                            items.get(i).imdb = metaResult.imdb_id;
                            TorrentManager.getInstance().saveTorrentIMDB_ID(fragment.getActivity(), items.get(i).url, metaResult.imdb_id);
                        } else {
                            if (1 <= maxRetries) {//process alternate title only if common title fail
                                resultReady = false;
                                // Retries with cleanTitle's shortened form, with resultReady reset
                                // first so this wait needs a new result.
                                MetaDownloader.getInstance().getMetaData(cleanTitle(items.get(i).title), this);

                                while (!resultReady) {
                                    try {
                                        synchronized (this) {
                                            if (!resultReady) {
                                                this.wait();
                                            }
                                        }
                                    } catch (InterruptedException e1) {
                                        e1.printStackTrace();
                                        return false;
                                    }
                                }

                                // Same handling as the first lookup, except that the bitmap is
                                // 75dp and the file is named from the item URL instead of its
                                // title.
                                if (metaResult != null) {
                                    if (metaResult.images != null) {
                                        if (metaResult.images.backdrop != null) {
                                            items.get(i).imgUrl = metaResult.images.backdrop;
                                        } else {
                                            items.get(i).imgUrl = metaResult.images.poster;
                                        }
                                        System.out.println("USPELO");
                                    }


                                    if (items.get(i).imgUrl != null) {
                                        int pixelSize = 100;
                                        // 75dp in pixels, by the fragment's metrics.
                                        DisplayMetrics displayMetrics = fragment.getResources().getDisplayMetrics();
                                        if (displayMetrics != null) {
                                            pixelSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75, displayMetrics);
                                        }
                                        items.get(i).img = ImageLoader.getResizedBitmap(items.get(i).imgUrl, pixelSize, pixelSize);
                                        // The last path segment of the URL. For a segment such as
                                        // dl.php?id=5&title=Film the query contains title=, giving
                                        // Film.torrent; without title= the part before the
                                        // question mark, dl.php, is used.
                                        String torrentName=items.get(i).url.substring(items.get(i).url.lastIndexOf("/")+1,items.get(i).url.length());

                                        if(torrentName.contains("?"))
                                        {
                                            // The question mark is escaped because split takes a
                                            // regular expression; only the first two parts are
                                            // looked at.
                                            String[] torrentNameParts=torrentName.split("\\?");
                                            if(torrentNameParts[1].contains("title="))
                                                torrentName=torrentNameParts[1].substring(torrentNameParts[1].indexOf("title=")+"title=".length(),torrentNameParts[1].length())+".torrent";
                                            else torrentName=torrentNameParts[0];
                                        }

                                        String thumbnailDir = VLCApplication.getInstance().getSettingsProvider().getThumbnailStorageDirectory();
                                        String thumbnailName = thumbnailDir + "/" + torrentName + ".thumbnail";
                                        File thumbnail = new File(thumbnailName);
                                        try {
                                            checkInsideFolder(thumbnailDir, thumbnailName);
                                            FileOutputStream out = new FileOutputStream(thumbnail);
                                            items.get(i).img.compress(Bitmap.CompressFormat.PNG, 100, out);
                                            out.close();
                                            TorrentManager.getInstance().saveTorrentThumbnail(fragment.getActivity(), items.get(i).url, thumbnailName);
                                            items.get(i).thumbnailLocation = thumbnailName;
                                        } catch (Exception e) {
                                            e.printStackTrace();

                                        }
                                    }
                                    items.get(i).imdb = metaResult.imdb_id;
                                    TorrentManager.getInstance().saveTorrentIMDB_ID(fragment.getActivity(), items.get(i).url, metaResult.imdb_id);

                                }

                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any unexpected failure ends the loop for this list, yet the method still reports
                // success.
                e.printStackTrace();
            }
            return true;
        }


        @Override
        public synchronized void onResult(MovieMetaProvider.MetaData result, Exception e) {
            resultReady = true;
            metaResult = result;
            notify();
        }

        /**
         * Runs on the UI thread and is dropped when the fragment is no longer attached to an
         * activity.
         */
        private void postLastLoaded(final int index) {
            if (fragment != null) {
                FragmentActivity activity = fragment.getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            fragment.setLastLoadedImg(index);
                        }
                    });
                }
            }
        }


    }

    /**
     * Does network work for the banner image, so it is only called from doInBackground.
     */
    private RssFeed buildFeed(SyndFeed feed)
    {
        List<SyndEntry> items = (List<SyndEntry>)feed.getEntries();
        ArrayList<RssFeedItem> tmpItems = new ArrayList<RssFeedItem>();
        String feedTitle = feed.getTitle();
        Bitmap bmp=null;
        SyndImage img = feed.getImage();

        if(img!=null) {
            // A missing or failing banner leaves bmp null, and the feed is still built.
            String bannerUrl = img.getUrl();
            try {
                URL url = new URL(bannerUrl);
                InputStream in = url.openConnection().getInputStream();
                bmp = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        for (int i = 0; i < items.size();i++ ) {
            //build only items with an enclosure or a playable link
            RssFeedItem tmpItem = new RssFeedItem();
            BitXLog.d("RssLoader","parsing entry num = "+i);
            SyndEntry item = items.get(i);
            tmpItem.descriptionUrl= item.getLink();
            // Only the first category counts: exactly "TV" marks a show; anything else, or no
            // category, marks a movie.
            if(item.getCategories().size()>0) {
                SyndCategory c=(SyndCategory)item.getCategories().get(0);
                System.out.println("Category: "+c.getName());
                if("TV".equals(c.getName()))
                    tmpItem.type=Type.SHOW;
                else
                    tmpItem.type=Type.MOVIE;
            } else {
                tmpItem.type=Type.MOVIE;
            }
            // The first enclosure wins; its title comes from a magnet link's display name when
            // there is one, otherwise from the entry title.
            List<SyndEnclosureImpl> enclosures = (List<SyndEnclosureImpl>)item.getEnclosures();
            if (!enclosures.isEmpty()) {
                tmpItem.url = enclosures.get(0).getUrl();
                tmpItem.title = extractTorrentName(Uri.parse(tmpItem.url));
                if(tmpItem.title==null)
                    tmpItem.title = item.getTitle();
                tmpItems.add(tmpItem);
            } else if(isPlayableLink(item.getLink())) {
                tmpItem.url = item.getLink();
                tmpItem.title = item.getTitle();
                tmpItems.add(tmpItem);
            }

        }
        RssFeed feedItem = new RssFeed(feedTitle, tmpItems);
        feedItem.setBmp(bmp);
        return feedItem;
    }

    /**
     * Accepts magnet and content schemes in any letter case, and any link containing .torrent; a
     * null link returns false.
     */
    private boolean isPlayableLink(String link){
        boolean ret=false;
        if(link != null){
            Uri u=Uri.parse(link);
            String scheme= u.getScheme();
            // A relative link has no scheme, so it is compared from the constant's side
            if("tv.bitx.media".equalsIgnoreCase(scheme)&&"pro_arm".equals("free"))
                ret=true;
            else if ("tv.bitx.media.pro".equalsIgnoreCase(scheme)&&"pro_arm".equals("pro"))
                ret=true;
            else if ("magnet".equalsIgnoreCase(scheme)){
                ret=true;
            }else if ("content".equalsIgnoreCase(scheme)){
                ret=true;
            }else if (link.contains(".torrent")){
                ret=true;
            }
        }
        return ret;
    }

    @Override
    protected Boolean doInBackground(String... params) {

        if (isRefresh) {
            //refresh all feeds
            for(int i=0; i<fragment.feeds.size();i++) {
                try {
                    String newUrl = fragment.feeds.get(i).url;
                    URL url = new URL(newUrl);
                    RssFeed feed = buildFeed(new SyndFeedInput().build(new XmlReader(url)));
                    feed.url=newUrl;
                    //update old feed with the new data
                    RssFeed tmpFeed = fragment.feeds.get(i);
                    tmpFeed.url = newUrl;
                    tmpFeed.setListData(feed.title, feed.torrents);
                    tmpFeed.setBmp(feed.getBmp());
                    //update UI
                    publishProgress(i);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return false;
                }
            }

        } else {
            // load single feed
            try {

                URL url = new URL(feedUrl);
                SyndFeedInput input = new SyndFeedInput();
                if (input != null && url != null) {
                    RssFeed feed = buildFeed(input.build(new XmlReader(url)));
                    feed.url=feedUrl;
                    // Added before the metadata thread starts, so its final postLastLoaded uses a
                    // count that includes this feed.
                    fragment.feeds.add(feed);
                    startItemMetadata(feed.torrents);
                    // With one feed already stored, the size is 2 and onProgressUpdate calls
                    // setLastLoaded(3).
                    publishProgress(fragment.feeds.size());
                } else {
                    return false;
                }
            } catch (Exception ex) {
                //retry with the other scheme, fail if that fails too
                try {
                    if(feedUrl.startsWith("https://"))
                        feedUrl="http://"+feedUrl.substring(8);
                    else feedUrl = "https://" + feedUrl.substring(7);
                    URL url = new URL(feedUrl);
                    SyndFeedInput input = new SyndFeedInput();
                    if (input != null && url != null) {
                        RssFeed feed = buildFeed(input.build(new XmlReader(url)));
                        feed.url=feedUrl;
                        fragment.feeds.add(feed);
                        startItemMetadata(feed.torrents);
                        publishProgress(fragment.feeds.size());
                    } else {
                        return false;
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }
        }
        return true;
    }

    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        // The adapter is given the same list object, not a copy.
        fragment.adapter.rssItems = fragment.feeds;
        fragment.adapter.notifyDataSetChanged();
        if (progress != null) {
            // The published value plus one, so refresh index 0 becomes 1.
            fragment.setLastLoaded(progress[0]+1);
        }
    }
    @Override
    protected void onCancelled(Boolean result) {
        super.onCancelled(result);
        // Lets a running metadata thread stop at its next item.
        stopped = true;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        stopped = true;
    }

    /**
     * On the UI thread: a failure alerts only in single-feed mode, and the list is saved in every
     * case, including after a failed refresh.
     */
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if(fragment!=null) {
            if (!result&&!isRefresh) {
                fragment.showAlert(null);
                fragment.hideProgressDialogs();
            }
            fragment.adapter.rssItems=fragment.feeds;
            fragment.adapter.notifyDataSetChanged();
            fragment.saveArray();
            if(isRefresh) {
                //load metadata for all refreshed feeds
                startFullMetadata();
            }
        }
    }

    /**
     * Only magnet URIs give a name. The whole URI is decoded, split on "&", and the first part
     * containing dn= supplies the display name; a non-magnet URI or one with no dn= returns null.
     */
    public String extractTorrentName(Uri uri) {
        String scheme=uri.getScheme();
        String displayName;

        String magnetLink=Uri.decode(uri.toString());
        if("magnet".equalsIgnoreCase(scheme))
        {
            String[] arg=magnetLink.split("&");
            for(int i=0;i<arg.length;i++)
            {
                if(arg[i].contains("dn="))
                {
                    displayName=Utils.capitalize(Utils.normalizeTorrentFileName(arg[i].substring(arg[i].indexOf("dn=")+3)));
                    if(displayName!=null)
                        return Utils.stripYearAndAllAfter(displayName);
                    else return displayName;
                }
            }
        }
        return null;
    }

    /**
     * Replaces the stored reference, so a later stopLoading reaches this thread.
     */
    private void startFullMetadata() {
        metadataThread = new MetadataThread(fragment.feeds);
        metadataThread.start();
    }

    private void startItemMetadata(ArrayList<RssFeedItem> items) {
        metadataThread = new MetadataThread(items, false);
        metadataThread.start();
    }


    /**
     * Canonical paths resolve ".." and symbolic links, so a title such as "../x" gives a path
     * outside the folder and throws. The trailing separator on the base keeps a sibling folder
     * whose name only starts with the same text from matching.
     */
    private static void checkInsideFolder(String folder, String path) throws IOException {
        String base = new File(folder + "/").getCanonicalPath();
        if (!base.endsWith(File.separator))
            base += File.separator;
        if (!new File(path).getCanonicalPath().startsWith(base))
            throw new IOException("Thumbnail path outside of folder: " + path);
    }

    /**
     * Cuts the title at its first digit, drops the partial word before it, and then applies
     * stripYearAndAllAfter and turns hyphens into spaces. For "The Movie S01E02" the cut gives
     * "The Movie S" and then "The Movie". A title with no digit comes back unchanged, hyphens
     * included, and one that starts with a digit comes back empty.
     */
    private static String cleanTitle(String title)
    {
        String s = title;

        int start = -1;
        Pattern r = Pattern.compile("\\d");
        Matcher m = r.matcher(s);

        if (m.find( )) {
            start = s.indexOf(m.group());
        }

        if(start!=-1) {
            s=s.substring(0,start);

            int endLastWord=s.lastIndexOf(" ");

            if(endLastWord!=-1) {
                s=s.substring(0,endLastWord);

                s=Utils.stripYearAndAllAfter(s);

                s=s.replace("-"," ");
            }
        }

        return s;
    }
}
