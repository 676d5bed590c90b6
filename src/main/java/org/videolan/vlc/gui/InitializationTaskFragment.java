/*
 * Runs two one-time background jobs for a host activity: starting the shared media library
 * instance and loading two ad walls. It then hands the created ad SDK object back to the host. The
 * fragment is retained, so onCreate, and with it both tasks, runs once even when the activity is
 * recreated, while onAttach and onDetach swap the activity and listener references. The host must
 * be an AppCompatActivity that implements SdkLoadedListener. If the library cannot start, the
 * first task opens an error screen and finishes the activity.
 */
package org.videolan.vlc.gui;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.orsdk.offersrings.appwall.AppWallAdsRequest;
import com.orsdk.offersrings.appwall.AppWallListener;
import com.orsdk.offersrings.main.OffersRingSdk;

import org.videolan.vlc.util.VLCInstance;

import tv.bitx.util.BitXLog;

/**
 * Fragment to load resource for activity, which can be reused
 */
public class InitializationTaskFragment extends Fragment {

    private AppCompatActivity activity;
    private SdkLoadedListener listener;

    private AppWallLoadTask appWallTask;
    private VlcInitTask vlcTask;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both casts throw ClassCastException unless the host is an AppCompatActivity that also
        // implements SdkLoadedListener. They are reassigned on every attach, so a recreated
        // activity replaces the old references.
        activity = (AppCompatActivity) context;
        listener = (SdkLoadedListener) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps this fragment and its running tasks across configuration
        // changes, so onCreate is not called again and the tasks are not restarted.
        setRetainInstance(true);
        vlcTask = new VlcInitTask();
        // execute queues tasks on AsyncTask's default serial executor, so the ad wall load starts
        // only after library setup returns.
        vlcTask.execute();
        appWallTask = new AppWallLoadTask();
        appWallTask.execute();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener keeps onSdkReady from calling into a detached activity; a result
        // arriving while detached is dropped.
        listener = null;
    }

    private class VlcInitTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            return initVlc(params);
        }

        /**
         * Fetching the instance forces its creation. An IllegalStateException means it failed to
         * start, so the error activity is launched with a runtime-error flag and a message, and
         * then the host is finished. Returns null in both cases.
         */
        protected Void initVlc(Void... params) {
            try {
                VLCInstance.get();
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
                final Intent i = new Intent(activity, CompatErrorActivity.class);
                i.putExtra("runtimeError", true);
                i.putExtra("message", "LibVLC failed to initialize (LibVlcException)");
                startActivity(i);
                activity.finish();
            }
            return null;
        }

    }
    private class AppWallLoadTask extends AsyncTask<Void, Void, OffersRingSdk> {

        /**
         * Kept as a field so loadSdk can still return it if a later step throws; it stays null
         * only when the constructor fails.
         */
        OffersRingSdk sdk;

        protected OffersRingSdk loadSdk(Void... params) {
            try {
                sdk = new OffersRingSdk("YOUR_OFFERSRING_APP_ID", activity.getApplicationContext());
                // The first wall uses type 0 and logs under LIST. The second request below differs
                // only in type 1 and the TILE log tag.
                AppWallAdsRequest request = new AppWallAdsRequest.Builder()
                        .setAppWallType(0)
                        .setNumberOfAds(20)
                        .setMainColor("#1EC6B8")
                        .setButtonBackgroundColors("#1EC6B8", "#1EC6B8")
                        .setButtonTextColors("#ffffff", "#ffffff")
                        .setBackgroundColor("#179b90")
                        .setAdDividerWidth(2)
                        .setMarginWidth(2)
                        .setBorderWidth(2)
                        .setAdBackgroundColor("#FFFFFF")
                        .build();

                sdk.loadAppWall(activity, request, new AppWallListener() {
                    @Override
                    public void onAppWallReady() {
                        BitXLog.d("AppWall", "LIST: appwall ready");
                    }
                    @Override
                    public void onError(Throwable t) {
                        BitXLog.d("AppWall", "LIST: error");
                        t.printStackTrace();
                    }
                    @Override
                    public void onAdClicked(String adName) {
                        BitXLog.d("AppWall", "LIST: clicked: " + adName);
                    }
                    @Override
                    public void onAdOpened(String adName) {
                        BitXLog.d("AppWall", "LIST: ad opened: " + adName);
                    }
                    @Override
                    public void onAppWallClosed() {}
                    @Override
                    public void onAdDismissed(String adName) {
                        BitXLog.d("AppWall", "LIST: ad dismissed");
                    }
                });

                AppWallAdsRequest request2 = new AppWallAdsRequest.Builder()
                        .setAppWallType(1)
                        .setNumberOfAds(20)
                        .setMainColor("#1EC6B8")
                        .setButtonBackgroundColors("#1EC6B8", "#1EC6B8")
                        .setButtonTextColors("#ffffff", "#ffffff")
                        .setBackgroundColor("#179b90")
                        .setAdBackgroundColor("#FFFFFF")
                        .setAdDividerWidth(2)
                        .setMarginWidth(2)
                        .setBorderWidth(2)
                        .build();

                sdk.loadSecondAppWall(activity, request2, new AppWallListener() {
                    @Override
                    public void onAppWallReady() {
                        BitXLog.d("AppWall", "TILE: appwall ready");
                    }
                    @Override
                    public void onError(Throwable t) {
                        BitXLog.d("AppWall", "TILE: error");
                        t.printStackTrace();
                    }
                    @Override
                    public void onAdClicked(String adName) {
                        BitXLog.d("AppWall", "TILE: clicked: " + adName);
                    }
                    @Override
                    public void onAdOpened(String adName) {
                        BitXLog.d("AppWall", "TILE: ad opened: " + adName);
                    }
                    @Override
                    public void onAppWallClosed() {}
                    @Override
                    public void onAdDismissed(String adName) {
                        BitXLog.d("AppWall", "TILE: ad dismissed");
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
            return sdk;
        }

        /**
         * Reached from onPostExecute on the main thread. The listener can receive null when SDK
         * creation failed.
         */
        protected void onSdkReady(OffersRingSdk result) {
            super.onPostExecute(result);
            if (listener != null)
                listener.onAdsSdkLoaded(result);
        }

        @Override
        protected OffersRingSdk doInBackground(Void... params) {
            // Creates the SDK and starts both loads off the main thread. Load outcomes arrive
            // later through the wall listeners, not through this return value.
            return loadSdk(params);
        }

        @Override
        protected void onPostExecute(OffersRingSdk result) {
            onSdkReady(result);
        }
    }

    /**
     * Implemented by the host activity and called once, when the ad task finishes, with the SDK
     * object or null.
     */
    interface SdkLoadedListener {
        void onAdsSdkLoaded(OffersRingSdk sdk);
    }

}
