/*
 * Plays a queue of media locations through one player, one item at a time. The queue is a list
 * plus an index, `current`, which is -1 when nothing is loaded. `load`, `append`, `removeLocation`
 * and `stop` change the list and index, and `playCurrent` gives the player a new Media for the
 * item at `current`. Player events move to the next item when one ends or fails. Each change is
 * reported through the callback, which the controller sets once it has bound the service.
 */
package org.videolan.vlc.audio;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.vlc.util.VLCInstance;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays a list of media locations one after the other through the player library.
 */
public class AudioService extends Service {

    /** Told of every change of media or state. */
    interface Callback {
        /**
         * Called after a change to the queue or index, and after player events other than time
         * changes, so it is not a progress tick.
         */
        void onChanged();
    }

    public class LocalBinder extends Binder {
        AudioService getService() {
            return AudioService.this;
        }
    }

    /**
     * The binder hands back the service object itself, so only callers in the same process can use
     * it.
     */
    private final IBinder binder = new LocalBinder();
    private final List<String> locations = new ArrayList<>();
    /**
     * Index into `locations` of the item being played; `hasMedia` checks it against the list's
     * size before any lookup.
     */
    private int current = -1;
    private MediaPlayer player;
    private Callback callback;

    @Override
    public void onCreate() {
        super.onCreate();
        // One player for the service's whole life; it is released in `onDestroy`.
        player = new MediaPlayer(VLCInstance.get());
        player.setEventListener(new MediaPlayer.EventListener() {
            @Override
            public void onEvent(MediaPlayer.Event event) {
                // An item that ends and an item that fails both move on. After the last item,
                // `next` stops and empties the queue.
                if (event.type == MediaPlayer.Event.EndReached) {
                    next();
                } else if (event.type == MediaPlayer.Event.EncounteredError) {
                    next();
                } else if (event.type != MediaPlayer.Event.TimeChanged) {
                    changed();
                }
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        player.release();
        super.onDestroy();
    }

    void setCallback(Callback callback) {
        this.callback = callback;
    }

    void load(List<String> mediaLocations, int position) {
        locations.clear();
        locations.addAll(mediaLocations);
        // An out-of-range position falls back to the first item, or to -1 for an empty list. For
        // example, 3 locations with position 5 give 0. An empty list gives -1, and `playCurrent`
        // then only stops the player and reports.
        current = position >= 0 && position < locations.size() ? position : (locations.isEmpty() ? -1 : 0);
        playCurrent();
    }

    void append(List<String> mediaLocations) {
        locations.addAll(mediaLocations);
        // When nothing was loaded, the first appended item starts playing; otherwise the new items
        // just wait in the queue.
        if (current < 0 && !locations.isEmpty()) {
            current = 0;
            playCurrent();
        } else {
            changed();
        }
    }

    void removeLocation(String location) {
        int index = locations.indexOf(location);
        if (index < 0) {
            return;
        }
        locations.remove(index);
        // Removing an item before the current one shifts the list left, so the index drops to keep
        // the same item: with current 2, removing index 0 gives current 1. Removing the current
        // item lets the next one slide into its index and play, or stops if it was the last.
        if (index < current) {
            current--;
            changed();
        } else if (index == current) {
            if (current >= locations.size()) {
                stop();
            } else {
                playCurrent();
            }
        } else {
            changed();
        }
    }

    void stop() {
        // This stops the player and also empties the queue, so playback cannot resume with `play`.
        player.stop();
        locations.clear();
        current = -1;
        changed();
    }

    boolean hasMedia() {
        return current >= 0 && current < locations.size();
    }

    String getCurrentMediaLocation() {
        return hasMedia() ? locations.get(current) : null;
    }

    Media getMedia() {
        // The Media comes from the player, which holds the one `playCurrent` set.
        return hasMedia() ? player.getMedia() : null;
    }

    String getTitle() {
        return hasMedia() && player.getMedia() != null ? player.getMedia().getTitle() : null;
    }

    boolean isPlaying() {
        return player.isPlaying();
    }

    void play() {
        // Without a valid index there is nothing to resume, so the call does nothing.
        if (hasMedia()) {
            player.play();
        }
    }

    void pause() {
        player.pause();
    }

    long getTime() {
        return player.getTime();
    }

    long getLength() {
        return player.getLength();
    }

    private void next() {
        // At the last item, playback ends with `stop`, which clears the queue.
        if (current + 1 < locations.size()) {
            current++;
            playCurrent();
        } else {
            stop();
        }
    }

    private void playCurrent() {
        // Stopping first keeps the old item from playing on. The change is reported even when
        // there is nothing left to play.
        player.stop();
        if (hasMedia()) {
            player.setMedia(new Media(VLCInstance.get(), locations.get(current)));
            player.play();
        }
        changed();
    }

    private void changed() {
        if (callback != null) {
            callback.onChanged();
        }
    }
}
