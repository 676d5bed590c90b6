/*
 * Receives the subtitle search started by MetaResultCallback and stores the found map on the
 * service's torrentData, reached through the parent callback. A failure leaves the torrent's
 * subtitles unchanged.
 */
package tv.bitx.media;

import java.util.HashMap;
import java.util.Map;

import tv.bitx.model.SubData;
import tv.bitx.providers.SubtitlesProvider;

final class SubtitlesResultCallback implements SubtitlesProvider.SubtitlesListCallback {
    private MetaResultCallback parentCallback;

    SubtitlesResultCallback(MetaResultCallback parentCallback) {
        this.parentCallback = parentCallback;
    }

    @Override
    public final void onSuccess(Map<String, SubData> result) {
        // The cast expects the provider to hand back a HashMap; any other Map type throws
        // ClassCastException here.
        parentCallback.updateTask.service.torrentData.subtitles = (HashMap<String, SubData>)result;
    }

    @Override
    public final void onFailure(Exception e) {
        // the torrent keeps no subtitles
    }

}
