/*
 * Fetches an ad configuration over HTTP, builds a wrapper for each configured ad network,
 * initialises their SDKs, then loads, picks and plays ads through one shared instance. Calls must
 * run in order: initSdks fetches the config on an AsyncTask and parses it on the main thread, then
 * loadAds or preloadAds start the wrappers and gather their init callbacks into a ready list, then
 * isAdReady or playAd draw one ready ad by weighted chance. The lifecycle methods pause, resume
 * and destroy every wrapper, and onPause can save an unfinished load that onResume restarts.
 */
package com.fenveto;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SDK main class. Utilized for ad runtime control and functionality.
 */
public class AdsManager {

    public static final String LOG_TAG = "AdsManager";
    static final String ADS_MANAGER_PREF = "com.fenveto.ADS_MANAGER_PREF";
    static final String LAST_AD_SHOWN_KEY = "com.fenveto.LAST_AD_SHOWN_KEY";
    private static final String URL = "https://ads-config.example/v/ads_manager.php?app=";
    /**
     * 15 * 60 * 1000 = 900000 ms, fifteen minutes; used when the config's minDelay is missing or
     * not positive.
     */
    private static final long MIN_DELAY_DEFAULT = 15 * 60 * 1000;
    private static final String REQUEST_MODE_PARALLEL = "parallel";
    private static final String REQUEST_MODE_SEQUENTIAL = "sequential";

    /**
     * Created on the first getInstance call and returned by every later call, so all state below
     * is shared by every caller.
     */
    private static AdsManager sSelf;

    /**
     * True unless the config's requestMode is "parallel"; decides whether prepareAd starts ads one
     * at a time or all at once.
     */
    private boolean sequential;
    private AsyncTask<String, String, String> loadTask;
    /**
     * Ad drawn by chooseAd and already removed from readyAdsList; it stays set until playAd plays
     * it, so repeated isAdReady calls return the same ad.
     */
    private AdWrapper chosenAd;
    private long minDelay;
    private JSONObject extra;

    /**
     * Wrappers whose params loaded and whose SDK init succeeded; being non-null is how check tells
     * that initSdks was called.
     */
    private List<AdWrapper> initSdksAdList;
    /**
     * Ads of the current load that reported init success; chooseAd draws from and removes from
     * this list.
     */
    private List<AdWrapper> readyAdsList;
    /**
     * Ads of the current load that are started or queued but have not yet reported an init result.
     */
    private List<AdWrapper> preparedAdsList;
    /**
     * Queue of ads not yet started; only consumed in sequential mode, head first.
     */
    private List<AdWrapper> sequentialAdsList;
    /**
     * Ads saved by onPause from an unfinished load; when set, loadAds uses them instead of
     * initSdksAdList and skips the delay check.
     */
    private List<AdWrapper> tempLoadList;

    private InitSdksListener initSdksListener;
    /**
     * Set when the first sequential ad is started, so later prepareAd calls in the same load only
     * queue their ad.
     */
    private boolean sequentialStarted;
    /**
     * Set by playAd and reset only by loadAds; blocks a second play and stops queued sequential
     * ads from starting.
     */
    private boolean adStarted;
    private LoadAdsListener loadAdsListener;
    private ExternalVastPlayback externalVastPlayback;
    /**
     * hashCode of the activity whose onPause saved tempLoadList; onResume restarts the load only
     * for that same activity.
     */
    private int curActivityId;
    /**
     * Set by preloadAds for one loadAds pass so that only preloadable ads are started.
     */
    private boolean adsPreloaded;

    private PlaybackType globalPlaybackType = PlaybackType.ALL;

    /**
     * Ad wrapper's initiation listener
     */
    public interface AdInitListener {
        /**
         * AdWrapper's initiation callback
         *
         * @param isSuccess Initiation result, success or fail
         */
        void onInitCompleted(boolean isSuccess);
    }

    /**
     * Instance retrieval method
     *
     * @return AdsManager instance
     */
    public static AdsManager getInstance() {
        if (sSelf == null) sSelf = new AdsManager();
        return sSelf;
    }

    /**
     * True once initSdks has run, even if the config has not arrived yet.
     */
    private boolean check() {
        return initSdksAdList != null;
    }

    /**
     * Weighted random pick: sums all chances, scales Math.random() by the sum, then walks the list
     * until the running total reaches that value. The lock keeps the list fixed while init
     * callbacks may be adding to it.
     */
    private void chooseAd() {
        if (readyAdsList != null) {
            synchronized (readyAdsList) {
                Double sum = 0.0;
                Double cumulative = 0.0;

                for (int i = 0; i < readyAdsList.size(); i++) {
                    sum += readyAdsList.get(i).chance;
                }

                DebugLog.dd(LOG_TAG, "Cumulative chance:" + sum);
                double random = Math.random();
                // Example: chances 1 and 3 give sum 4; random 0.5 gives 2, which passes the first
                // total of 1 and stops at 4, so the second ad is picked.
                Double chosenVal = sum * random;
                for (int i = 0; i < readyAdsList.size(); i++) {
                    cumulative += readyAdsList.get(i).chance;
                    // With every chance 0, chosenVal 0 equals the first total 0, so the first ad
                    // is taken.
                    if (chosenVal <= cumulative) {
                        chosenAd = readyAdsList.remove(i);
                        return;
                    }
                }
            }
        }
        // Reached on a null or empty list, where the loop never runs.
        chosenAd = null;
    }

    /**
     * Keeps the wrapper only if it accepts its config item; a rejected wrapper is logged and
     * dropped.
     */
    private void createWrapper(AdWrapper wrapper, JSONObject item) {
        DebugLog.dd(LOG_TAG, item.optString("type").toUpperCase() + ": Loading ad params started...");
        if (!wrapper.loadParams(item)) {
            DebugLog.dd(LOG_TAG, item.optString("type").toUpperCase() + ": Loading ad params FAILED.");
        } else {
            DebugLog.dd(LOG_TAG, item.optString("type").toUpperCase() + ": Loading ad params SUCCEEDED.");
            initSdksAdList.add(wrapper);
        }
    }

    /**
     * Takes the head of the queue and starts it; an empty queue does nothing.
     */
    private void executeNext(Context context) {
        if (sequentialAdsList.size() > 0) {
            sequentialAdsList.remove(0).start(context);
        }
    }

    /**
     * Runs on the main thread from onPostExecute. Every outcome reaches initSdksListener: onError
     * for an unreadable config or an empty ads array, otherwise onInitResult after each wrapper's
     * SDK init.
     */
    private void parseAndInitSdk(final Activity activity, String configs) {
        DebugLog.dd(LOG_TAG, "Reading ad configs...");
        JSONObject jObj;
        try {
            jObj = new JSONObject(configs);
            minDelay = jObj.optLong("minDelay");
            if (minDelay <= 0) {
                minDelay = MIN_DELAY_DEFAULT;
            }

            sequential = true;

            // Any value other than "parallel" or "sequential", including a missing one, leaves
            // sequential mode on.
            String mode = jObj.optString("requestMode");
            if (mode.equals(REQUEST_MODE_PARALLEL)) {
                DebugLog.dd(LOG_TAG, "Parallel mode activated");
                sequential = false;
            } else if (mode.equals(REQUEST_MODE_SEQUENTIAL)) {
                DebugLog.dd(LOG_TAG, "Sequential mode activated");
                sequential = true;
            } else {
                DebugLog.ww(LOG_TAG, "requestMode parameter missing, setting sequential");
            }
            extra = jObj.optJSONObject("extra");

            // Cleared so a repeated initSdks call does not keep wrappers from an earlier config.
            initSdksAdList.clear();
            JSONArray adsList = jObj.optJSONArray("ads");

            if (adsList != null && adsList.length() > 0) {
                boolean errorOccurred = false;
                for (int a = 0; a < adsList.length(); ++a) {
                    JSONObject item = adsList.getJSONObject(a);
                    create(activity, item);
                }

                // Orders wrappers by AdWrapper's own natural ordering before their SDKs are
                // initialised.
                Collections.sort(initSdksAdList);
                Iterator<AdWrapper> iterator = initSdksAdList.iterator();
                while (iterator.hasNext()) {
                    AdWrapper wrapper = iterator.next();
                    try {
                        wrapper.initSdk(activity);
                    } catch (AdWrapper.InitException e) {
                        String msg = "Error initiating " + wrapper.name + "sdk";
                        DebugLog.ee(LOG_TAG, msg, e);
                        errorOccurred = true;
                        // A wrapper whose SDK fails to init leaves the list, so it is never
                        // loaded; onError fires once for each such failure.
                        iterator.remove();
                        initSdksListener.onError(msg);
                    }
                }

                // With any failure the result is WITH_ERRORS, sent after the per-wrapper onError
                // calls.
                if (!errorOccurred) {
                    DebugLog.dd(LOG_TAG, "Sdks initialization completed successfully");
                    initSdksListener.onInitResult(InitSdksListener.SDK_INITIALIZATION_COMPLETED_SUCCESSFUL);
                } else {
                    DebugLog.ww(LOG_TAG, "Sdks initialization completed with errors");
                    initSdksListener.onInitResult(InitSdksListener.SDK_INITIALIZATION_COMPLETED_WITH_ERRORS);

                }
            } else {
                String msg = "Ads array is null";
                DebugLog.dd(LOG_TAG, msg);
                initSdksListener.onError(msg);
            }
        } catch (Exception e) {
            // Any exception from JSON parsing or wrapper creation ends parsing and is sent to
            // onError as its message.
            DebugLog.dd(LOG_TAG, "Error reading config:" + e.getMessage());
            initSdksListener.onError(e.getMessage());
        }
    }

    /**
     * Registers the ad as pending and queued, attaches a callback that settles its init result,
     * then starts it now in parallel mode, or starts the queue's head if this is the first ad of a
     * sequential load.
     */
    private void prepareAd(final Context context, final AdWrapper ad) {
        preparedAdsList.add(ad);
        sequentialAdsList.add(ad);
        ad.setInitListener(new AdInitListener() {
            @Override
            public final void onInitCompleted(boolean result) {
                DebugLog.dd(LOG_TAG, "On init completed " + ad.name + ", result:" + result);

                // Only the first result for an ad still pending in this load is handled; a
                // repeated callback finds it already removed and does nothing.
                if (preparedAdsList.remove(ad)) {

                    if (result) {
                        DebugLog.dd(LOG_TAG, ad.name + " ad ready. Adding to ready list.");
                        readyAdsList.add(ad);
                        // Sequential mode reports each ready ad by name at once; parallel mode
                        // waits until no ad is pending and then reports once with an empty name.
                        if (sequential) {
                            DebugLog.dd(LOG_TAG, "Ad ready.");
                            if (loadAdsListener != null) {
                                loadAdsListener.onAdRequestResult(LoadAdsListener.AD_READY, ad.name);
                            }
                        } else if (preparedAdsList.size() == 0) {
                            DebugLog.dd(LOG_TAG, "All ads ready.");
                            if (loadAdsListener != null) {
                                loadAdsListener.onAdRequestResult(LoadAdsListener.AD_READY, "");
                            }
                        }
                    } else {
                        // Once nothing is pending, a failure ends the load as NO_ADS_READY if no
                        // ad is ready, else as AD_READY.
                        if (preparedAdsList.size() == 0) {
                            if (readyAdsList.size() == 0) {
                                DebugLog.dd(LOG_TAG, "No ads available.");
                                if (loadAdsListener != null) {
                                    loadAdsListener.onAdRequestResult(LoadAdsListener.NO_ADS_READY, "");
                                }
                            } else {
                                DebugLog.dd(LOG_TAG, "All ads ready.");
                                if (loadAdsListener != null) {
                                    loadAdsListener.onAdRequestResult(LoadAdsListener.AD_READY, "");
                                }
                            }
                        } else if (sequential && !adStarted) {
                            // Reached when other ads are still pending: in sequential mode the
                            // next queued ad starts, unless an ad is already playing.
                            executeNext(context);
                        }
                    }
                }
            }
        });

        if (!sequential) {
            ad.start(context);
        } else {
            if (!sequentialStarted) {
                sequentialStarted = true;
                executeNext(context);
            }
        }
    }

    /**
     * Method used to create ad wrapper. For internal use
     *
     * @param context Activity with active context
     * @param json ad config item
     */
    public void create(Context context, JSONObject json) {
        // Types are matched exactly and in lower case; an unknown or missing type only logs an
        // error and adds no wrapper.
        String type = json.optString("type");
        switch (type) {
            case "vast":
                DebugLog.dd(LOG_TAG, "Creating VAST wrapper");
                createWrapper(new VastWrapper(context), json);
                break;
            case "vungle":
                DebugLog.dd(LOG_TAG, "Creating Vungle wrapper");
                createWrapper(new VungleWrapper(context), json);
                break;
            case "adcolony":
                DebugLog.dd(LOG_TAG, "Creating AdColony wrapper");
                createWrapper(new AdColonyWrapper(context), json);
                break;
            case "vdopia":
                DebugLog.dd(LOG_TAG, "Creating Vdopia wrapper");
                createWrapper(new VdopiaWrapper(context), json);
                break;
            case "millennial":
                DebugLog.dd(LOG_TAG, "Creating MillennialMedia wrapper");
                createWrapper(new MillennialWrapper(context), json);
                break;
            default:
                DebugLog.ee(LOG_TAG,"Unknown ad type");
        }
    }

    /**
     * Method used to "extra" section of config file
     * @return "extra" config object
     */
    public JSONObject getExtra() {
        return extra;
    }

    /**
     * Retrieves currently chosen ad playback type
     * @return If ad available - returns its playback type, else returns null
     */
    public PlaybackType getReadyAdPlaybackType() {
        // Draws an ad lazily; a drawn ad stays chosen until played.
        if (chosenAd == null) {
            chooseAd();
        }
        return chosenAd != null ? chosenAd.playbackType : null;
    }

    /**
     * Method used to initialize all ads sdks, energize them, grab needed id's, etc
     * @param activity Activity with active context
     * @param listener Listener to be informed of result
     */
    public void initSdks(final Activity activity, final InitSdksListener listener) {
        DebugLog.dd(LOG_TAG, "Initiating sdks");
        initSdksListener = listener;
        // Set before the fetch starts, so loadAds passes its check while the list is still empty
        // and minDelay is still 0.
        initSdksAdList = Collections.synchronizedList(new ArrayList<AdWrapper>());

        // Query carries the app id, a fixed versionCode, the API level and, when known, the
        // country.
        String url = URL + AppIdHelper.getAppId(activity);
        url += "&versionCode=30";

        //Trying to get ads only for this geolocation
        AdsEnvironment.init(activity);
        String country = AdsEnvironment.getCountry(activity);

        String api = android.os.Build.VERSION.SDK_INT + "";
        url += "&api=" + api;

        if (country != null) {
            url += "&country=" + country;
        }

        // Cancelling a running fetch triggers its onCancelled, which reports an error to the
        // listener.
        if (loadTask != null) loadTask.cancel(true);
        loadTask = new AsyncTask<String, String, String>() {
            @Override
            protected final String doInBackground(String[] urls) {
                URL configUrl;
                HttpURLConnection urlConnection = null;
                DebugLog.dd(LOG_TAG, "Fetching ads config from server...");
                try {
                    configUrl = new URL(urls[0]);
                    urlConnection = (HttpURLConnection) configUrl.openConnection();
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setRequestProperty("Content-length", "0");
                    urlConnection.setUseCaches(false);
                    urlConnection.setAllowUserInteraction(false);
                    urlConnection.setConnectTimeout(3000);
                    urlConnection.setReadTimeout(3000);
                    urlConnection.connect();
                    // Only 200 and 201 return a body; any other status falls through to return
                    // null, which onPostExecute reports as a fetch error.
                    int status = urlConnection.getResponseCode();
                    switch (status) {
                        case 200:
                        case 201:
                            BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                            StringBuilder sb = new StringBuilder();
                            String line;
                            while ((line = br.readLine()) != null) {
                                // Each line gets a trailing newline, so the body keeps its line
                                // breaks for the JSON parser.
                                sb.append(line + "\n");
                            }
                            br.close();
                            return sb.toString();//The result is the content of the page in string format
                    }

                } catch (MalformedURLException ex) {
                    DebugLog.ee(LOG_TAG, ex.getMessage());
                } catch (IOException ex) {
                    DebugLog.ee(LOG_TAG, ex.getMessage());
                } finally {
                    if (urlConnection != null) {
                        try {
                            urlConnection.disconnect();
                        } catch (Exception ex) {
                            DebugLog.ee(LOG_TAG, ex.getMessage());
                        }
                    }
                }
                // Also reached after a logged IOException or malformed URL.
                return null;
            }

            @Override
            protected final void onPostExecute(String resultString) {
                super.onPostExecute(resultString);
                // A null result means the fetch failed, so the listener gets onError and no SDK is
                // initialised.
                if (resultString != null) {
                    DebugLog.dd(LOG_TAG, "Got ads configs:" + resultString);
                    parseAndInitSdk(activity, resultString);
                } else {
                    listener.onError("Error fetching ads config.");
                }
            }

            @Override
            protected void onCancelled() {
                // Runs instead of onPostExecute after cancel, so a cancelled fetch ends only in
                // onError.
                super.onCancelled();
                DebugLog.dd(LOG_TAG, "Load task cancelled");
                listener.onError("Fetching ads config cancelled.");
            }
        };

        DebugLog.dd(LOG_TAG, "Loading config from url:" + url);
        // From Honeycomb on, AsyncTask.execute runs tasks one after another on a single thread;
        // the thread pool keeps this fetch from waiting behind other tasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        } else {
            loadTask.execute(url);
        }
    }

    /**
     * Checks if ad is ready to be played or not
     *
     * @return true if ad is ready, else false
     */
    public boolean isAdReady() {
        // Drawing removes the ad from readyAdsList, so isAdReady can change which ads stay ready.
        if (chosenAd == null) {
            chooseAd();
        }
        return chosenAd != null;
    }


    /**
     * Needed method which ensures successful completion of (possible) network related operations (prefetching stuff)
     * @param context Activity with active context
     * @param listener Listener to be informed of result
     */
    public void loadAds(Context context, LoadAdsListener listener) {
        loadAdsListener = listener;
        // Fails when initSdks has never run; with a null listener nothing is reported.
        if (!check()) {
            if(listener!=null){
                listener.onError("AdsManager data not valid. Did you call initSdks(Activity activity,InitSdksListener listener) in onCreate of your main activity?");
            }
            return;
        }

        SharedPreferences pref = context.getSharedPreferences(ADS_MANAGER_PREF, 0);
        long curTime = System.currentTimeMillis();
        // With no stored time the default 0 makes diff the current epoch time, which always passes
        // the delay. Example: shown 600000 ms ago with minDelay 900000 is still too soon.
        long diff = curTime - pref.getLong(LAST_AD_SHOWN_KEY, 0L);

        // A saved tempLoadList skips the check, so a load interrupted by onPause can always
        // resume.
        if (diff < minDelay && tempLoadList == null) {
            DebugLog.dd(LOG_TAG, "Min ad delay not reached.");
            if (listener != null) {
                listener.onLoadResult(LoadAdsListener.MIN_AD_DELAY_NOT_REACHED);
            }
        } else {
            // Fresh lists for each load; callbacks from the earlier load then find their ad
            // missing from the new pending list and are ignored.
            adStarted = false;
            sequentialStarted = false;
            readyAdsList = Collections.synchronizedList(new ArrayList<AdWrapper>());
            preparedAdsList = Collections.synchronizedList(new ArrayList<AdWrapper>());
            sequentialAdsList = Collections.synchronizedList(new LinkedList<AdWrapper>());

            List<AdWrapper> list;

            if (tempLoadList != null) {
                list = tempLoadList;
            } else {
                list = initSdksAdList;
            }

            for (AdWrapper ad : list) {
                // Ads whose playback type fails the filter against globalPlaybackType are never
                // started.
                if (!(ad.playbackType.filter(globalPlaybackType))) {
                    continue;
                }
                // With external playback set, only cast-capable VAST ads are loaded
                if (externalVastPlayback != null) {
                    if (!(ad instanceof VastWrapper) || !ad.playbackType.isEqualOrAll(PlaybackType.CAST)) {
                        continue;
                    }
                    ((VastWrapper) ad).setExternalVastPlayback(externalVastPlayback);
                }
                // In a preload pass, ads that cannot be preloaded are left for a later full load.
                if (adsPreloaded) {
                    if (!ad.preloadable) {
                        continue;
                    }
                }
                prepareAd(context, ad);
            }

            // Both one-shot inputs are cleared so the next load is a normal one over
            // initSdksAdList.
            adsPreloaded = false;
            tempLoadList = null;

            // ADS_LOADING_INITIATED is still sent when no ad was started, in which case no ready
            // result follows.
            if (list != null && list.size() > 0) {
                DebugLog.dd(LOG_TAG, "Ads loading succeeded, waiting for ads to get ready...");

            } else {
                DebugLog.ww(LOG_TAG, "No ads to load.");
            }
            if (listener != null) {
                listener.onLoadResult(LoadAdsListener.ADS_LOADING_INITIATED);
            }
        }
    }

    /**
     * Overloaded ads load method, used to specify external playback for VAST Ad
     * @param context Activity with active context
     * @param listener Listener to be informed of result
     * @param playback VAST external playback physical implementation
     */
    public void loadAds(Context context, LoadAdsListener listener, ExternalVastPlayback playback) {
        externalVastPlayback = playback;
        loadAds(context, listener);
    }

    /**
     * Activity onDestroy callback. <b>Call on onDestroy of your main activity.</b>
     * @param activity Activity with active context
     */
    public void onDestroy(Activity activity) {
        DebugLog.dd(LOG_TAG, "onDestroy called");
        if (initSdksAdList != null) {
            for (AdWrapper ad : initSdksAdList) {
                try {
                    ad.destroy(activity);
                } catch (Exception e) {
                    DebugLog.ee(LOG_TAG, "onDestroy", e);
                }
            }
        }

        AdsEnvironment.release();
        initSdksListener = null;
        loadAdsListener = null;
        loadTask = null;

    }

    /**
     * Activity onPause callback. <b>Call on onPause of your main activity.</b>
     * @param activity Activity with active context
     */
    public void onPause(Activity activity) {
        DebugLog.dd(LOG_TAG, "onPause called");
        // Cancelling stops a config fetch that would otherwise finish on a paused activity.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        if (initSdksAdList != null) {
            for (AdWrapper ad : initSdksAdList) {
                try {
                    ad.pause(activity);
                } catch (Exception e) {
                    DebugLog.ee(LOG_TAG, "onPause", e);
                }
            }
        }
        // Saves the pending ads only when a load is unfinished, nothing is playing or ready and
        // the activity is not finishing; isAdReady here may draw an ad from the ready list.
        if (preparedAdsList != null && preparedAdsList.size() > 0 && !adStarted && !activity.isFinishing() && !isAdReady()) {
            DebugLog.dd(LOG_TAG, "saving ads to temp list");
            tempLoadList = Collections.synchronizedList(new ArrayList<AdWrapper>());
            for (AdWrapper ad : preparedAdsList) {
                tempLoadList.add(ad);
            }
            // Ties the saved load to this activity so another activity's onResume does not restart
            // it.
            curActivityId = activity.hashCode();
        }
    }

    /**
     * Activity onResume callback. <b>Call on onResume of your main activity.</b>
     * @param activity Activity with active context
     */
    public void onResume(Activity activity) {
        DebugLog.dd(LOG_TAG, "onResume called");
        if (initSdksAdList != null) {
            for (AdWrapper ad : initSdksAdList) {
                try {
                    ad.resume(activity);
                } catch (Exception e) {
                    DebugLog.ee(LOG_TAG, "onResume", e);
                }
            }
        }
        // Restarts the saved load with the last load listener, reusing external playback when it
        // is set.
        if (curActivityId == activity.hashCode() && tempLoadList != null && tempLoadList.size() > 0 && activity != null) {
            DebugLog.dd(LOG_TAG, "reading ads from temp list");
            curActivityId = 0;
            if (externalVastPlayback != null) {
                loadAds(activity, loadAdsListener, externalVastPlayback);
            } else {
                loadAds(activity, loadAdsListener);
            }
        }
    }

    /**
     * Activity onStart callback. <b>Call on onStart of your main activity.</b>
     * @param activity Activity with active context
     */
    public void onStart(Activity activity) {
        DebugLog.dd(LOG_TAG, "onStart called");
    }

    /**
     * Activity onStop callback. <b>Call on onStop of your main activity.</b>
     * @param activity Activity with active context
     */
    public void onStop(Activity activity) {
        DebugLog.dd(LOG_TAG, "onStop called");
        // Stops the config fetch; unlike onPause it leaves the wrappers alone.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }

    /**
     * Ad playback method
     * @param listener Listener to be informed of result
     */
    public void playAd(PlayAdListener listener) {

        // Sends an error to the listener instead of playing a second ad before the next loadAds.
        if (adStarted) {
            String msg = "Can't play, ad already started.";
            DebugLog.dd(LOG_TAG, msg);
            listener.onAdError(msg);
            return;
        }

        if (chosenAd == null) {
            chooseAd();
        }

        if (chosenAd != null) {
            adStarted = true;
            DebugLog.dd(LOG_TAG, "Playing ad: " + chosenAd.name);
            // After play starts, every other wrapper is stopped and the choice cleared, so the
            // next call draws anew.
            chosenAd.play(listener);
            stopAllRequests(chosenAd);
            chosenAd = null;
        } else {
            String msg = "No ready ads for playing";
            DebugLog.dd(LOG_TAG, msg);
            listener.onAdError(msg);
        }
    }

    /**
     * Method used to preload supported ads beforehead
     * @param context application context
     */
    public void preloadAds(Context context) {
        DebugLog.dd(LOG_TAG, "Preloading ads...");
        // loadAds clears the flag after its pass; the null listener means no result is reported.
        adsPreloaded = true;
        loadAds(context, null);
    }

    /**
     * Used to set/unset playback of VAST ad over external device
     * @param playback Physical VAST playback implementation
     */
    public void setExternalVastPlayback(ExternalVastPlayback playback) {
        // Later loads filter by the stored playback, so it is set or unset too
        externalVastPlayback = playback;
        // With a playback it is set only on cast-capable VAST wrappers; with null it is cleared on
        // all VAST wrappers.
        if (initSdksAdList != null) {
            for (AdWrapper ad : initSdksAdList) {
                if (playback != null) {//used to set it
                    if (ad instanceof VastWrapper && ad.playbackType.isEqualOrAll(PlaybackType.CAST)) {
                        ((VastWrapper) ad).setExternalVastPlayback(playback);
                    }
                } else if (ad instanceof VastWrapper) {//used to unset it
                    ((VastWrapper) ad).setExternalVastPlayback(null);
                }
            }
        } else {
            DebugLog.ee(LOG_TAG, "Sdks list is null");
        }
    }

    /**
     * Sets global playback type
     * @param playbackType playback type
     */
    public void setGlobalPlaybackType(PlaybackType playbackType){
        this.globalPlaybackType = playbackType;
    }

    /**
     * Used to stop all ad requests and terminate their activities
     * @param exceptionAd ad to leave running, may be null
     */
    public void stopAllRequests(AdWrapper exceptionAd) {
        DebugLog.dd(LOG_TAG, "Stop ad requests");
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        if (initSdksAdList != null) {
            synchronized (initSdksAdList) {
                for (int i = 0; i < initSdksAdList.size(); i++) {
                    AdWrapper ad = initSdksAdList.get(i);
                    // A null exceptionAd stops every wrapper; otherwise the match is by equals.
                    // Holding the list's lock keeps size and get consistent while callbacks may
                    // change it.
                    if (ad != null && (exceptionAd == null || !exceptionAd.equals(ad))) {
                        ad.stop();
                    }
                }
            }
        }
    }

}
