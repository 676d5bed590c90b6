/*
 * Gives the app one shared way to reach the audio service. It binds the service on first need.
 * Calls made before the binding completes are queued and run in order once the service is
 * connected. The service reports changes to `onChanged`, which updates every registered player and
 * restarts a progress loop on the main thread. That loop ticks every 500 ms while playing. Reads
 * made while unbound return null, false or 0 instead of waiting.
 */
package org.videolan.vlc.audio;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.videolan.libvlc.Media;
import org.videolan.vlc.VLCApplication;
import org.videolan.vlc.interfaces.IAudioPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The app's one way to the audio service: it binds the service when first needed, passes the
 * calls on, and tells the registered players of each change and, while playing, of the progress.
 */
public class AudioServiceController implements AudioService.Callback {

    /**
     * Milliseconds between progress updates sent to players while playing.
     */
    private static final long PROGRESS_INTERVAL = 500;

    private static AudioServiceController instance;

    private final List<IAudioPlayer> players = new ArrayList<>();
    /**
     * Actions waiting for the binding; they run in the order they were added when the service
     * connects.
     */
    private final List<Runnable> pending = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AudioService service;
    /**
     * True from a successful `bindService` until the connection succeeds or drops. It keeps a
     * second bind from starting while the first is still pending.
     */
    private boolean binding;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((AudioService.LocalBinder) binder).getService();
            // The callback is registered before the queued actions run, so changes those actions
            // make reach the players.
            service.setCallback(AudioServiceController.this);
            binding = false;
            // The loop works on a copy, so the list may change while actions run. The `onChanged`
            // call afterwards refreshes the players even when nothing was queued.
            for (Runnable action : new ArrayList<>(pending)) {
                action.run();
            }
            pending.clear();
            onChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
            binding = false;
        }
    };

    private final Runnable progress = new Runnable() {
        @Override
        public void run() {
            // The loop posts itself again only while playing. Once playback pauses or the service
            // is gone, it stops until the next `onChanged` posts it again.
            if (service != null && service.isPlaying()) {
                for (IAudioPlayer player : new ArrayList<>(players)) {
                    player.updateProgress();
                }
                handler.postDelayed(this, PROGRESS_INTERVAL);
            }
        }
    };

    public static synchronized AudioServiceController getInstance() {
        if (instance == null) {
            instance = new AudioServiceController();
        }
        return instance;
    }

    /** Binds the audio service, unless it is bound. */
    public void bindAudioService(Context context) {
        if (service == null && !binding) {
            // The application context is used so the binding does not depend on one screen's
            // lifetime.
            Context appContext = context.getApplicationContext();
            // `bindService` returns false when it fails, which leaves `binding` false, so the next
            // call tries again.
            binding = appContext.bindService(new Intent(appContext, AudioService.class), connection, Context.BIND_AUTO_CREATE);
        }
    }

    /** Unbinds the service once no player is registered and nothing is left to play. */
    public void unbindAudioService(Context context) {
        // The binding is kept while any player is registered or the service still has a queue.
        if (service != null && players.isEmpty() && !service.hasMedia()) {
            context.getApplicationContext().unbindService(connection);
            service = null;
        }
    }

    public void addAudioPlayer(IAudioPlayer player) {
        // A player already in the list is ignored, so it is updated once per change.
        if (!players.contains(player)) {
            players.add(player);
        }
    }

    public void removeAudioPlayer(IAudioPlayer player) {
        players.remove(player);
    }

    /** Runs the action now, or once the service is bound. */
    private void call(Runnable action) {
        // While unbound, the action is queued and a bind is started through the application
        // context.
        if (service != null) {
            action.run();
        } else {
            pending.add(action);
            bindAudioService(VLCApplication.getAppContext());
        }
    }

    public void load(final List<String> mediaLocations, final int position) {
        call(new Runnable() {
            @Override
            public void run() {
                service.load(mediaLocations, position);
            }
        });
    }

    /** Plays one location; {@code noVideo} tells that it is played as audio. */
    public void load(String mediaLocation, boolean noVideo) {
        load(Collections.singletonList(mediaLocation), 0);
    }

    public void append(String mediaLocation) {
        // The single location is copied into an ArrayList because the list overload takes that
        // type.
        append(new ArrayList<>(Collections.singletonList(mediaLocation)));
    }

    public void append(final ArrayList<String> mediaLocations) {
        call(new Runnable() {
            @Override
            public void run() {
                service.append(mediaLocations);
            }
        });
    }

    public void removeLocation(final String location) {
        call(new Runnable() {
            @Override
            public void run() {
                service.removeLocation(location);
            }
        });
    }

    public void stop() {
        call(new Runnable() {
            @Override
            public void run() {
                service.stop();
            }
        });
    }

    public void play() {
        call(new Runnable() {
            @Override
            public void run() {
                service.play();
            }
        });
    }

    public void pause() {
        // Pausing is not queued: while unbound, nothing happens.
        if (service != null) {
            service.pause();
        }
    }

    public boolean hasMedia() {
        return service != null && service.hasMedia();
    }

    public String getCurrentMediaLocation() {
        return service == null ? null : service.getCurrentMediaLocation();
    }

    /** The media played now, or null. */
    public Media getMedia() {
        return service == null ? null : service.getMedia();
    }

    public String getTitle() {
        return service == null ? null : service.getTitle();
    }

    public boolean isPlaying() {
        return service != null && service.isPlaying();
    }

    public long getTime() {
        return service == null ? 0 : service.getTime();
    }

    public long getLength() {
        return service == null ? 0 : service.getLength();
    }

    @Override
    public void onChanged() {
        for (IAudioPlayer player : new ArrayList<>(players)) {
            player.update();
        }
        // Removing before posting keeps a single progress loop running; otherwise each change
        // would start another chain. The post also gives players a progress update at once.
        handler.removeCallbacks(progress);
        handler.post(progress);
    }
}
