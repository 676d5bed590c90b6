/*
 * Builds the torrent screen from an inflated layout and offers methods that write movie details,
 * status text and progress into its widgets, plus methods that pop up modal dialogs. User actions
 * such as play, cancel, dialog buttons and file picks are passed to every registered Listener, in
 * the order the listeners were added. Each dialog method that succeeds stores the dialog in
 * currentDialog and sets a matching ViewState, which can be read back through getViewState.
 * Dialogs are shown only while the context is an Activity that is not finishing, and a
 * BadTokenException from show is swallowed.
 */
package tv.bitx.ui.torrent;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.videolan.vlc.gui.CommonDialogs;

import tv.bitx.media.R;
import tv.bitx.settings.SettingsProvider;
import tv.bitx.torrent.Torrent;
import tv.bitx.util.BitXLog;
import tv.bitx.util.Utils;

/**
 * View part of the torrent screen.
 *
 */
public class ScreenView {

	/**
	 * Log tag passed to BitXLog by the error and image-loading paths below.
	 */
	private static final String TAG = ScreenView.class.getSimpleName();

	/**
	 * One value per dialog that sets it, plus SHOWING_TORRENT_STATE for no dialog. The purchase
	 * error dialog and picking a file in the choose-file dialog both record SHOWING_TORRENT_STATE.
	 */
	public enum ViewState {
		SHOWING_TORRENT_STATE,
		SHOWING_TORRENT_FILE_DOWNLOADING_DIALOG,
		SHOWING_MAGNET_LINK_RESOLVING_DIALOG,
		SHOWING_NO_MEDIA_FILES_DIALOG,
		SHOWING_NO_INTERNET_DIALOG,
		SHOWING_NO_WIFI_DIALOG,
		SHOWING_SUCCESSFUL_PURCHASE_DIALOG,
		SHOWING_EXIT_DIALOG,
		SHOWING_TORRENT_FILE_DOWNLOAD_ERROR_DIALOG,
		SHOWING_MAGNET_LINK_RESOLVING_ERROR_DIALOG,
		SHOWING_TORRENT_FILE_NOT_FOUND_DIALOG,
		SHOWING_TORRENT_FILE_CORRUPTED_DIALOG,
		SHOWING_CHOOSE_FILE_DIALOG,
		SHOWING_AUDIO_VIDEO_FILES_DIALOG
	}
	
	
	/**
	 * Callbacks for user actions; each button or list handler below loops over all registered
	 * listeners and calls the matching method on each.
	 */
	public interface Listener {
		public void onPlayButtonClicked();
		public void onCancelButtonClicked();
		public void onCancelTorrentFileDownloadClicked();
		public void onErrorDialogConfirmed();
		public void onExitDialogConfirmed();
		public void onFindLocalFileClicked();
		public void onCancelMagnetLinkResolvingClicked();
		public void onTorrentFileChosen(Torrent.File torrentFile);
		public void onCancelChoosingFileClicked();
		public void onAudioFilesSelected();
		public void onVideoFilesSelected();
	}
	
	
	/**
	 * An ArrayList, so adding the same listener twice makes it receive every callback twice;
	 * removeListener drops one occurrence at a time.
	 */
	private final List<Listener> listeners = new ArrayList<Listener>();
	private Context context;
	private View view;
	private TextView movieNameView;
	private WebView descriptionView;
	private TextView statusView;
	private TextView seedsView;
	private TextView durationView;
	private TextView speedView;
	private TextView ratingView;
	private ImageView imageView;
	private ProgressBar progressBar;
	private Button playButton;
	private View cancelButton;
	/**
	 * Holds only the most recently shown dialog; hideAllDialogs and hideAllDialogsAndKeepState
	 * dismiss this one reference.
	 */
	private Dialog currentDialog;
	/**
	 * Starts as SHOWING_TORRENT_STATE and is updated by each dialog method after its show call
	 * returns.
	 */
	private ViewState viewState;
	/**
	 * Set only by showMagnetLinkResolvingDialog, so updateMagnetLinkResolvingProgress can update
	 * that dialog later; the torrent-file download dialog uses a local variable instead.
	 */
	private ProgressDialog progressDialog;
	private SettingsProvider settings;
	
	
	
	/**
	 * Inflates the layout without a parent, applies the bundled Roboto fonts, and sets the
	 * starting look: placeholder name, "preparing" status, progress bar hidden, play button hidden
	 * and cancel button visible.
	 */
	public ScreenView(SettingsProvider settings, Context context) {

		this.settings = settings;
		this.context = context;
		LayoutInflater inflater = LayoutInflater.from(context);
		view = inflater.inflate(R.layout.torrent_activity, null);

		// Prepare the fonts
		Typeface bold = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Bold.ttf");
		// Setup movie name view
		movieNameView = (TextView) view.findViewById(R.id.movie_name);
		movieNameView.setTypeface(bold);
		movieNameView.setText("Please wait while the torrent is prepared...");

		descriptionView = (WebView) view.findViewById(com.staticads.R.id.description);
		
		Typeface regular = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
		// Setup status view
		statusView = (TextView) view.findViewById(R.id.status);
		statusView.setTypeface(regular);
		statusView.setText(context.getResources().getString(R.string.preparing));
		// Theme 0 picks the light title colour; any other theme value picks the dark one.
		// showMovieDescription uses the same rule.
		if (this.settings.getTheme() == 0) {
		    statusView.setTextColor(this.context.getResources().getColor(R.color.torrent_info_text_title));
		} else {
            statusView.setTextColor(this.context.getResources().getColor(R.color.torrent_info_text_title_dark));
		}

		// Setup info views
		Typeface medium = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Medium.ttf");
		seedsView = (TextView) view.findViewById(R.id.file_seeds);
		seedsView.setTypeface(medium);
		durationView = (TextView) view.findViewById(R.id.duration);
		durationView.setTypeface(medium);
		speedView = (TextView) view.findViewById(R.id.down_speed);
		speedView.setTypeface(medium);
		ratingView = (TextView) view.findViewById(R.id.imdb_rating);
		ratingView.setTypeface(medium);

		Typeface light = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
		((TextView) view.findViewById(R.id.file_seeds_title)).setTypeface(light);
		((TextView) view.findViewById(R.id.duration_title)).setTypeface(light);
		((TextView) view.findViewById(R.id.down_speed_title)).setTypeface(light);
		((TextView) view.findViewById(R.id.imdb_rating_title)).setTypeface(light);
		
		imageView = (ImageView) view.findViewById(com.staticads.R.id.image);

		// Setup progress bar
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);
		// Kept hidden until one of the status methods makes it visible.
		progressBar.setVisibility(View.GONE);
		// A maximum of 100 lets the status methods pass their rounded percentage straight to
		// setProgress.
		progressBar.setMax(100);
		
		playButton = (Button) view.findViewById(R.id.button_play);
		playButton.setVisibility(View.GONE);
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The play button only notifies listeners; any change to what is shown is left to
				// them.
				for(Listener listener : listeners) listener.onPlayButtonClicked();
			}
		});
		
		// Setup cancel button
		cancelButton = view.findViewById(R.id.button_cancel);
		cancelButton.setVisibility(View.VISIBLE);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				for(Listener listener : listeners) listener.onCancelButtonClicked();
			}
		});
		
		// The screen begins with no dialog open.
		viewState = ViewState.SHOWING_TORRENT_STATE;
		
	}
	
	
	/**
	 * Returns the inflated root, which has no parent until the caller attaches it.
	 */
	public View getAndroidView() {
		return view;
	}

	public ViewState getViewState() {
		return viewState;
	}
	
	public void addListener(Listener listener) {
		listeners.add(listener);
	}

	public void removeListener(Listener listener) {
		listeners.remove(listener);
	}
	
	
	public void showMovieName(String name) {
		movieNameView.setText(name);
	}

	public void showMovieDuration(int millisec) {
		durationView.setText(Utils.formatMillis(millisec, false));
	}

	/**
	 * String.valueOf keeps a decimal point, so 7.5 shows as "7.5" and 8 shows as "8.0".
	 */
	public void showMovieRating(double rating) {
		ratingView.setText(String.valueOf(rating));
	}

	/**
	 * The description is placed into the HTML body without escaping, so any markup it contains is
	 * rendered; the page is loaded as it is, so a '#' (as in the colours) starts no URL fragment.
	 * A null description shows as "null". Large and extra-large screens get 20px margins
	 * and a 20px font, and smaller screens get 11px margins.
	 */
	public void showMovieDescription(String description) {
	    if (this.settings.getTheme() == 0) {
	        // The mask keeps only the size bits of screenLayout; both LARGE and XLARGE compare
	        // greater than or equal to LARGE.
	        if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)  >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
	            descriptionView.loadDataWithBaseURL(null, String.format("<html><head><style type='text/css'>body{color: #828282;}</style></head><body style='text-align:justify;margin: 20px 20px 20px 20px;text-color:#000000;font-size:20px;'>%s</body></html>", description), "text/html", "utf-8", null);
	        } else {
	            descriptionView.loadDataWithBaseURL(null, String.format("<html><head><style type='text/css'>body{color: #828282;}</style></head><body style='text-align:justify;margin: 11px 11px 11px 11px;text-color:#000000'>%s</body></html>", description), "text/html", "utf-8", null);
	        }
	        // The WebView background is set per theme, after the page is loaded, to match the text
	        // colour chosen above.
	        descriptionView.setBackgroundColor(context.getResources().getColor(R.color.torrent_info_background_page));
	    } else {
	        if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)  >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
	            descriptionView.loadDataWithBaseURL(null, String.format("<html><head><style type='text/css'>body{color: #BFC0FF;}</style></head><body style='text-align:justify;margin: 20px 20px 20px 20px;text-color:#FFFFFF;font-size:20px;'>%s</body></html>", description), "text/html", "utf-8", null);
	        } else {
	            descriptionView.loadDataWithBaseURL(null, String.format("<html><head><style type='text/css'>body{color: #BFC0FF;}</style></head><body style='text-align:justify;margin: 11px 11px 11px 11px;text-color:#FFFFFF'>%s</body></html>", description), "text/html", "utf-8", null);
	        }
            descriptionView.setBackgroundColor(context.getResources().getColor(R.color.torrent_info_background_page_dark));
	    }
	}
	
	/**
	 * Reads the image from a file path and decodes it. Any exception, such as a missing file or a
	 * null path, is logged at debug level and leaves the current image unchanged.
	 */
	public void showMovieImage(String fileName) {
	    
        File imgFile = new  File(fileName);
        // try-with-resources closes the stream whether decoding succeeds or throws.
        try (FileInputStream fis = new FileInputStream(imgFile)) {
            // decodeStream returns null for data that is not an image, and passing that null on
            // clears the image view.
            Bitmap bitmap = BitmapFactory.decodeStream(fis);
            imageView.setImageBitmap(bitmap);
        } catch (Exception e) {
            BitXLog.d(TAG, e.getMessage());
        }

	        
	}
	
	
	public void showSeeds(long seeds) {
		// Zero or a negative count shows as "-" instead of a number.
		if(seeds > 0) {
			seedsView.setText(String.valueOf(seeds));
		} else {
			seedsView.setText("-");
		}
	}
	
	
	public void showSpeed(long speed) {
		if(speed > 0) {
			// Speed is formatted by Utils.formatSize with "/sec" added; zero or a negative value
			// shows "-".
			speedView.setText(Utils.formatSize(speed) + "/sec");
		} else {
			speedView.setText("-");
		}
	}
	
	
	public void showStatusCheckingFiles(double progress) {
		// Progress is a fraction from 0 to 1: 0.456 becomes Math.round(45.6) = 46, shown as "46
		// %". ProgressBar clamps values outside 0..100, but the text shows the raw number.
		int percent = (int) Math.round(progress * 100);
		statusView.setText("Checking files... " + percent + " %");
		progressBar.setIndeterminate(false);
		progressBar.setProgress(percent);
		progressBar.setVisibility(View.VISIBLE);
	}
	
	
	public void showStatusDownloadingMetadata(double progress) {
		int percent = (int) Math.round(progress * 100);
		statusView.setText("Downloading metadata... " + percent + " %");
		progressBar.setIndeterminate(false);
		progressBar.setProgress(percent);
		progressBar.setVisibility(View.VISIBLE);
	}

	
	public void showStatusInitializing() {
		statusView.setText("Initializing... ");
		// Indeterminate mode, because no fraction is known during initialisation.
		progressBar.setIndeterminate(true);
		progressBar.setVisibility(View.VISIBLE);
	}

	
	public void showStatusBuffering(double progress) {
		// Same rounding as the other status methods: 0.995 gives 100 and 0.994 gives 99.
		int percent = (int) Math.round(progress * 100);
		statusView.setText("Buffering... " + percent + " %");
		progressBar.setIndeterminate(false);
		progressBar.setProgress(percent);
		progressBar.setVisibility(View.VISIBLE);
	}
	
	
	public void showStatusDownloading(double progress) {
		int percent = (int) Math.round(progress * 100);
		statusView.setText("Downloading... " + percent + " %");
		progressBar.setIndeterminate(false);
		progressBar.setProgress(percent);
		progressBar.setVisibility(View.VISIBLE);
	}
	
	
	/**
	 * Fills the bar to its maximum but leaves its visibility as it was, so a hidden bar stays
	 * hidden.
	 */
	public void showStatusDone() {
		statusView.setText("Done");
		progressBar.setIndeterminate(false);
		progressBar.setProgress(progressBar.getMax());
	}
	
	
	/**
	 * The red colour is never reset by the other status methods, which only change the text, so
	 * later status text also shows in red.
	 */
	public void showStatusError() {
		statusView.setText("Error");
		statusView.setTextColor(Color.RED);
		progressBar.setVisibility(View.GONE);
	}
	
	
	/**
	 * The play and cancel buttons are mutually exclusive; each show method hides the other button.
	 */
	public void showPlayButton() {
		playButton.setVisibility(View.VISIBLE);
		cancelButton.setVisibility(View.GONE);
	}
	

	public void showCancelButton() {
		cancelButton.setVisibility(View.VISIBLE);
		playButton.setVisibility(View.GONE);
	}
	

	/**
	 * False when the context is null, is not an Activity, or belongs to an Activity that is
	 * finishing; every dialog method checks this before creating its dialog.
	 */
	private boolean isActivityAlive() {
		
		return context != null
				&& context instanceof Activity
				&& !((Activity)context).isFinishing();
		
	}
	
	
	public void showTorrentFileDownloadingDialog() {
		
		if(isActivityAlive()) {
			
			// A local variable that shadows the field, so updateMagnetLinkResolvingProgress never
			// reaches this dialog.
			ProgressDialog progressDialog = new ProgressDialog(context);
			progressDialog.setMessage("Downloading a torrent file...");
			// Not cancelable, so the back key does not close it; only the Cancel button does, and
			// that button both dismisses it and notifies listeners.
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(true);
			progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					for(Listener listener : listeners) listener.onCancelTorrentFileDownloadClicked();
				}
			});
			// The Activity is checked again just before show. If show throws BadTokenException,
			// currentDialog and viewState keep their earlier values.
			if(isActivityAlive()) {
				try {
					progressDialog.show();
					// The dialog is recorded only after show has returned without throwing.
					currentDialog = progressDialog;
					viewState = ViewState.SHOWING_TORRENT_FILE_DOWNLOADING_DIALOG;
				} catch (WindowManager.BadTokenException e) {}
			}
		}
		
	}

	
	public void showMagnetLinkResolvingDialog() {
		
		if(isActivityAlive()) {
			
			// Stored in the field so that later progress updates can reach this dialog.
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage("Resolving a magnet link...\nIt can take up to few minutes.");
			progressDialog.setIndeterminate(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setCancelable(false);
			progressDialog.setMax(100);
			// A null number format hides the "x/100" counter and leaves only the percentage.
			progressDialog.setProgressNumberFormat(null);
			progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					for(Listener listener : listeners) listener.onCancelMagnetLinkResolvingClicked();
				}
			});
			if(isActivityAlive()) {
				try {
					progressDialog.show();
					currentDialog = progressDialog;
					viewState = ViewState.SHOWING_MAGNET_LINK_RESOLVING_DIALOG;
				} catch (WindowManager.BadTokenException e) {}
			}
			
		}
		
	}

	
	/**
	 * Must follow showMagnetLinkResolvingDialog, because before that the field is null. Progress
	 * is truncated, not rounded: 0.999 gives 99.
	 */
	public void updateMagnetLinkResolvingProgress(String movieName, double progress) {
		progressDialog.setMessage("Resolving a magnet link for " + movieName + "\nIt can take up to few minutes.");
		progressDialog.setProgress((int)(progress * 100));
	}
	
	
	public void showNoMediaFilesDialog() {
		if(isActivityAlive()) {
			try {
				// show() returns the dialog it opened, so currentDialog is assigned only if show
				// does not throw.
				currentDialog = new AlertDialog.Builder(context)
						.setTitle("No media files!")
						.setMessage("The torrent doesn't have media files.")
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The OK button dismisses the dialog itself, but viewState keeps
								// this dialog's value until another method changes it.
								for(Listener listener : listeners) listener.onErrorDialogConfirmed();
							}
						})
						.setCancelable(false)
						.show();
				viewState = ViewState.SHOWING_NO_MEDIA_FILES_DIALOG;
			} catch (WindowManager.BadTokenException e) {}
		}
	}

	
	public void showNoInternetDialog() {
		if(isActivityAlive()) {
			try {
				currentDialog = new AlertDialog.Builder(context)
						.setTitle(R.string.no_internet_title)
						.setMessage(R.string.no_internet_message)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								for(Listener listener : listeners) listener.onErrorDialogConfirmed();
							}
						})
						.setCancelable(false)
						.show();
				viewState = ViewState.SHOWING_NO_INTERNET_DIALOG;
			} catch (WindowManager.BadTokenException e) {}
		}
	}

	
	public void showNoWifiDialog() {
		if(isActivityAlive()) {
			try {
				currentDialog = new AlertDialog.Builder(context)
						.setTitle(R.string.no_wifi_title)
						.setMessage(R.string.no_wifi_message)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								for(Listener listener : listeners) listener.onErrorDialogConfirmed();
							}
						})
						.setCancelable(false)
						.show();
				viewState = ViewState.SHOWING_NO_WIFI_DIALOG;
			} catch (WindowManager.BadTokenException e) {}
		}
	}

	
	public void showSuccessfulPurchaseDialog() {
		if(isActivityAlive()) {
			try {
				// The neutral button has no listener, so it only dismisses; nothing tells the
				// listeners, and viewState stays at SHOWING_SUCCESSFUL_PURCHASE_DIALOG.
				currentDialog = new AlertDialog.Builder(context)
						.setMessage("Thank you for upgrading to premium!")
						.setNeutralButton("OK", null)
						.show();
				viewState = ViewState.SHOWING_SUCCESSFUL_PURCHASE_DIALOG;
			} catch (WindowManager.BadTokenException e) {}
		}
	}
	

	public void showPurchaseErrorDialog(String error) {
		if(isActivityAlive()) {
			try {
				currentDialog = new AlertDialog.Builder(context)
					.setMessage("Error purchasing: " + error)
					.setNeutralButton("OK", null)
					.show();
				// The enum has no value for a purchase error, so the state is recorded as the
				// plain torrent screen.
				viewState = ViewState.SHOWING_TORRENT_STATE;
			} catch (WindowManager.BadTokenException e) {}
		}
	}
	

	public void showExitDialog() {
		if(isActivityAlive()) {
			try {
				// Show the dialog
				currentDialog = CommonDialogs.areYouSureToAbort(context, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(which == DialogInterface.BUTTON_POSITIVE) {
							for(Listener listener : listeners) listener.onExitDialogConfirmed();
						} else if(which == DialogInterface.BUTTON_NEGATIVE) {
							// Just pass on the torrent activity state back
							viewState = ViewState.SHOWING_TORRENT_STATE;
						}
					}
				});
				// Here the dialog is created before show is called, so if show throws,
				// currentDialog already refers to the dialog that was not shown while viewState
				// keeps its old value.
				currentDialog.show();
				// Remember the view state
				viewState = ViewState.SHOWING_EXIT_DIALOG;
			} catch (WindowManager.BadTokenException e) {}
		}
	}

	
	public void showTorrentFileDownloadErrorDialog(String error) {
		if(isActivityAlive()) {
			// The error text goes only to the log; the user sees a fixed message.
			BitXLog.d(TAG, "Torrent resolve error: " + error);
				try {
					// The builder keeps its default cancelable setting, so back can close this
					// dialog without any listener being called.
					currentDialog = new AlertDialog.Builder(context)
							.setMessage("Error resolving a torrent file.")
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									for(Listener listener : listeners) listener.onErrorDialogConfirmed();
								}
							})
							.show();
					viewState = ViewState.SHOWING_TORRENT_FILE_DOWNLOAD_ERROR_DIALOG;
				} catch (WindowManager.BadTokenException e) {}
		}
	}


	public void showTorrentFilePermissionErrorDialog(String error) {
		if(isActivityAlive()) {
			BitXLog.d(TAG, "Torrent resolve error: " + error);
			try {
				currentDialog = new AlertDialog.Builder(context)
						.setMessage("Unfortunately there was an error opening torrent file.\nPlease try to open it as local file.")
						.setPositiveButton(R.string.find_local, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								for(Listener listener : listeners) listener.onFindLocalFileClicked();
							}
						})
						.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								for(Listener listener : listeners) listener.onErrorDialogConfirmed();
							}
						})
						.show();
				viewState = ViewState.SHOWING_TORRENT_FILE_DOWNLOAD_ERROR_DIALOG;
			} catch (WindowManager.BadTokenException e) {}
		}
	}

	
	public void showMagnetLinkResolvingErrorDialog() {
		if(isActivityAlive()) {
			try {
				currentDialog = new AlertDialog.Builder(context)
						.setMessage("Error when resolving a magnet link.")
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								for(Listener listener : listeners) listener.onErrorDialogConfirmed();
							}
						})
						.show();
				viewState = ViewState.SHOWING_MAGNET_LINK_RESOLVING_ERROR_DIALOG;
			} catch (WindowManager.BadTokenException e) {}
		}
	}


	public void showTorrentFileNotFoundDialog() {
		if(isActivityAlive()) {
			try {
			    // Logged under a fixed "torrentResolve" tag, not TAG.
			    BitXLog.i("torrentResolve", "SV:522 Torrent file not found dialog show");
				currentDialog = new AlertDialog.Builder(context)
						.setMessage("The torrent file is not found.")
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								for(Listener listener : listeners) listener.onErrorDialogConfirmed();
							}
						})
						.show();
				viewState = ViewState.SHOWING_TORRENT_FILE_NOT_FOUND_DIALOG;
			} catch (WindowManager.BadTokenException e) {}
		}
	}

	
	/**
	 * Lists the files by name and passes the picked Torrent.File to the listeners. Cancel notifies
	 * onCancelChoosingFileClicked but leaves viewState at SHOWING_CHOOSE_FILE_DIALOG.
	 */
	public void showChooseFileDialog(final List<Torrent.File> files) {
		
		if(isActivityAlive()) {
		
			// This local view shadows the screen's root view field.
			View view = LayoutInflater.from(context).inflate(R.layout.choose_file_dialog, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setView(view);
			builder.setCancelable(false);
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					for(Listener listener : listeners) listener.onCancelChoosingFileClicked();
				}
			});
			
			final AlertDialog dialog = builder.create();
			// Requested before show, because a window feature must be set before the dialog's
			// content is installed.
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

			ListView list = (ListView) view.findViewById(R.id.list);

			List<String> fileNames = new ArrayList<String>();
			for(Torrent.File file : files) {
				// Keeps only the last path segment: "Season1/ep01.mkv" becomes "ep01.mkv", and a
				// path with no slash is shown whole. Two files with the same name in different
				// folders appear as identical rows.
				String[] path = file.getPath().split("/");
				fileNames.add(path[path.length - 1]);
			}
			// Uses the platform's single-line row layout for each name.
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, fileNames);
			
			list.setAdapter(adapter);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Row positions match indexes in files, because fileNames was filled in the same
				// order.
				Torrent.File selectedTorrentFile = files.get(position);
					for(Listener listener : listeners) listener.onTorrentFileChosen(selectedTorrentFile);
					dialog.dismiss();
					// After a pick the screen goes back to SHOWING_TORRENT_STATE, but
					// currentDialog still refers to the dismissed dialog.
					viewState = ViewState.SHOWING_TORRENT_STATE;
				}
			});
			
			if(isActivityAlive()) {
				try {
					dialog.show();
					currentDialog = dialog;
					viewState = ViewState.SHOWING_CHOOSE_FILE_DIALOG;
				} catch (WindowManager.BadTokenException e) {}
			}
			
		}
		
	}

	
	public void showTorrentFileCorruptedDialog() {
		if(isActivityAlive()) {
			try {
				currentDialog = new AlertDialog.Builder(context)
						.setMessage("The torrent file is corrupted.")
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								for(Listener listener : listeners) listener.onErrorDialogConfirmed();
							}
						})
						.show();
				viewState = ViewState.SHOWING_TORRENT_FILE_CORRUPTED_DIALOG;
			} catch (WindowManager.BadTokenException e) {}
		}
	}
	
    public void showAudioVideoFilesDialog() {
        if(isActivityAlive()) {
            try {
                // Video is the positive button and Audio the negative one. Back cannot close the
                // dialog, so the user must choose one.
                currentDialog = new AlertDialog.Builder(context)
                        .setMessage("The torrent contains audio files as well as video files. What type of files do you want to play?")
                        .setPositiveButton("Video", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                for(Listener listener : listeners) listener.onVideoFilesSelected();
                            }
                        })
                        .setNegativeButton("Audio", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                for(Listener listener : listeners) listener.onAudioFilesSelected();
                            }
                        })
                        .setCancelable(false)
                        .show();
                viewState = ViewState.SHOWING_AUDIO_VIDEO_FILES_DIALOG;
            } catch (WindowManager.BadTokenException e) {}
        }
    }
	
	/**
	 * Dismisses the tracked dialog, if there is one, and always resets the state to the plain
	 * torrent screen.
	 */
	public void hideAllDialogs() {
		if(currentDialog != null) {
			currentDialog.dismiss();
			currentDialog = null;
		}
		viewState = ViewState.SHOWING_TORRENT_STATE;
	}

	/**
	 * Leaves viewState as it was, so getViewState still reports the dialog that was just
	 * dismissed.
	 */
	public void hideAllDialogsAndKeepState() {
		if(currentDialog != null) {
			currentDialog.dismiss();
			currentDialog = null;
		}
	}

}
