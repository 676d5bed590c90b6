/*
 * Handles a VIEW intent whose data carries a file link after a marker taken from string resources.
 * Magnet links and torrent files open TorrentActivity, and audio and video files open
 * VideoPlayerActivity. The activity finishes itself on every path. To rebuild the link, the data
 * is URL-decoded, split on the marker, decoded again and split into &-separated parameters.
 */
package tv.bitx.media;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.Arrays;
import java.util.List;

import org.videolan.vlc.gui.video.VideoPlayerActivity;

import tv.bitx.ui.torrent.TorrentActivity;
import tv.bitx.util.BitXLog;
import tv.bitx.util.Extensions;

public class WebButtonLaunchActivity extends Activity {

    public static final String TAG = "WebButtonLaunchActivity";

    /**
     * Two-letter magnet parameter prefixes; once a magnet link is found, later parameters starting
     * with one of these are re-attached to it.
     */
    public static final String[] magnetLinkParams = {"dn", "xl", "xt", "as", "xs", "kt", "mt", "tr"};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String action = intent.getAction();

        if (action != null && action.equals(Intent.ACTION_VIEW)) {
            String intentData = Uri.decode(intent.getData().toString());
            String webButtonIntentFilter = getResources().getString(R.string.web_button_intent_filter);
            // Two characters are dropped from each end of the resource string, and only the inner
            // text is searched for in the data.
            String webButtonIntentFilterPrimitive = webButtonIntentFilter.substring(2, webButtonIntentFilter.length() - 2);
            String webButtonIntentFilterPro = getResources().getString(R.string.web_button_intent_filter_pro);
            String webButtonIntentFilterProPrimitive = webButtonIntentFilterPro.substring(2, webButtonIntentFilterPro.length() - 2);
            String intentFilterForm = null;
            if (intentData.contains(webButtonIntentFilterPrimitive)) {
                intentFilterForm = webButtonIntentFilterPrimitive;
            }
            if (intentData.contains(webButtonIntentFilterProPrimitive) && "pro_arm".equals("pro")) {
                intentFilterForm = webButtonIntentFilterProPrimitive;
            }
            if (intentFilterForm != null) {
                // The last piece after the marker is the payload, so with several occurrences only
                // the text after the final one is used.
                String[] intentDataParts = intentData.split(intentFilterForm);
                String urlString = Uri.decode(intentDataParts[intentDataParts.length - 1]);
                String[] params = urlString.split("\\&");
                List<String> linkParams = Arrays.asList(magnetLinkParams);
                String magnetLink = "";
                boolean isTorrent = false;
                for (int i = 0; i < params.length; i++) {
                    String param = params[i];
                    if (param.contains("file=")) {
                        magnetLink = param.substring(
                                param.lastIndexOf("file=") + "file=".length(),
                                param.length());
                        if (magnetLink.contains("magnet:?")) {
                            isTorrent = true;
                        }
                    }
                    // Only parameters after the one that set isTorrent are appended. The test uses
                    // just the first two characters, so "trx=1" also matches "tr".
                    if (isTorrent && param.length() >= 2 && linkParams.contains(param.substring(0, 2))) {
                        magnetLink += "&" + param;
                    }
                }
                Uri url = Uri.parse(magnetLink);
                String urlExtension = "";

                if (!isTorrent) {
                    String urlPath = url.getPath();
                    if (urlPath == null) {
                        finish();
                        BitXLog.e(TAG, "path is null");
                        return;
                    }
                    // The extension is the text after the last dot of the path, e.g. "/v/clip.mp4"
                    // gives ".mp4".
                    String[] pathParts = urlPath.split("\\.");
                    urlExtension = "." + pathParts[pathParts.length-1];
                }

                Intent startViewIntent = new Intent();
                if (Extensions.TORRENT_EXTENSIONS_SET.contains(urlExtension) || isTorrent) {
                    startViewIntent = new Intent(this, TorrentActivity.class);
                    startViewIntent.setAction(Intent.ACTION_VIEW);
                    startViewIntent.setData(url);
                } else if (Extensions.AUDIO_EXTENSIONS_SET.contains(urlExtension) ||
                        Extensions.VIDEO_EXTENSIONS_SET.contains(urlExtension)) {
                    startViewIntent = new Intent(this, VideoPlayerActivity.class);
                    startViewIntent.setAction(Intent.ACTION_VIEW);
                    startViewIntent.setData(url);
                } else {
                    // Nothing matched, so a non-empty link is only logged and the activity closes
                    // without starting anything.
                    if(url != null && !url.toString().isEmpty()) {
                        BitXLog.e(TAG, "got something: " +  url.toString());
                    }
                    finish();
                    return;
                }

                startActivity(startViewIntent);
            }
        }

        // Reached when the action is not VIEW, when no marker matched, or after the target
        // activity was started.
        finish();
    }

}
