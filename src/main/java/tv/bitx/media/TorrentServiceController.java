/*
 * Keeps one shared controller that sends commands to TorrentService as started-service Intents and
 * turns the service's broadcasts into calls on a TorrentServiceCallback. A caller starts a
 * download with startDownload, registers a receiver with registerBroadcastReceiver so the
 * service's broadcasts reach its callback, then steers the service with the thread and download
 * commands. Each received broadcast replaces the cached torrentData, and a FINISHED_DOWNLOAD
 * broadcast sets downloadFinished. While downloadFinished is set, most commands are not sent and
 * getTorrentData answers from the cache; the next startDownload clears it. Any Context that
 * registers or asks for data must implement TorrentServiceCallback, because the code casts it.
 */
package tv.bitx.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;

import tv.bitx.model.TorrentData;

/**
 * The service controller class, it registers broadcast receivers, translates Intents into commands
 * and calls the proper methods in the corresponding receivers
 */
public class TorrentServiceController {

    /**
     * Delivered to the callback as periodicUpdate only when the receiver was created with register
     * set to true.
     */
    public static final String TORRENT_SERVICE_ACTION_PERIODIC_UPDATE = "tv.bitx.media.periodic_update";

    /**
     * This action and the ones down to STOP_TORRENT_BUFFERING_THREAD are sent to TorrentService by
     * the matching command methods below, not listened for.
     */
    public static final String TORRENT_SERVICE_ACTION_START_UPDATE_THREAD = "tv.bitx.media.start_update_thread";

    public static final String TORRENT_SERVICE_ACTION_STOP_UPDATE_THREAD = "tv.bitx.media.stop_update_thread";

    public static final String TORRENT_SERVICE_ACTION_START_TORRENT_DOWNLOAD = "tv.bitx.media.start_torrent_download";

    public static final String TORRENT_SERVICE_ACTION_STOP_TORRENT_DOWNLOAD = "tv.bitx.media.stop_torrent_download";

    public static final String TORRENT_SERVICE_ACTION_GET_DATA = "tv.bitx.media.get_data";

    public static final String TORRENT_SERVICE_ACTION_START_TORRENT_BUFFERING_THREAD = "tv.bitx.media.start_torrent_buffering_thread";

    public static final String TORRENT_SERVICE_ACTION_SEEK_TORRENT_BUFFERING_THREAD = "tv.bitx.media.seek_torrent_buffer_thread";

    public static final String TORRENT_SERVICE_ACTION_STOP_TORRENT_BUFFERING_THREAD = "tv.bitx.media.stop_torrent_buffering_thread";

    /**
     * Sent by setContextClass, with the class carried in the extra "bla".
     */
    public static final String TORRENT_SERVICE_ACTION_SET_CONTEXT = "tv.bitx.media.set_context";

    /**
     * Listened for and forwarded to play; also the action shown as the example for startDownload.
     */
    public static final String TORRENT_SERVICE_ACTION_START = "tv.bitx.media.start";

    public static final String TORRENT_SERVICE_ACTION_SET_DATA = "tv.bitx.media.set_data";

    public static final String TORRENT_SERVICE_ACTION_SHOW_ALERT_DIALOG_WIFI = "tv.bitx.media.show_dialog_wifi";

    public static final String TORRENT_SERVICE_ACTION_SHOW_ALERT_DIALOG_INTERNET = "tv.bitx.media.show_dialog_internet";

    public static final String TORRENT_SERVICE_ACTION_SHOW_ALERT_DIALOG_SDCARD = "tv.bitx.media.show_dialog_sdcard";

    public static final String TORRENT_SERVICE_ACTION_FINISHED_DOWNLOAD = "tv.bitx.media.finished_download";

    public static final String TORRENT_SERVICE_ACTION_REMOTE_STOP = "tv.bitx.media.remote_stop";

    public static final String TORRENT_SERVICE_ACTION_INVALIDATE_OPTIONS_MENU = "tv.bitx.media.invalidate_options_menu";

    /**
     * Extra key under which startDownload stores the boolean isAudio flag.
     */
    public static final String TORRENT_SERVICE_IS_AUDIO = "tv.bitx.media.is_audio";

    /**
     * The Context the current receiver is registered on, and the one later calls compare against;
     * stopService sets it to null once unregistering succeeds.
     */
    private Context context;

    /**
     * Gates forwarding to the callback; the Android receiver can stay registered while this is
     * false.
     */
    private boolean receiverRegistered;

    private BroadcastReceiver broadcastReceiver;

    /**
     * The last parcelable read from any broadcast; getTorrentData returns it once the download has
     * finished.
     */
    private TorrentData torrentData;

    /**
     * Set by a FINISHED_DOWNLOAD broadcast and cleared by startDownload; most command methods
     * check it before sending anything.
     */
    private boolean downloadFinished;

    /**
     * The callback interface for all the activity listening to events.
     */
    public interface TorrentServiceCallback {

        public void setReceiverRegistered(boolean registered);

        public boolean getReceiverRegistered();

        public void invalidateOptMenu(TorrentData data);

        public void periodicUpdate(TorrentData data);

        public void play(TorrentData data);

        public void showDialogWifi(TorrentData data);

        public void setTorrentData(TorrentData data);

        public void showDialogInternet(TorrentData data);

        public void showDialogSdCard(TorrentData data);
    }

    private static TorrentServiceController instance;

    /**
     * Created on the first call and reused afterwards, so the receiver, cache and flags stay
     * shared by every caller.
     */
    public static TorrentServiceController getInstance() {
        if (instance == null) {
            instance = new TorrentServiceController();
        }
        return instance;
    }

    /**
     * Starts downloading a torrent
     * 
     * @param context the current context
     * @param action the action e.g. TorrentServiceController.TORRENT_SERVICE_ACTION_START
     * @param torrentSource the torrent source uri
     */
    public void startDownload(Context context, String action, Uri torrentSource) {
        // Same as the four-argument form with isAudio set to false.
        startDownload(context, action, torrentSource, false);
    }

    /**
     * Starts downloading a torrent
     * 
     * @param context the current context
     * @param action the action e.g. TorrentServiceController.TORRENT_SERVICE_ACTION_START
     * @param torrentSource the torrent source uri
     * @param isAudio whether the torrent is audio
     */
    public void startDownload(Context context, String action, Uri torrentSource,
            boolean isAudio) {
        // A new download is not finished yet.
        downloadFinished = false;
        // An explicit Intent to TorrentService; the source goes in the Intent data and isAudio in
        // an extra, and each startService call arrives at the service as a separate command.
        Intent intent = new Intent(context, TorrentService.class);
        intent.setAction(action);
        intent.setData(torrentSource);
        intent.putExtra(TORRENT_SERVICE_IS_AUDIO, isAudio);
        context.startService(intent);
    }

    /**
     * Destroys the TorrentService
     * 
     * @param context the current context
     */
    public void stopService(Context context) {
        // If the receiver was never registered, or is already gone, unregisterReceiver throws; the
        // Throwable is swallowed, so receiverRegistered and the stored context keep their values,
        // but the service is still stopped below.
        try {
            context.unregisterReceiver(broadcastReceiver);
            this.receiverRegistered = false;
            this.context = null;
        } catch (Throwable t) {
        }
        context.stopService(new Intent(context, TorrentService.class));
    }

    /**
     * Registers a broadcast receiver for controlling the lifecycle
     * 
     * @param context the current context
     * @param register whether to also listen for periodic updates and options menu invalidation
     */
    public void registerBroadcastReceiver(Context context, boolean register) {
        try {
            // A receiver held by a different Context is unregistered and a new one is built below.
            // If the same Context calls again, forwarding is only re-enabled and the method
            // returns, so that call's register argument does not change the existing filter. For
            // example, A registers and then B registers: A's receiver is removed and B gets a new
            // one.
            if (this.context != null && !context.equals(this.context)) {
                if (this.context != null) {
                    this.context.unregisterReceiver(broadcastReceiver);
                    this.receiverRegistered = false;
                }
            } else if (this.context != null) {
                this.receiverRegistered = true;
                return;
            }
        } catch (Throwable t) {
        }

        // Lets the anonymous receiver read and write this controller's fields.
        final TorrentServiceController controller = this;
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Runs before the switch for every action, so even a broadcast that is not
                // forwarded (or that carries no extra, which gives null) replaces the cached data.
                controller.torrentData = intent
                        .getParcelableExtra("tv.bitx.media.pro.torrent_data");
                switch (action) {
                    case TORRENT_SERVICE_ACTION_START:
                        // The Context passed to onReceive is the one the receiver was registered
                        // on; each forwarding branch depends on it implementing
                        // TorrentServiceCallback and on forwarding being enabled.
                        if (controller.receiverRegistered) {
                            ((TorrentServiceCallback) context).play(controller.torrentData);
                        }
                        break;

                    case TORRENT_SERVICE_ACTION_SET_DATA:
                        if (controller.receiverRegistered) {
                            ((TorrentServiceCallback) context)
                                    .setTorrentData(controller.torrentData);
                        }
                        break;

                    case TORRENT_SERVICE_ACTION_PERIODIC_UPDATE:
                        if (controller.receiverRegistered) {
                            ((TorrentServiceCallback) context)
                                    .periodicUpdate(controller.torrentData);
                        }
                        break;

                    case TORRENT_SERVICE_ACTION_INVALIDATE_OPTIONS_MENU:
                        if (controller.receiverRegistered) {
                            ((TorrentServiceCallback) context)
                                    .invalidateOptMenu(controller.torrentData);
                        }
                        break;

                    case TORRENT_SERVICE_ACTION_SHOW_ALERT_DIALOG_WIFI:
                        if (controller.receiverRegistered) {
                            ((TorrentServiceCallback) context)
                                    .showDialogWifi(controller.torrentData);
                        }
                        break;

                    case TORRENT_SERVICE_ACTION_SHOW_ALERT_DIALOG_INTERNET:
                        if (controller.receiverRegistered) {
                            ((TorrentServiceCallback) context)
                                    .showDialogInternet(controller.torrentData);
                        }
                        break;

                    case TORRENT_SERVICE_ACTION_SHOW_ALERT_DIALOG_SDCARD:
                        if (controller.receiverRegistered) {
                            ((TorrentServiceCallback) context)
                                    .showDialogSdCard(controller.torrentData);
                        }
                        break;

                    case TORRENT_SERVICE_ACTION_FINISHED_DOWNLOAD:
                        // startDownload resets this flag. Until then the singleton skips most
                        // service commands and serves cached data.
                        controller.downloadFinished = true;
                        break;

                    default:
                        break;
                }
            }
        };

        // These six actions are always listened for; the periodic update and options-menu actions
        // are added only when register is true.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(TORRENT_SERVICE_ACTION_START);
        intentFilter.addAction(TORRENT_SERVICE_ACTION_SET_DATA);
        intentFilter.addAction(TORRENT_SERVICE_ACTION_SHOW_ALERT_DIALOG_WIFI);
        intentFilter.addAction(TORRENT_SERVICE_ACTION_SHOW_ALERT_DIALOG_INTERNET);
        intentFilter.addAction(TORRENT_SERVICE_ACTION_SHOW_ALERT_DIALOG_SDCARD);
        intentFilter.addAction(TORRENT_SERVICE_ACTION_FINISHED_DOWNLOAD);
        if (register) {
            intentFilter.addAction(TORRENT_SERVICE_ACTION_PERIODIC_UPDATE);
            intentFilter.addAction(TORRENT_SERVICE_ACTION_INVALIDATE_OPTIONS_MENU);
        }
        try {
            // Stores the new Context before registering, so the next call can tell whether the
            // same Context is registering again.
            if (this.context == null || !context.equals(this.context)) {
                this.context = context;
                // The export flag exists only from API 33 (TIRAMISU); RECEIVER_NOT_EXPORTED limits
                // the receiver to broadcasts from this app or the system.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    context.registerReceiver(broadcastReceiver, intentFilter,
                            Context.RECEIVER_NOT_EXPORTED);
                } else {
                    context.registerReceiver(broadcastReceiver, intentFilter);
                }
                // Set only when registration returned normally; if it threw, the swallowed
                // Throwable leaves the flag as it was.
                this.receiverRegistered = true;
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Registers a broadcast receiver for controlling the lifecycle
     */
    public void registerBroadcastReceiver(Context context) {
        // Registers without periodic updates or options-menu invalidation.
        registerBroadcastReceiver(context, false);
    }

    /**
     * Stops forwarding received broadcasts to the callback
     */
    public void unregisterBroadcastReceiver(Context context) {
        // Only stops forwarding: the Android receiver stays registered, so torrentData and
        // downloadFinished keep changing. A later registerBroadcastReceiver call from the same
        // Context takes the early return and turns forwarding back on.
        receiverRegistered = false;
    }

    /**
     * Retrieves the current torrent data
     * 
     * @param context the current context
     */
    public void getTorrentData(Context context) {
        // After the download finishes, the cached data goes straight to the callback. Otherwise
        // the service is asked for the data, and any answer can only arrive later through a
        // broadcast.
        if (downloadFinished) {
            ((TorrentServiceCallback) context).setTorrentData(this.torrentData);
        } else {
            Intent intent = new Intent(context, TorrentService.class);
            intent.setAction(TORRENT_SERVICE_ACTION_GET_DATA);
            context.startService(intent);
        }
    }

    /**
     * Stops the current torrent download
     * 
     * @param context the current context
     */
    public void stopTorrentDownload(Context context) {
        // This method and the thread commands below send nothing once the download has finished.
        if (!downloadFinished) {
            Intent intent = new Intent(context, TorrentService.class);
            intent.setAction(TORRENT_SERVICE_ACTION_STOP_TORRENT_DOWNLOAD);
            context.startService(intent);
        }
    }

    /**
     * Starts back the current torrent download
     * 
     * @param context the current context
     */
    public void startTorrentDownload(Context context) {
        if (!downloadFinished) {
            Intent intent = new Intent(context, TorrentService.class);
            intent.setAction(TORRENT_SERVICE_ACTION_START_TORRENT_DOWNLOAD);
            context.startService(intent);
        }
    }

    /**
     * Stops the torrent update thread
     * 
     * @param context the current context
     */
    public void stopUpdateThread(Context context) {
        if (!downloadFinished) {
            Intent intent = new Intent(context, TorrentService.class);
            intent.setAction(TORRENT_SERVICE_ACTION_STOP_UPDATE_THREAD);
            context.startService(intent);
        }
    }

    /**
     * Starts the torrent update thread
     * 
     * @param context the current context
     */
    public void startUpdateThread(Context context) {
        if (!downloadFinished) {
            Intent intent = new Intent(context, TorrentService.class);
            intent.setAction(TORRENT_SERVICE_ACTION_START_UPDATE_THREAD);
            context.startService(intent);
        }
    }

    /**
     * Starts the torrent buffering thread
     * 
     * @param context the current context
     */
    public void startTorrentBufferingThread(Context context) {
        if (!downloadFinished) {
            Intent intent = new Intent(context, TorrentService.class);
            intent.setAction(TORRENT_SERVICE_ACTION_START_TORRENT_BUFFERING_THREAD);
            context.startService(intent);
        }
    }

    /**
     * Seeks the torrent buffering thread
     * 
     * @param context the current context
     */
    public void seekTorrentBufferingThread(Context context, int start) {
        // The position goes in the extra "seekedProgress"; this class does not define its units.
        if (!downloadFinished) {
            Intent intent = new Intent(context, TorrentService.class);
            intent.setAction(TORRENT_SERVICE_ACTION_SEEK_TORRENT_BUFFERING_THREAD);
            intent.putExtra("seekedProgress", start);
            context.startService(intent);
        }
    }

    /**
     * Stops the torrent buffering thread
     * 
     * @param context the current context
     */
    public void stopTorrentBufferingThread(Context context) {
        // Not checked against downloadFinished, so this command is sent even after the download
        // has finished.
        Intent intent = new Intent(context, TorrentService.class);
        intent.setAction(TORRENT_SERVICE_ACTION_STOP_TORRENT_BUFFERING_THREAD);
        context.startService(intent);
    }

    /**
     * Sets the context class to send the broadcast Intent to
     * 
     * @param context the current context
     * @param contextClass the context class
     */
    public void setContextClass(Context context, Class contextClass) {
        // The Class object goes into the Intent as a Serializable extra under "bla"; it is sent
        // whether or not the download has finished.
        Intent intent = new Intent(context, TorrentService.class);
        intent.setAction(TORRENT_SERVICE_ACTION_SET_CONTEXT);
        intent.putExtra("bla", contextClass);
        context.startService(intent);
    }
}
