/*
 * Fills in missing bitmaps for RSS feed items on a background thread by decoding each item's local
 * thumbnail file, and after every item it asks the owning fragment to refresh. The feed list is
 * the fragment's own list, fetched once in the constructor, so the img fields are written on a
 * worker thread while onProgressUpdate calls notifyDataSetChanged on the UI thread. A separate
 * static helper downloads an image from a URL and shrinks it to fit a target size.
 */
package org.videolan.vlc.gui.rss;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import tv.bitx.rss.RssFeedItem;

public class ImageLoader extends AsyncTask<Void,Void,Void> {

    RssTorrentListFragment fragment;
    ArrayList<RssFeedItem> feedItems;
    DisplayMetrics metrics;


    public ImageLoader(RssTorrentListFragment f, DisplayMetrics metrics){
        this.fragment = f;
        feedItems = f.getRssList();
        this.metrics = metrics;
    }

    @Override
    protected Void doInBackground(Void... voids) {

        for(int i=0;i<feedItems.size();i++){
            // Items that already have a bitmap, or that have no thumbnail path, are left alone.
            if(feedItems.get(i).img == null && feedItems.get(i).thumbnailLocation!=null){
                File f = new File(feedItems.get(i).thumbnailLocation);

                FileInputStream fs = null;

                try{
                    fs = new FileInputStream(f);
                    // If the file cannot be decoded, img stays null; a missing file throws, and
                    // the exception is only printed.
                    feedItems.get(i).img = BitmapFactory.decodeStream(fs);
                }
                catch(Exception e){
                    e.printStackTrace();
                }
                finally{
                    if(fs != null){
                        try{
                            fs.close();
                        }
                        catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                }

            }

            // Progress is published for every item, including skipped ones, so the fragment is
            // refreshed once per list entry.
            publishProgress();

        }

        return null;
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);

        if(fragment!=null){
            fragment.notifyDataSetChanged();
        }
    }

    /**
     * Decodes the image twice: the first pass reads only the dimensions to choose a sample size,
     * and the second decodes the downsampled pixels, which are then scaled to fit inside the
     * target box. Any failure gives null.
     */
    public static Bitmap getResizedBitmap(String imgUrl, int targetWidth , int targetHeight) {

        Bitmap result = null;
        try{
            URL url = new URL(imgUrl);
            Bitmap bmp = null;
            InputStream ip = url.openConnection().getInputStream();

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            bmp = BitmapFactory.decodeStream(ip, null, options);
            ip.close();

            int width = options.outWidth;
            int height = options.outHeight;

            // The first stream has been consumed by the bounds pass, so a new connection is opened
            // for the pixel decode.
            ip = url.openConnection().getInputStream();

            // For example, a 1000x800 source with a 200x200 target gives max(1000/200, 800/200) =
            // max(5, 4) = 5.
            int scale = Math.max(width / targetWidth, height / targetHeight);
            BitmapFactory.Options options2 = new BitmapFactory.Options();
            options2.inSampleSize = scale;
            bmp = BitmapFactory.decodeStream(ip, null, options2);
            ip.close();

            Matrix m = new Matrix();
            // Fitting the sampled bitmap into the target rectangle with CENTER keeps its aspect
            // ratio, so a[0] and a[4], the x and y scale factors, are equal. For example, a
            // 250x200 bitmap fit into 200x200 gets a scale of 0.8 and becomes 200x160.
            m.setRectToRect(new RectF(0, 0, bmp.getWidth(), bmp.getHeight()), new RectF(0, 0, targetWidth, targetHeight), Matrix.ScaleToFit.CENTER);
            float a[] = new float[9];
            m.getValues(a);

            // Apply the scale to the bitmap
            Bitmap scaledbmp = Bitmap.createScaledBitmap(bmp, (int) (bmp.getWidth() * a[0]), (int) (bmp.getHeight() * a[4]), true);
            // createScaledBitmap can return the same object when the size does not change, and in
            // that case it must not be recycled.
            if (bmp != scaledbmp) {
                bmp.recycle();
            }

            result = scaledbmp;
        }
        catch(Exception e){
            result = null;
        }


        return result;

    }
}
