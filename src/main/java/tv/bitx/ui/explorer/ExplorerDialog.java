/*
 * Shows a full-screen file browser backed by ImageAdapter and hands the chosen paths to a
 * ResultCallback before dismissing itself. The SelectionMode decides what the adapter lists, which
 * buttons are visible and the title. A single pick comes back through the adapter's
 * OnPathSelectedListener, a multi-selection is read from the adapter when the add button is
 * pressed, and CURRENT_DIRECTORY mode returns the adapter's current directory instead. A long
 * press on a media item opens a context menu that plays, appends, deletes or sends a video to a
 * connected cast session through FfmpegActivity. While the fragment is started, a broadcast
 * receiver reloads the adapter on storage mount and unmount events.
 */
package tv.bitx.ui.explorer;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.videolan.libvlc.util.AndroidUtil;
import org.videolan.vlc.VLCApplication;
import org.videolan.vlc.audio.AudioServiceController;
import org.videolan.vlc.gui.CommonDialogs;
import org.videolan.vlc.gui.video.VideoPlayerActivity;
import org.videolan.vlc.media.MediaDatabase;
import org.videolan.vlc.media.MediaWrapper;
import org.videolan.vlc.util.VLCInstance;
import org.videolan.vlc.util.VLCRunnable;

import tv.bitx.chromecast.FfmpegActivity;
import tv.bitx.media.R;
import tv.bitx.settings.SettingsProvider;
import tv.bitx.ui.torrent.TorrentActivity;
import tv.bitx.util.BitXLog;
import tv.bitx.util.Preconditions;

public class ExplorerDialog extends DialogFragment {
    /**
     * Serves both as the log tag and as the analytics screen name sent in onResume.
     */
    private static final String TAG = "VLC/DirectoryViewDlg";

    /**
     * Set only by newInstance and kept only in this instance, not in the arguments Bundle.
     */
    private SelectionMode selectionMode;
    private boolean singleSelect;
    /**
     * Receives one onResult or onCancel call before each dismiss triggered from the dialog's
     * buttons or the adapter's single-path listener.
     */
    private ResultCallback resultCallback;
    /**
     * Created in onCreateView, so refreshAdapter checks it for null before use.
     */
    private ImageAdapter adapter;
    /**
     * Its icon is switched by changeSelectAllIcon, and it is hidden in single-select and
     * CURRENT_DIRECTORY modes.
     */
    private ImageView selectAllButton;

    /**
     * Any of the storage actions registered in registerMediaReceiver triggers a reload, so the
     * listing follows volumes as they are mounted or removed.
     */
    private final BroadcastReceiver mediaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshAdapter();
        }
    };

    /**
     * Paths arrive as a list even for a single selection, which is wrapped in a one-element list.
     */
    public interface ResultCallback {
        public void onResult(List<String> result);
        public void onCancel();
    }

    /**
     * @param selectionMode      Determines which type of files will be displayed.
     * @param singleSelect       True if only one item can be selected.
     * @param callback           Receives the chosen paths or the cancellation.
     */
    public static DialogFragment newInstance(final SelectionMode selectionMode, final boolean singleSelect,
                                     final ResultCallback callback) {
        // The mode and callback live only in fields, so the instance must come from this factory,
        // and recreating it from the Bundle alone would leave them unset.
        final ExplorerDialog fragment = new ExplorerDialog();
        fragment.selectionMode = Preconditions.checkNotNull(selectionMode);
        fragment.singleSelect = singleSelect;
        fragment.resultCallback = Preconditions.checkNotNull(callback);
        return fragment;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The layout supplies its own title view, so the dialog's title bar is suppressed.
        setStyle(STYLE_NO_TITLE, 0);
        // Retaining the instance keeps the mode, callback and adapter fields across configuration
        // changes, since none of them are saved in the Bundle.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.directory_view_dialog, container, false);
        adapter = new ImageAdapter(getActivity(), selectionMode, singleSelect,
                new ImageAdapter.OnPathSelectedListener() {
                    @Override
                    public void onPathSelected(String path) {
                        // Arrays.asList returns a fixed-size list, so the callback cannot add to
                        // or remove from it.
                        resultCallback.onResult(Arrays.asList(path));
                        ExplorerDialog.this.dismiss();
                    }
                });
        adapter.setExplorerDialog(this);
        final ListView listView = (ListView) view.findViewById(R.id.list);
        listView.setAdapter(adapter);
        // Returning true consumes the long press on non-media rows, so the context menu registered
        // below opens only for media items.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                return !adapter.isMediaItem(position);
            }
        });

        selectAllButton = (ImageView) view.findViewById(R.id.select_all);
        // SRC_IN keeps the icon's shape and replaces its colour with the light primary colour.
        selectAllButton.setColorFilter(getResources().getColor(R.color.primary_color_light),
                PorterDuff.Mode.SRC_IN);
        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapter.toggleSelectAll();
            }
        });

        if (singleSelect) {
            selectAllButton.setVisibility(View.GONE);
        }


        registerForContextMenu(listView);

        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (resultCallback != null) {
                    resultCallback.onCancel();
                }
                ExplorerDialog.this.dismiss();
            }
        });

        final View addButton = view.findViewById(R.id.addButton);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null list from the adapter is reported as a cancel rather than as an empty
                // result.
                ArrayList<String> paths = adapter.getSelectedPaths();
                if (resultCallback != null && paths != null) {
                    resultCallback.onResult(paths);
                } else {
                    resultCallback.onCancel();
                }
                ExplorerDialog.this.dismiss();
            }
        });

        final View selectCurrentDirButton = view.findViewById(R.id.select_current_dir_button);
        selectCurrentDirButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (resultCallback != null) {
                    // The directory string comes from the adapter's current browsing position, not
                    // from any selected rows.
                    resultCallback.onResult(Arrays.asList(adapter.getCurrentDirectory()));
                } else {
                    resultCallback.onCancel();
                }
                ExplorerDialog.this.dismiss();
            }
        });

        if (selectionMode == SelectionMode.CURRENT_DIRECTORY) {
            addButton.setVisibility(View.GONE);
            selectAllButton.setVisibility(View.GONE);

            // Each time the adapter notifies a change, the button is disabled while the adapter
            // reports the root directory, so the root itself cannot be chosen.
            adapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    selectCurrentDirButton.setEnabled(!adapter.isRootDirectory());
                }
            });
        } else {
            selectCurrentDirButton.setVisibility(View.GONE);
        }

        final TextView titleView = (TextView) view.findViewById(com.staticads.R.id.title_view);
        if (selectionMode == SelectionMode.CURRENT_DIRECTORY) {
            titleView.setText(R.string.select_directory);
        } else {
            titleView.setText(R.string.browse_local_files);
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered in onStart and released in onStop so the receiver is active only while
        // visible and never registered twice.
        registerMediaReceiver();
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterMediaReceiver();
    }

    /**
     * True shows the done icon and false the select-all icon.
     */
    public void changeSelectAllIcon(boolean deselect) {
        if (deselect) {
            selectAllButton.setImageResource(R.drawable.ic_done_black_24dp);
        } else {
            selectAllButton.setImageResource(R.drawable.ic_select_all_black_24dp);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        int position = info.position;
        // Relates to context menu long pressed on list item.
        if (adapter.isMediaItem(position)) {
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.directory_view, menu);
            // A dialog's window reports the chosen item to the Dialog, not to this fragment.
            for (int i = 0; i < menu.size(); i++) {
                // Each inflated item forwards its click straight to onContextItemSelected below.
                menu.getItem(i).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        return onContextItemSelected(item);
                    }
                });
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // A fragment that is not user-visible leaves the item to the default handling.
        if (!getUserVisibleHint())
            return super.onContextItemSelected(item);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        if (info == null) {
            return super.onContextItemSelected(item);
        }

        int id = item.getItemId();
        int position = info.position;
        // A null location means the pressed row is not a media item, so there is nothing to act
        // on.
        final String mrl = adapter.getMediaLocation(position);
        if (mrl == null) {
            return super.onContextItemSelected(item);
        }

        if (id == R.id.directory_view_play) {
            playAtPosition(position);
            return true;
        } else if (id == R.id.directory_view_append) {
            AudioServiceController.getInstance().append(mrl);
            return true;
        } else if (id == R.id.directory_view_delete) {
            final FragmentActivity activity = getActivity();
            if (activity == null || activity.isFinishing())
                return super.onContextItemSelected(item);
            // After the delete dialog's callback runs, the list is reloaded so the removed entry
            // disappears.
            CommonDialogs.deleteMedia(activity, mrl, new VLCRunnable() {
                @Override
                public void run(Object obj) {
                    refreshAdapter();
                }
            }).show();
        } else if (id == R.id.directory_view_play_audio) {
            AudioServiceController.getInstance().load(mrl, true);
        } else if (id == R.id.directory_view_play_video) {
            // Check extension
            if (mrl.endsWith(".torrent")) {
                // Torrent files are opened by TorrentActivity with the BitTorrent MIME type, never
                // by the video player.
                Intent intent = new Intent(getActivity(), TorrentActivity.class);
                intent.setAction(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(mrl), "application/x-bittorrent");
                startActivity(intent);
            } else {
                try {
                    // When there is no current cast session, the null result makes isConnected
                    // throw, and the catch starts the local player; so does a session that is not
                    // connected.
                    CastSession castSession = CastContext.getSharedInstance(getActivity().getApplicationContext())
                            .getSessionManager()
                            .getCurrentCastSession();
                    if (castSession.isConnected()) {
                        showChromecastWarning(mrl);
                    } else {
                        VideoPlayerActivity.start(getActivity(), mrl);  // local player
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    VideoPlayerActivity.start(getActivity(), mrl);  // local player
                }
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Decodes the URL-encoded location, retries without its first seven characters if no file
     * exists at the decoded path, and falls back to the local player if the file is still missing
     * or unreadable. The duration comes from the media database, and a missing entry or zero
     * length becomes 1000000 ms, so an unindexed clip is sent as 1000000L with start position 0L.
     */
    private void playWithFfmpeg(String mrl) {
        String path = mrl;
        try {
            path = URLDecoder.decode(mrl, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // Take the path as it is
        }
        File serverFile = new File(path);
        if (!serverFile.exists()) {
            BitXLog.d(TAG, "File doesn't exist!");
            // The shortened path is checked again below, so a second miss still ends in the local
            // player.
            path = path.substring(7);
        }
        serverFile = new File(path);
        if (!serverFile.exists()) {
            BitXLog.d(TAG, "File doesn't exist!");
            VideoPlayerActivity.start(getActivity(), mrl);  // local player
            return;
        }
        if (!serverFile.canRead()) {
            BitXLog.d(TAG, "serverFile is unreadable!");
            VideoPlayerActivity.start(getActivity(), mrl);  // local player
            return;
        }
        String videoPath = serverFile.getAbsolutePath();

        MediaWrapper mediaWrapper = MediaDatabase.getInstance().getMedia(AndroidUtil.PathToUri(videoPath));
        int millis;

        if (mediaWrapper != null) {
            millis = (int) mediaWrapper.getLength();
        } else {
            millis = 0;
        }
        if (millis == 0) {
            millis = 1000000;
        }

        BitXLog.d(TAG, "millis = "+millis);

        Intent ffmpegIntent = new Intent(getActivity(), FfmpegActivity.class);
        ffmpegIntent.putExtra(getActivity().getResources().getString(R.string.video_path_extra_string),
                serverFile.getAbsolutePath());
        ffmpegIntent.putExtra(getActivity().getResources().getString(R.string.ffmpeg_arg_video_duration),
                (long) millis);
        ffmpegIntent.putExtra(getActivity().getResources().getString(R.string.ffmpeg_arg_video_position),
                0L);
        getActivity().startActivity(ffmpegIntent);
    }

    /**
     * Asks only once: the setting is cleared before the dialog is built, so every later call goes
     * straight to playWithFfmpeg. If the activity is gone at that moment, the flag is already
     * cleared and nothing plays.
     */
    private void showChromecastWarning(final String path) {
        SettingsProvider settingsProvider = VLCApplication.getInstance().getSettingsProvider();
        if (settingsProvider.isShowChromecastDialog()) {
            settingsProvider.setShowChromecastDialog(false);
            final FragmentActivity activity = getActivity();
            if (activity == null || activity.isFinishing())
                return;

            new AlertDialog.Builder(activity)
                .setTitle("Chromecast Warning")
                .setMessage("Playing on chromecast is in the experimental phase. Do you want to proceed?")
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Yes sends the file to the cast route, while the negative button plays it
                        // on the device.
                        playWithFfmpeg(path);
                    }
                }).setNegativeButton(R.string.via_local, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    VideoPlayerActivity.start(activity, path);
                }
            }).create().show();
        } else {
            playWithFfmpeg(path);
        }
    }

    /**
     * A video track with a live VLC instance goes to the cast-or-local choice, as the context
     * menu's video item does. Anything else is queued in the audio service together with every
     * media location in the adapter, starting at this item's index. For example, if the list holds
     * a, b and c and b is pressed, playback loads all three starting at index 1.
     */
    private void playAtPosition(int position) {
        AudioServiceController asc = AudioServiceController.getInstance();
        String mrl = adapter.getMediaLocation(position);
        if (VLCInstance.get() != null && VLCApplication.getInstance().hasVideoTrack(mrl)) {
            try {
                // A missing session makes isConnected throw, and the Throwable catch then starts
                // the local player.
                CastSession castSession = CastContext.getSharedInstance(getActivity().getApplicationContext())
                        .getSessionManager()
                        .getCurrentCastSession();
                if (castSession.isConnected()) {
                    showChromecastWarning(mrl);
                } else {
                    VideoPlayerActivity.start(getActivity(), mrl);  // local player
                }
            } catch (Throwable e) {
                e.printStackTrace();
                VideoPlayerActivity.start(getActivity(), mrl);  // local player
            }
        } else {
            List<String> mediaPaths = adapter.getMediaLocations();
            asc.load(mediaPaths, mediaPaths.indexOf(mrl));
        }
    }

    @Override
    public void onResume() {
        // The window is widened to fill the screen on every resume, so the dialog stays
        // full-screen after returning from another activity.
        final ViewGroup.LayoutParams attributes = getDialog().getWindow().getAttributes();
        attributes.width = ViewGroup.LayoutParams.MATCH_PARENT;
        attributes.height = ViewGroup.LayoutParams.MATCH_PARENT;
        getDialog().getWindow().setAttributes((WindowManager.LayoutParams) attributes);

        super.onResume();
        // Each resume records a screen view under TAG with the application's tracker.
        final Tracker t = ((VLCApplication) getActivity().getApplication())
                .getTracker(VLCApplication.TrackerName.APP_TRACKER);
        t.setScreenName(TAG);
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    // Reloads the adapter's contents.
    private void refreshAdapter() {
        if (adapter != null) {
            adapter.refresh();
        }
    }

    private void registerMediaReceiver() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        // Storage broadcasts carry file: data URIs, and without this scheme the filter would match
        // none of them.
        filter.addDataScheme("file");
        getActivity().registerReceiver(mediaReceiver, filter);
    }

    private void unregisterMediaReceiver() {
        getActivity().unregisterReceiver(mediaReceiver);
    }


    /**
     * CURRENT_DIRECTORY changes the dialog's buttons and title, and every mode is also passed to
     * the adapter to choose which files it lists.
     */
    public enum SelectionMode {
        AUDIO_FILES,
        VIDEO_FILES,
        TORRENT_FILES,
        SUBTITLE_FILES,
        CURRENT_DIRECTORY
    }
}
