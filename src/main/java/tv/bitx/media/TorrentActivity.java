/*
 * Shows the download progress of one torrent and starts its playback. On resume the activity
 * registers with TorrentServiceController and either starts the download once from the intent's
 * action and URI or asks for the current data. The controller answers through setTorrentData and
 * periodicUpdate, which store torrentData and redraw through displayFileInfo on the UI thread. The
 * play button or the controller's play callback lead to startPlayback, which launches
 * FfmpegActivity when the cast check passes and falls back to VideoPlayerActivity when it throws.
 * Across recreation the large objects go into static fields of VLCApplication and only flags go
 * into the Bundle.
 */
package tv.bitx.media;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.util.ArrayList;

import org.videolan.libvlc.Media;
import org.videolan.vlc.MediaDatabase;
import org.videolan.vlc.VLCApplication;
import org.videolan.vlc.gui.PreferencesActivity;
import org.videolan.vlc.gui.video.VideoPlayerActivity;

import tv.bitx.chromecast.FfmpegActivity;
import tv.bitx.helpers.TorrentShareHelper;
import tv.bitx.model.FileData;
import tv.bitx.model.Globals;
import tv.bitx.model.TorrentData;
import tv.bitx.util.Utils;

public class TorrentActivity extends ActionBarActivity implements TorrentServiceController.TorrentServiceCallback {
	/**
	 * Read from the "torrent_preload" preference in initState, default 25. It is multiplied by
	 * bytesPerMegabyte into a long before being compared with downloaded byte counts.
	 */
	public static int PRELOAD_SIZE; // MegaBytes
	/**
	 * 1,048,576 bytes, so the default of 25 gives a buffering threshold of 26,214,400 bytes.
	 */
	private long bytesPerMegabyte = 1024 * 1024;
	private Tracker tracker;

	/**
	 * Replaced by every controller callback and null until the first one arrives; displayFileInfo
	 * is only called once it is non-null.
	 */
	private TorrentData torrentData;
	private TextView movieNameView;
	private TextView fileNameView;
	private TextView statusView;
	private TextView seedsView;
	private TextView speedView;
	private TextView sizeView;
	private TextView messageView;
	private LinearLayout downloadStatsLayout;
	private ProgressBar progressBar;
	private ImageButton playButton;
	private ProgressBar playProgress;
	private VideoCastManager castManager;
	public MenuItem mediaRouteMenuItem;
	
	/**
	 * Set by startPlayback. While true, displayFileInfo leaves the play button hidden, and
	 * onResume clears it so the button can appear again.
	 */
	private boolean videoStartTriggered;
	private boolean videoStarted;
	/**
	 * Set once a "Buffering" state has been drawn. From then on the "Downloading" branch keeps the
	 * play button hidden and the spinner visible.
	 */
	private boolean fileWasBuffering;
	private boolean isTorrentFromWeb;
	private boolean isMagnet;
	/**
	 * Set when the user pauses through the status view; periodicUpdate still stores data but skips
	 * redrawing while it is true.
	 */
	private boolean userStopped;
	/**
	 * Owned by the controller through setReceiverRegistered and getReceiverRegistered, and kept
	 * across recreation under the key "registred_receiver", which must match in both places.
	 */
	private boolean registeredReceiver;
	private boolean magnetTorrentSaved;
	
	private String intentAction;
	private Uri uri;
	
	private int movieFileIndex;
	
	private ArrayList<FileData> files;
	private ShareDialog shareDialog;
	private MenuItem shareMenuItem;
	/**
	 * Together with playRequested, this decides in onResume whether a new download starts or only
	 * the current data is fetched.
	 */
	private boolean downloadStarted;
	private boolean playRequested;
	
	private int curDownloadFile;
	
	/**
	 * Shared by both buttons of the exit dialog; only the positive button acts, going through
	 * onBackPressed so the service is stopped too.
	 */
	private final DialogInterface.OnClickListener exitDialogListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which){
			case DialogInterface.BUTTON_POSITIVE:
				onBackPressed();
				break;

			case DialogInterface.BUTTON_NEGATIVE:
				//No button clicked
				break;
			}
		}
	};	

	/**
	 * initState and initViews run first and reset everything, so the restore from the Bundle
	 * afterwards overrides those defaults, including the visibility that initViews set on the play
	 * controls.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.torrent_activity);
		initState();
		initViews();

		String moviePath=Globals.TORRENT_SAVE_LOCATION;

		if(savedInstanceState != null) {
			// Both the Bundle flag and the static copy must be present; after the process was
			// recreated the flag can be true while the static is null, and then the field stays
			// null.
			if (savedInstanceState.getBoolean("saved_torrent_data", false) && VLCApplication.saved_torrent_data != null) {
				this.torrentData = new TorrentData(VLCApplication.saved_torrent_data);
			}
			if (savedInstanceState.getBoolean("saved_files_data", false) && VLCApplication.saved_files_data != null) {
				this.files = new ArrayList<FileData>(VLCApplication.saved_files_data);
			}
			// Pairs with the uri.toString() stored in onSaveInstanceState.
			this.uri = Uri.parse(savedInstanceState.getString("uri"));
			this.movieFileIndex = savedInstanceState.getInt("movieFileIndex", -1);
			this.registeredReceiver = savedInstanceState.getBoolean("registred_receiver", false);

			this.videoStartTriggered = savedInstanceState.getBoolean("videoStartTriggered", false);
			this.videoStarted = savedInstanceState.getBoolean("videoStarted", false);
			this.fileWasBuffering = savedInstanceState.getBoolean("fileWasBuffering", false);
			this.isTorrentFromWeb = savedInstanceState.getBoolean("isTorrentFromWeb", false);
			this.isMagnet = savedInstanceState.getBoolean("isMagnet", false);
			this.magnetTorrentSaved = savedInstanceState.getBoolean("magnetTorrentSaved", false);
			this.playButton.setVisibility(savedInstanceState.getBoolean("playButtonVisible") ? View.VISIBLE : View.GONE);
			this.playProgress.setVisibility(savedInstanceState.getBoolean("playProgressVisible") ? View.VISIBLE : View.GONE);
			this.curDownloadFile = savedInstanceState.getInt("curDownloadFile", -1);
		} else {
			// Fresh start: the URI and action are consumed later by startDownload in onResume.
			Intent intent = getIntent();			
			uri = intent.getData();
			intentAction = intent.getAction();
		}
	}
	
	/**
	 * Resets all state and takes the new intent's URI, so the onResume that follows starts a fresh
	 * download for it.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		
		initState();
		initViews();

		uri = intent.getData();
		intentAction = intent.getAction();

		downloadStarted = false;
	}
	
	/**
	 * Binds the views, applies fonts loaded from assets and clears all texts. The status view
	 * doubles as a pause and resume toggle.
	 */
	private void initViews() {
		Typeface robotoCondensedRegularTypeface = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Regular.ttf");
		Typeface typefaceMovieName = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Bold.ttf");
		
		this.movieNameView = (TextView) findViewById(R.id.movie_name);		
		this.movieNameView.setTypeface(typefaceMovieName);
		this.movieNameView.setText("");
		
		this.fileNameView = (TextView) findViewById(R.id.file_name);
		this.fileNameView.setTypeface(robotoCondensedRegularTypeface);
		this.fileNameView.setText("");
		
		Typeface typefaceRobotoLight = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");

		this.statusView = (TextView) findViewById(R.id.status);
		this.statusView.setTypeface(typefaceRobotoLight);
		this.statusView.setText(this.getResources().getString(R.string.preparing));
		
		final TorrentActivity activity = this;
		this.statusView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Clicks are ignored until the first torrent data has arrived.
				if(activity.torrentData != null){
					switch (activity.torrentData.status) {
						// Resume: the status is set locally before the controller reports back,
						// and only the update thread is restarted.
						case STOPPED:
							activity.userStopped = false;
							
							activity.torrentData.status = TorrentData.TorrentDownloadStatus.DOWNLOADING;
							statusView.setBackgroundResource(R.drawable.blue_border);
							
							TorrentServiceController.getInstance().startUpdateThread(activity);
							break;
						// Pause: updates stop first, and userStopped also blocks redraws, so a
						// late periodic update cannot overwrite the STOPPED status set below.
						case DOWNLOADING:
						case PRELOADING:
							activity.userStopped = true;

							TorrentServiceController.getInstance().stopUpdateThread(activity);
						
							if(activity.torrentData != null && (activity.torrentData.status == TorrentData.TorrentDownloadStatus.PRELOADING || activity.torrentData.status == TorrentData.TorrentDownloadStatus.DOWNLOADING)){
								activity.torrentData.status = TorrentData.TorrentDownloadStatus.STOPPED;
								statusView.setBackgroundResource(R.drawable.red_border);
								
								TorrentServiceController.getInstance().stopTorrentDownload(activity);
							}
							
							break;
						// ADDED, DONE and ERROR make the status view inert.
						default:
							break;
					}
				}
			}
		});

		this.seedsView = (TextView) findViewById(R.id.file_seeds);
		this.sizeView = (TextView) findViewById(R.id.file_size);
		this.speedView = (TextView) findViewById(R.id.file_speed);

		this.seedsView.setTypeface(robotoCondensedRegularTypeface);
		this.sizeView.setTypeface(robotoCondensedRegularTypeface);
		this.speedView.setTypeface(robotoCondensedRegularTypeface);
		
		this.seedsView.setText("");
		this.sizeView.setText("");
		this.speedView.setText("");

		Typeface typefaceRobotoBold = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Bold.ttf");
		
		this.messageView = (TextView) findViewById(R.id.file_message);
		this.messageView.setVisibility(View.GONE);
		this.messageView.setTypeface(typefaceRobotoBold);
		this.messageView.setText("");

		this.progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		this.progressBar.setVisibility(View.GONE);
		// Progress is always expressed as a percentage from 0 to 100.
		this.progressBar.setMax(100);

		this.playButton = (ImageButton) findViewById(R.id.button_play);
		this.playButton.setVisibility(View.GONE);
		this.playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				//Track the click event
				Tracker tracker = ((VLCApplication) getApplication()).getTracker(VLCApplication.TrackerName.APP_TRACKER);
				tracker.setScreenName("TorrentActivity");
				tracker.send(new HitBuilders.EventBuilder("torrent_video", "video_start_initiated_via_button_click").build());
	
				// Disabled so a second tap cannot start playback twice; onResume enables it again.
				playButton.setEnabled(false);
				startPlayback();			
			}
		});
		this.playProgress = (ProgressBar) findViewById(R.id.progress_play);
		this.playProgress.setVisibility(View.GONE);
		
		this.downloadStatsLayout = (LinearLayout) findViewById(R.id.download_stats); 
		
	}

	/**
	 * Sends an analytics screen view, initializes the Facebook SDK before creating the ShareDialog
	 * that depends on it, and resets every flag and index to its start value.
	 */
	private void initState() {
		// Initialize Google Analytics and send tracking view data
		VLCApplication application = (VLCApplication) getApplication();
		tracker = application.getTracker(
				VLCApplication.TrackerName.APP_TRACKER);
		tracker.setScreenName("TorrentActivity");
		tracker.send(new HitBuilders.AppViewBuilder().build());
		
		TorrentManager.getInstance();
		
		FacebookSdk.sdkInitialize(getApplicationContext());
		shareDialog = new ShareDialog(this);
        this.uri=null;
     
        String str_preload = VLCApplication.preferences.getString("torrent_preload", "25");
        // An empty preference falls back to "25"; a non-numeric string would make Integer.valueOf
        // throw NumberFormatException.
        PRELOAD_SIZE = Integer.valueOf(str_preload.isEmpty() ? "25" : str_preload);
        this.movieFileIndex = -1;
		this.torrentData = null;
		this.files = null;
		this.videoStartTriggered = false;
		this.videoStarted = false;
		this.fileWasBuffering = false;
		this.isTorrentFromWeb = false;
		this.isMagnet = false;
		this.magnetTorrentSaved = false;
		
		this.curDownloadFile = -1;
		
		downloadStarted = false;
		playRequested = false;
		userStopped = false;
	}

	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) { 
		super.onActivityResult(requestCode, resultCode, intent); 
	}	

	/**
	 * Builds the local path, checks that the file is readable and launches FfmpegActivity with
	 * path, duration and a start position of 0, then finishes. A missing or unreadable file is
	 * only logged, and the activity stays with its spinner showing.
	 */
	public void onClickChromecast() 
	{
    	String localFilePath = Globals.TORRENT_SAVE_LOCATION + torrentData.getFilePath();
    	try {
    		// URL-decoding turns sequences such as "%20" into a space, and URLDecoder also turns
    		// '+' into a space.
    		localFilePath = URLDecoder.decode(localFilePath, "UTF-8");
    	}
    	catch(UnsupportedEncodingException ex) {
    		ex.printStackTrace();
    	}
    	
		File serverFile = new File(localFilePath);
		if (!serverFile.exists()) {
			 Log.d("TorrentActivity", "File doesn't exist!");
		} else if (!serverFile.exists()) {
			Log.d("TorrentActivity", "File doesn't exist!");
		} 	else if (!serverFile.canRead()) {
			Log.d("TorrentActivity", "serverFile is unreadable!");
		} else {

			String filePath = serverFile.getAbsolutePath();
			
			// torrentData.length is the file's size in bytes, not a duration, so the length comes
			// from the media database.
			int millis = 0;
			// check length and get it only if it is needed
			if(millis <= 0){
				// Length in milliseconds from the media database; it stays 0 when the file is not
				// known there.
				Media media = MediaDatabase.getInstance().getMedia(filePath);
				if (media != null) {
					millis= (int)media.getLength();
				}
			}
			
			// Unknown durations and those above 10 hours (36,000,000 ms) become 4 hours
			// (14,400,000 ms).
			if(millis<=0 || millis>10 * 60 * 60 * 1000){
				millis= 4 * 60 * 60 * 1000;
			}
			Log.d("TorrentActivity", "millis = " + millis);
			
			// The metadata is handed to the next screen through the application singleton, not
			// through the intent.
			if(this.torrentData==null){
				VLCApplication.getInstance().setMetaData(null);
			} else{
				VLCApplication.getInstance().setMetaData(this.torrentData.metaData);
			}
			
		    Intent ffmpegIntent = new Intent(this,FfmpegActivity.class);
			ffmpegIntent.putExtra(getResources().getString(R.string.video_path_extra_string), serverFile.getAbsolutePath());
			ffmpegIntent.putExtra(getResources().getString(R.string.ffmpeg_arg_video_duration), (long) millis);
			ffmpegIntent.putExtra(getResources().getString(R.string.ffmpeg_arg_video_position), 0L);
			startActivity(ffmpegIntent);

			finish();
		}
    }	
	
	/**
	 * The data objects are copied into VLCApplication statics, which only survive while the
	 * process does; the Bundle carries flags that tell onCreate whether to read them.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.torrentData != null) {
			VLCApplication.saved_torrent_data = new TorrentData(this.torrentData);
			outState.putBoolean("saved_torrent_data", true);
		}
		if (this.files != null) {
			VLCApplication.saved_files_data = new ArrayList<FileData>(this.files);
			outState.putBoolean("saved_files_data", true);
		}
		outState.putBoolean("registred_receiver", this.registeredReceiver);
		
		outState.putString("uri", this.uri.toString());
		outState.putInt("movieFileIndex", this.movieFileIndex);
		outState.putBoolean("videoStartTriggered", this.videoStartTriggered);
		outState.putBoolean("videoStarted", this.videoStarted);
		outState.putBoolean("fileWasBuffering", this.fileWasBuffering);
		outState.putBoolean("isTorrentFromWeb", this.isTorrentFromWeb);
		outState.putBoolean("isMagnet", this.isMagnet);
		outState.putBoolean("magnetTorrentSaved", this.magnetTorrentSaved);
		outState.putBoolean("playButtonVisible", this.playButton.getVisibility() == View.VISIBLE);
		outState.putBoolean("playProgressVisible", this.playProgress.getVisibility() == View.VISIBLE);
		outState.putInt("orientation", getWindowManager().getDefaultDisplay().getRotation());

		outState.putInt("curDownloadFile", this.curDownloadFile);
	}

	/**
	 * The share item is visible only when the torrent has a share URL, and the cast route button
	 * is added through VideoCastManager.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		Log.d("SHARE", "onCreateOptionsMenu");
		
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.torrent, menu);

		shareMenuItem = menu.findItem(R.id.action_share);
		if(this.torrentData !=null && this.torrentData.shareUrl !=null){
			shareMenuItem.setVisible(true);
		} else{
			shareMenuItem.setVisible(false);
		}

		castManager = VideoCastManager.getInstance();
        mediaRouteMenuItem = castManager.addMediaRouterButton(menu, R.id.media_route_menu_item); 
		
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Runs every time the menu is shown, so the share item follows shareUrl once invalidateOptMenu
	 * requests a refresh.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Log.d("SHARE", "onPrepareOptionsMenu");
		
		MenuItem shareMenuItem = menu.findItem(R.id.action_share);
		if(this.torrentData !=null && this.torrentData.shareUrl !=null){
			shareMenuItem.setVisible(true);
		} else{
			shareMenuItem.setVisible(false);
		}
		
	    return true;
	}
	
	/**
	 * Both share actions also send an analytics event with the category "share_click".
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Handle item selection
		boolean res = false;
		int id = item.getItemId();
		if (id == R.id.action_share_other) {
			TorrentShareHelper.getInstance().createNormaleShare(torrentData, this);
			
			//Track the click event
			VLCApplication application = (VLCApplication) getApplication();
			Tracker tracker = application.getTracker(
					VLCApplication.TrackerName.APP_TRACKER);
			tracker.setScreenName("TorrentActivity");
			tracker.send(new HitBuilders.EventBuilder()
					.setCategory("share_click")
					.setAction("other_share")
					.build());
			
			res = true;
		} else if (id == R.id.action_share_fb) {
			TorrentShareHelper.getInstance().createFacebookShare(torrentData, shareDialog, this);
			
			//Track the click event
			VLCApplication application = (VLCApplication) getApplication();
			Tracker tracker = application.getTracker(
					VLCApplication.TrackerName.APP_TRACKER);
			tracker.setScreenName("TorrentActivity");
			tracker.send(new HitBuilders.EventBuilder()
					.setCategory("share_click")
					.setAction("fb_share")
					.build());
			
			res = true;
		} else if (id == R.id.action_about) {
			Intent intent = new Intent(this, AboutActivity.class);
			startActivity(intent);
			res = true;
		} else if(id == R.id.action_settings) {
			Intent intent = new Intent(this, PreferencesActivity.class);
	        startActivity(intent);
	        res = true;
	    } else {
			res = super.onOptionsItemSelected(item);
		}
		return res;
	}		

	/**
	 * Marks playback as triggered and swaps the play button for the spinner. Any exception from
	 * the cast connectivity check or from onClickChromecast falls through to the local player.
	 */
	private void startPlayback() 
	{
		videoStartTriggered = true;
		fileWasBuffering = false;
		final TorrentActivity activity = this;
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.playProgress.setVisibility(View.VISIBLE);
				activity.playButton.setVisibility(View.GONE);
			}
		});				

		// Without data or a file path nothing is launched and the spinner stays visible.
		if(this.torrentData != null && this.torrentData.getFilePath()!=null){
			Log.d("TorrentActivity", "Start playback: " + this.torrentData.getFilePath());
			try {
				VideoCastManager.getInstance().checkConnectivity();
				onClickChromecast();
			} catch (Exception ex) {
				ex.printStackTrace();
				// The controller is switched to the player class before the player starts.
				TorrentServiceController.getInstance().setContextClass(this, VideoPlayerActivity.class);
				
				VideoPlayerActivity.start(this, "file://" + Globals.TORRENT_SAVE_LOCATION + this.torrentData.getFilePath(), this.torrentData);
			}
		}		
	}
	
	/**
	 * Each unit is used only above ten of itself, and "0.#" allows at most one decimal. For
	 * example, 15,728,640 is above 10,485,760 and gives "15 MB", while 1,572,864 gives "1536 kB"
	 * and 5,000 gives "5000 b".
	 */
	public String format_file_size(long size) {
		DecimalFormat formatter = new DecimalFormat("0.#");
		return size>10995116277760L? formatter.format(size/1024.0d/1024.0d/1024.0d/1024.0d)+" TB":
			size>10737418240L? formatter.format(size/1024.0d/1024.0d/1024.0d)+" GB":
				size>10485760L? formatter.format(size/1024.0d/1024.0d)+" MB":
					size>10240L? formatter.format(size/1024.0d)+" kB":
						size+" b";
	}
		
	/**
	 * Callbacks may come from any thread, so the redraw is posted to the UI thread, and
	 * torrentData is read when the runnable runs rather than when it is posted.
	 */
	public void displayFileInfo() 
	{
		final TorrentActivity activity = this;
		runOnUiThread(new Runnable() {
			public void run() {
				activity.fileNameView.setText(activity.torrentData.getFilePath());
				
				// The title is filled only while it is empty, so the first name received stays
				// until initViews clears it.
				if((activity.movieNameView.getText() == null || activity.movieNameView.getText().length() == 0)){
					String movieNameStr = activity.torrentData.normalizedName;
					if(movieNameStr!=null){
						movieNameStr = Utils.stripYearAndAllAfter(movieNameStr);
					}
					activity.movieNameView.setText(movieNameStr);
				}

				// "X of Y" appears only for a partial download; nothing downloaded yet or a
				// complete download shows the total alone.
				if(activity.torrentData.downloaded>0 && activity.torrentData.downloaded!=activity.torrentData.length){
					activity.sizeView.setText(activity.format_file_size(activity.torrentData.downloaded) + " of " + activity.format_file_size(activity.torrentData.length));
				} else{
					activity.sizeView.setText(activity.format_file_size(activity.torrentData.length));
				}

				// Statuses without a case, PRELOADING included, keep this red "Unknown" text on
				// the common background.
				String status = "Unknown";
				int status_color = Color.RED;
				int status_background = R.color.background_common;
				switch (activity.torrentData.status) {
					case ADDED:
						status = "Just added";
						status_color = Color.BLUE;
						break;

					case DOWNLOADING:
						status_color = Color.rgb(0, 128, 0);
						status_background = R.drawable.blue_border;

						// torrentStateProgress is a fraction, so 0.437 becomes round(43.7), which
						// is 44 percent.
						if(activity.torrentData.torrentState == TorrentState.checking_files){
							status = "Checking files... " + Math.round(activity.torrentData.torrentStateProgress*100) + " %";
							
							activity.progressBar.setProgress(Math.round(activity.torrentData.torrentStateProgress*100));
							activity.progressBar.setVisibility(View.VISIBLE);
							activity.messageView.setVisibility(View.GONE);
							
							// While files are checked, the play button can appear only when the
							// preload amount is already on disk.
							if(activity.torrentData.downloaded < (long)PRELOAD_SIZE * activity.bytesPerMegabyte){
								activity.playButton.setVisibility(View.GONE);
								activity.playProgress.setVisibility(View.GONE);
							} else {
								if(!activity.videoStartTriggered){
									activity.playButton.setVisibility(View.VISIBLE);
									activity.playProgress.setVisibility(View.GONE);
								}
							}
							
						} else if(activity.torrentData.downloaded < 100000) { // < 100KB				
							status = "Initializing...";
							
							activity.progressBar.setVisibility(View.INVISIBLE);
							activity.playProgress.setVisibility(View.VISIBLE);
							activity.downloadStatsLayout.setVisibility(View.VISIBLE);
							
							activity.messageView.setVisibility(View.GONE);							
						} else if(activity.torrentData.downloaded < (long)PRELOAD_SIZE * activity.bytesPerMegabyte){
							status = "Buffering... (" + (int)(activity.torrentData.downloaded * 100.0 / ((long)PRELOAD_SIZE * activity.bytesPerMegabyte)) + "%)";
							
							activity.progressBar.setProgress((int)(activity.torrentData.downloaded * 100.0 / ((long)PRELOAD_SIZE * activity.bytesPerMegabyte)));
							activity.progressBar.setVisibility(View.VISIBLE);
							activity.fileWasBuffering = true;
							
							activity.downloadStatsLayout.setVisibility(View.VISIBLE);
							activity.playProgress.setVisibility(View.VISIBLE);
	
							// The warning shows for 1 to 50 seeds; a count of 0 gives no warning.
							if(activity.torrentData.seeds<=50 && activity.torrentData.seeds!=0){
								activity.messageView.setVisibility(View.VISIBLE);
								activity.messageView.setTextColor(activity.getResources().getColor(R.color.seeds_red));
								activity.messageView.setText("Low seed count");
							} else{
								activity.messageView.setVisibility(View.GONE);
							}
	
						} else {
							// From here the percentage is taken against the whole file length, not
							// the preload.
							status = "Downloading... (" + (int)(activity.torrentData.downloaded * 100.0 / activity.torrentData.length) + "%)";
							
							activity.progressBar.setProgress((int)(activity.torrentData.downloaded * 100.0 / activity.torrentData.length));
							activity.progressBar.setVisibility(View.VISIBLE);
							
							activity.downloadStatsLayout.setVisibility(View.VISIBLE);
							
							if(activity.fileWasBuffering){
								activity.playButton.setVisibility(View.GONE);
								activity.playProgress.setVisibility(View.VISIBLE);
							} else{
								if(!activity.videoStartTriggered){
									activity.playButton.setVisibility(View.VISIBLE);
									activity.playProgress.setVisibility(View.GONE);
								}
							}

							if(activity.torrentData.seeds<=50 && activity.torrentData.seeds!=0){
								activity.messageView.setVisibility(View.VISIBLE);
								activity.messageView.setTextColor(activity.getResources().getColor(R.color.seeds_red));
								activity.messageView.setText("Low seed count");
							} else{
								activity.messageView.setVisibility(View.GONE);
							}
						}
						break;

					case STOPPED:
						status = "Stopped at " + (int)(activity.torrentData.downloaded * 100.0 / activity.torrentData.length) + "%";
						status_background = R.drawable.red_border;
						break;
						
					// The play button is shown regardless of videoStartTriggered.
					case DONE:
						status = "Done";
						status_color = Color.rgb(0, 128, 0);
						
						activity.progressBar.setProgress((int)(activity.torrentData.downloaded * 100.0 / activity.torrentData.length));
						
						activity.playButton.setVisibility(View.VISIBLE);
						activity.playProgress.setVisibility(View.GONE);
						break;
					case ERROR:
						// The controller's message becomes the status text.
						status = activity.torrentData.message;
						activity.progressBar.setVisibility(View.GONE);
						
						activity.playButton.setVisibility(View.GONE);

						activity.downloadStatsLayout.setVisibility(View.GONE);
						break;
					default:
						break;		
				}

				activity.statusView.setText(status);
				activity.statusView.setTextColor(status_color);
				activity.statusView.setBackgroundResource(status_background);
				
				activity.seedsView.setText("Seeds: " + activity.torrentData.seeds);

				// Applies to every status and overrides the seed warning or hidden message chosen
				// above.
				if(activity.torrentData.downloaded<100000){ // < 100KB
					activity.messageView.setVisibility(View.VISIBLE);
					activity.messageView.setText("Please be patient, this could take up to a minute.");
					activity.messageView.setTextColor(activity.getResources().getColor(R.color.orange));
				}
				
				if(activity.torrentData.speed > 0){
					activity.speedView.setVisibility(View.VISIBLE);
					// Speed is bytes per second, formatted with the same thresholds as sizes.
					activity.speedView.setText(activity.format_file_size(activity.torrentData.speed) + "/sec");
				} else {
					activity.speedView.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Keeps the screen on while visible and counts this UI for the cast manager, both undone in
	 * onPause. Registers the receiver and sets this class as the controller's context before any
	 * download call.
	 */
	protected void onResume() 
	{
		super.onResume();

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Clearing these makes the play button reachable again after returning from a player.
		this.fileWasBuffering = false;
		this.videoStartTriggered = false;
		this.videoStarted = false;

		castManager = VideoCastManager.getInstance();
		castManager.incrementUiCounter();	
		
		playButton.setEnabled(true);
		
		AppEventsLogger.activateApp(this);
		TorrentServiceController.getInstance().registerBroadcastReceiver(this, true);
		TorrentServiceController.getInstance().setContextClass(this, this.getClass());
		
		// Start the download once; afterwards only refresh the torrent data
		if(!this.downloadStarted && !this.playRequested){
			downloadStarted = true;
			playRequested = false;
			
			TorrentServiceController.getInstance().setContextClass(this, this.getClass());
			TorrentServiceController.getInstance().startDownload(this, this.intentAction, this.uri);
		} else {
			TorrentServiceController.getInstance().setContextClass(this, this.getClass());
			this.getTorrentData();
		}
	}
	
	/**
	 * Mirrors onResume: the UI counter is decremented, the keep-screen-on flag is cleared and the
	 * broadcast receiver is unregistered.
	 */
	protected void onPause() 
	{
		super.onPause();
		
		castManager.decrementUiCounter();
		
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		AppEventsLogger.deactivateApp(this);
		TorrentServiceController.getInstance().unregisterBroadcastReceiver(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	/**
	 * The superclass closes the screen, then the torrent service is stopped and, unless
	 * "remove_files" is switched off (it defaults on), the scheduled files are deleted.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		TorrentServiceController.getInstance().stopService(this);
		
		if(VLCApplication.preferences.getBoolean("remove_files", true)){
			TorrentManager.getInstance().deleteScheduledFiles();
		}
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
       //Handle the back button 
        switch (keyCode)
        {
            // Back is consumed here and only confirmed through the dialog, whose Yes calls
            // onBackPressed.
            case KeyEvent.KEYCODE_BACK:
                //Ask the user if they want to quit
                new AlertDialog.Builder(this)
                .setMessage("Are you sure you want to exit? \n You will lose all progress!")
		    	    .setPositiveButton("Yes", exitDialogListener)
		    	    .setNegativeButton("No", exitDialogListener)
		    	.show();
                // Only the dialog's Yes leaves the screen.
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }	
	
	/**
	 * Called by the controller when playback should begin. It sets the flags so that the next
	 * onResume fetches data instead of starting a new download, and clears the trigger flags so
	 * that startPlayback begins from a clean state.
	 */
	@Override
	public void play(TorrentData torrentData) {
		playRequested = true;
		downloadStarted = false;
		
		videoStartTriggered = false;
		fileWasBuffering = false;
        
		this.startPlayback();
	}

	/**
	 * Asynchronous: the controller delivers the result through setTorrentData.
	 */
	public void getTorrentData() {
		Log.d("TorrentActivity", "getTorrentData()");
		
		TorrentServiceController.getInstance().getTorrentData(this);
	}
	
	@Override
	public void setTorrentData(TorrentData torrentData) {
		// A null value is stored but never drawn.
		this.torrentData = torrentData;
		if(torrentData != null){
			this.displayFileInfo();
		}
	}
	
	@Override
	public void periodicUpdate(TorrentData torrentData) {
		// Data is always stored, even while the user has paused, so a resume acts on the latest
		// values.
		this.torrentData = torrentData;

		if(!this.userStopped && torrentData != null){
			this.displayFileInfo();
		}
	}
	
	/**
	 * OK stops an active download and closes the screen; No leaves everything running.
	 */
	@Override
	public void showDialogWifi(TorrentData currentData) {
		final TorrentActivity activity = this;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setTitle(R.string.no_wifi_title);
		builder.setMessage(R.string.no_wifi_message);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(activity.torrentData != null && (activity.torrentData.status == TorrentData.TorrentDownloadStatus.PRELOADING || activity.torrentData.status == TorrentData.TorrentDownloadStatus.DOWNLOADING)){
					activity.torrentData.status = TorrentData.TorrentDownloadStatus.STOPPED;
					statusView.setBackgroundResource(R.drawable.red_border);
					
					TorrentServiceController.getInstance().stopTorrentDownload(activity);
				}
				
				activity.finish();
			}
		});
		builder.setNegativeButton(R.string.no, null);
		builder.create().show();
	}
	
	@Override
	public void showDialogInternet(TorrentData currentData) {
		final TorrentActivity activity = this;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setTitle(R.string.no_internet_title);
		builder.setMessage(R.string.no_internet_message);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				activity.finish();
			}
		});
		// Not cancelable, so OK, which closes the screen, is the only way out.
		builder.setCancelable(false);
		builder.create().show();
	}
	
	@Override
	public void showDialogSdCard(TorrentData currentData) {
		final TorrentActivity activity = this;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setTitle(R.string.no_sdcard_title);
		builder.setMessage(R.string.no_sdcard_message);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				activity.finish();
			}
		});
		builder.setCancelable(false);
		builder.create().show();
	}
	
	/**
	 * Stores the data and posts invalidateOptionsMenu to the UI thread, which leads to
	 * onPrepareOptionsMenu re-evaluating the share item.
	 */
	@Override
	public void invalidateOptMenu(TorrentData currentData) {
		this.torrentData = currentData;

		final TorrentActivity activity = this;
		runOnUiThread(new Runnable() {
			public void run() {
				activity.invalidateOptionsMenu();
			}
		});
	}

	@Override
	public void setReceiverRegistered(boolean isRegistered) {
		this.registeredReceiver = isRegistered;
	}

	@Override
	public boolean getReceiverRegistered() {
		return registeredReceiver;
	}
	/**
	 * Compared against torrentData.torrentState in displayFileInfo; only checking_files gets its
	 * own branch there.
	 */
	public enum TorrentState {	
	queued_for_checking,
	checking_files,
	downloading_metadata,
	downloading,
	finished,
	seeding,
	allocating,
	checking_resume_data,
	unknown};
}
