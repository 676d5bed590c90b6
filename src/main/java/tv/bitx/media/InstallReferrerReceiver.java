/*
 * Receives a broadcast, logs its data string and extras, and for an INSTALL_REFERRER action pulls
 * a file location out of the "referrer" extra. The location is the text after "file=", or after
 * "file%3D" URL-decoded once. A magnet link or a torrent extension opens TorrentActivity, and an
 * audio or video extension opens VideoPlayerActivity. Any other location, a missing referrer or
 * any exception while parsing starts no activity.
 */
package tv.bitx.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.net.URLDecoder;

import org.videolan.vlc.gui.video.VideoPlayerActivity;

import tv.bitx.ui.torrent.TorrentActivity;
import tv.bitx.util.BitXLog;
import tv.bitx.util.Extensions;

public class InstallReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        BitXLog.d("INSTALL", "onReceive");

        // This pass only logs the raw data and extras and changes nothing used below.
        if (intent != null) {
            if (intent.getDataString() != null) {
                BitXLog.d(InstallReferrerReceiver.class.getSimpleName(), "Data string:" + intent.getDataString());
            }
            if (intent.getExtras() != null) {
                for (String key : intent.getExtras().keySet()) {
                    BitXLog.d(InstallReferrerReceiver.class.getSimpleName(), key + ":" + intent.getExtras().get(key));
                }
            }
        }

        if (intent != null) {
            BitXLog.e(InstallReferrerReceiver.class.getSimpleName(), "referrer received");
            if (intent.getAction().equalsIgnoreCase("com.android.vending.INSTALL_REFERRER")) {
                BitXLog.e(InstallReferrerReceiver.class.getSimpleName(), "referrer received");

                Intent activityIntent = null;

                try {
                    String referrer = intent.getStringExtra("referrer");
                    if (referrer != null) {
                        // The decoded form is only logged. Matching below runs on the raw
                        // referrer, so both the plain and the percent-encoded key are checked.
                        BitXLog.e(InstallReferrerReceiver.class.getSimpleName(), "decoded referrer: " + URLDecoder.decode(referrer, "UTF-8"));

                        if (referrer.contains("file=") || referrer.contains("file%3D")) {
                            String referrerFilePath = "";
                            if (referrer.contains("file=")) {
                                referrerFilePath = referrer.substring(referrer.indexOf("file=") + "file=".length());
                            } else if (referrer.contains("file%3D")) {
                                String encodedFilePath = referrer.substring(referrer.indexOf("file%3D") + "file%3D".length());
                                referrerFilePath = URLDecoder.decode(encodedFilePath, "UTF-8");
                            }
                            boolean isMagnetLink = referrerFilePath.contains("magnet:?");
                            String fileExtension = "";
                            // A magnet link has no file extension, so the dot split is skipped.
                            // Otherwise the text after the last dot becomes the extension, e.g.
                            // ".mkv". A path with no dot yields the whole path prefixed with a
                            // dot, which matches none of the sets.
                            if (!isMagnetLink) {
                                String[] parts = referrerFilePath.split("\\.");
                                fileExtension = "." + parts[parts.length - 1];
                            }

                            Uri filePath = Uri.parse(referrerFilePath);

                            if (Extensions.TORRENT_EXTENSIONS_SET.contains(fileExtension) || isMagnetLink) {
                                activityIntent = new Intent(context, TorrentActivity.class);
                                activityIntent.setAction(Intent.ACTION_VIEW);
                                // The receiver's context is not an activity, so the new activity
                                // must be started in a new task.
                                activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                activityIntent.setData(filePath);
                            } else if (Extensions.AUDIO_EXTENSIONS_SET.contains(fileExtension) || Extensions.VIDEO_EXTENSIONS_SET.contains(fileExtension)) {
                                activityIntent = new Intent(context, VideoPlayerActivity.class);
                                activityIntent.setAction(Intent.ACTION_VIEW);
                                activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                activityIntent.setData(filePath);
                            }
                        }
                    } else {
                        BitXLog.e(InstallReferrerReceiver.class.getSimpleName(), "referrer is NULL");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The start happens outside the try and only when one of the sets matched; an
                // exception above leaves activityIntent null.
                if (activityIntent != null) {
                    context.startActivity(activityIntent);
                }
            }
        }
    }
}
