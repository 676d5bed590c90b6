/*
 * Handles the movie-metadata lookup that UpdateTask starts. A non-null result is stored on the
 * service's torrentData and, when the "auto_subtitle" preference is on (default true), starts a
 * subtitle search. A null result adds one to metaRetryCount, and UpdateTask stops asking after
 * three.
 */
package tv.bitx.media;

import org.videolan.vlc.VLCApplication;

import tv.bitx.helpers.SubsDownloader;
import tv.bitx.providers.MovieMetaProvider;

final class MetaResultCallback implements MovieMetaProvider.Callback {
    /**
     * Holds the task that made the request, which gives access to the service and its torrentData.
     */
    final TorrentService.UpdateTask updateTask;

    MetaResultCallback(TorrentService.UpdateTask updateTask) {
        this.updateTask = updateTask;
    }

    @Override
    public final void onResult(MovieMetaProvider.MetaData data, Exception e) {
        if (data != null) {
            updateTask.service.torrentData.metaData = data;
            boolean autoSubs = VLCApplication.preferences.getBoolean("auto_subtitle", true);
            if (autoSubs) {
                // The search is keyed on the torrent's file name plus the fetched metadata, and
                // its result is written back through this callback's updateTask.
                SubsDownloader.getInstance().getSubtitles(updateTask.service.torrentData.fileName, data, new SubtitlesResultCallback(this));
            }
        } else {
            updateTask.service.metaRetryCount++;
        }
    }
}
