package tv.bitx.chromecast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.libraries.cast.companionlibrary.cast.tracks.ui.SubtitleFilter;

import org.videolan.vlc.VLCApplication;

import java.io.File;

/**
 * Browses folders for subtitle files; a chosen one is served by the SubtitleServer, and its URL
 * and path go back to the caller of the browsing activity.
 */
public class SubtitleFileBrowser extends BrowserGridViewAdapter {

    public static final String EXTRA_SUBTITLE_URL = "tv.bitx.chromecast.SUBTITLE_URL";
    public static final String EXTRA_SUBTITLE_PATH = "tv.bitx.chromecast.SUBTITLE_PATH";

    public SubtitleFileBrowser(Context context, String directory) {
        super(context);
        filter = new SubtitleFilter();
        path = directory;
        subFoldersDecision(new File(directory));
    }

    @Override
    protected void fileClicked(File file) {
        SubtitleServer server = VLCApplication.getInstance().getSubtitleServer();
        server.addLocalSubtitlesFile(file);
        Activity activity = (Activity) context;
        activity.setResult(Activity.RESULT_OK, new Intent()
                .putExtra(EXTRA_SUBTITLE_URL, server.generateUrlForLocalSubtitlesFile(file))
                .putExtra(EXTRA_SUBTITLE_PATH, file.getPath()));
        activity.finish();
    }
}
