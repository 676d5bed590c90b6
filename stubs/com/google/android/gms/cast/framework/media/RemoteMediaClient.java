/*
 * Stand-in for the Cast SDK (a Cast device and its Google Play services host, not rebuilt here):
 * the device's player. load() fetches the media over HTTP as a receiver would (an HLS playlist and
 * its segments, or the file in ranges, whose length ffprobe reads when none was sent) and each
 * text track's URL; the player state and position
 * follow from that and the clock. Listeners hear each change on the main thread.
 */
package com.google.android.gms.cast.framework.media;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.MediaTrack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class RemoteMediaClient {

    public interface Listener {
        void onStatusUpdated();

        void onMetadataUpdated();

        void onQueueStatusUpdated();

        void onPreloadStatusUpdated();

        void onSendingRemoteMediaRequest();

        void onAdBreakStatusUpdated();
    }

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Map<Long, String> trackTexts = new ConcurrentHashMap<>();
    private volatile MediaInfo media;
    private volatile int state = MediaStatus.PLAYER_STATE_IDLE;
    private volatile int idleReason = MediaStatus.IDLE_REASON_NONE;
    private volatile long position;
    private volatile long playingSince;
    private volatile long duration = MediaInfo.UNKNOWN_DURATION;
    private volatile long receivedBytes;
    private volatile long[] activeTrackIds = new long[0];
    private Thread receiver;

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /** Loads the media on the device, which fetches it and then plays from {@code position} (ms). */
    public synchronized void load(final MediaInfo info, final boolean autoplay, final long position) {
        // Only onStatusUpdated and, from load, onSendingRemoteMediaRequest are ever fired in this
        // stub. No code here fires onMetadataUpdated, onQueueStatusUpdated, onPreloadStatusUpdated
        // or onAdBreakStatusUpdated, whereas the Cast SDK's client also reports metadata and queue
        // changes.
        for (Listener listener : listeners) {
            listener.onSendingRemoteMediaRequest();
        }
        if (receiver != null) {
            receiver.interrupt();
        }
        // Unlike the Cast SDK's load, this load returns no PendingResult. A failed fetch shows
        // only later, as the IDLE state with IDLE_REASON_ERROR.
        media = info;
        duration = info.getStreamDuration();
        receivedBytes = 0;
        trackTexts.clear();
        activeTrackIds = new long[0];
        this.position = position;
        setState(MediaStatus.PLAYER_STATE_BUFFERING, MediaStatus.IDLE_REASON_NONE);
        receiver = new Thread(new Runnable() {
            @Override
            public void run() {
                receive(info, autoplay);
            }
        }, "Cast receiver");
        receiver.setDaemon(true);
        receiver.start();
    }

    private void receive(MediaInfo info, boolean autoplay) {
        try {
            for (MediaTrack track : info.getMediaTracks()) {
                if (track.getType() == MediaTrack.TYPE_TEXT && track.getContentId() != null) {
                    trackTexts.put(track.getId(), new String(get(track.getContentId(), null), "UTF-8"));
                }
            }
            String type = info.getContentType() == null ? "" : info.getContentType().toLowerCase();
            if (type.contains("mpegurl")) {
                String playlist = new String(get(info.getContentId(), null), "UTF-8");
                long millis = 0;
                for (String line : playlist.split("\n")) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        millis += Math.round(Double.parseDouble(line.substring(8, line.indexOf(','))) * 1000);
                    } else if (!line.isEmpty() && !line.startsWith("#")) {
                        receivedBytes += get(new URL(new URL(info.getContentId()), line).toString(), null).length;
                    }
                }
                if (duration <= 0) {
                    duration = millis;
                }
            } else {
                File media = File.createTempFile("cast-media", null);
                try (OutputStream out = new FileOutputStream(media)) {
                    long total = Long.MAX_VALUE;
                    while (receivedBytes < total) {
                        long[] range = new long[]{receivedBytes, -1};
                        byte[] part = get(info.getContentId(), range);
                        out.write(part);
                        receivedBytes += part.length;
                        total = range[1];
                    }
                }
                if (duration <= 0) {
                    duration = probeDuration(media);
                }
                media.delete();
            }
            if (media != info) {
                return;
            }
            setState(autoplay ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED, MediaStatus.IDLE_REASON_NONE);
            while (media == info && state != MediaStatus.PLAYER_STATE_IDLE) {
                if (duration > 0 && getApproximateStreamPosition() >= duration) {
                    position = duration;
                    setState(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_FINISHED);
                }
                Thread.sleep(200);
            }
        } catch (IOException | RuntimeException e) {
            if (media == info) {
                setState(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_ERROR);
            }
        } catch (InterruptedException e) {
            // Another media was loaded.
        }
    }

    /** The media's length in ms as ffprobe reads it, or unknown. */
    private static long probeDuration(File media) throws IOException {
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration",
                "-of", "default=noprint_wrappers=1:nokey=1", media.getPath()).start();
        String text;
        try (InputStream in = probe.getInputStream()) {
            text = new java.util.Scanner(in, "UTF-8").useDelimiter("\\A").next().trim();
        } catch (java.util.NoSuchElementException e) {
            return MediaInfo.UNKNOWN_DURATION;
        }
        try {
            return Math.round(Double.parseDouble(text) * 1000);
        } catch (NumberFormatException e) {
            return MediaInfo.UNKNOWN_DURATION;
        }
    }

    /**
     * GETs the URL; with {@code range}, from range[0] on, and range[1] becomes the total length
     * that the Content-Range tells.
     */
    private static byte[] get(String url, long[] range) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (range != null) {
            connection.setRequestProperty("Range", "bytes=" + range[0] + "-");
        }
        int code = connection.getResponseCode();
        if (code != 200 && code != 206) {
            throw new IOException("HTTP " + code + " for " + url);
        }
        if (range != null) {
            String contentRange = connection.getHeaderField("Content-Range");
            range[1] = contentRange == null ? range[0] + connection.getContentLengthLong()
                    : Long.parseLong(contentRange.substring(contentRange.indexOf('/') + 1));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[16384];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
        return out.toByteArray();
    }

    private void setState(int newState, int reason) {
        if (state == MediaStatus.PLAYER_STATE_PLAYING) {
            position = getApproximateStreamPosition();
        }
        playingSince = System.currentTimeMillis();
        state = newState;
        idleReason = reason;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : listeners) {
                    listener.onStatusUpdated();
                }
            }
        });
    }

    public MediaInfo getMediaInfo() {
        return media;
    }

    public MediaStatus getMediaStatus() {
        // Each call builds a new status with one queue item whose id is always 1. It is null
        // before the first load.
        return media == null ? null : new MediaStatus(state, idleReason, new MediaQueueItem(1, media), activeTrackIds);
    }

    public int getPlayerState() {
        return state;
    }

    public boolean hasMediaSession() {
        return media != null && state != MediaStatus.PLAYER_STATE_IDLE;
    }

    public boolean isPlaying() {
        return state == MediaStatus.PLAYER_STATE_PLAYING;
    }

    public boolean isPaused() {
        return state == MediaStatus.PLAYER_STATE_PAUSED;
    }

    /** The length in ms: the loaded one, or what the receiver read of an HLS playlist; 0 unknown. */
    public long getStreamDuration() {
        return Math.max(0, duration);
    }

    public long getApproximateStreamPosition() {
        long now = state == MediaStatus.PLAYER_STATE_PLAYING ? position + System.currentTimeMillis() - playingSince : position;
        return duration > 0 ? Math.min(now, duration) : now;
    }

    /**
     * play, pause, seek and stop return nothing here, not the Cast SDK's PendingResult, and they
     * change only local state at once.
     */
    public void play() {
        if (state == MediaStatus.PLAYER_STATE_PAUSED) {
            setState(MediaStatus.PLAYER_STATE_PLAYING, MediaStatus.IDLE_REASON_NONE);
        }
    }

    public void pause() {
        if (state == MediaStatus.PLAYER_STATE_PLAYING) {
            setState(MediaStatus.PLAYER_STATE_PAUSED, MediaStatus.IDLE_REASON_NONE);
        }
    }

    public void seek(long position) {
        this.position = position;
        setState(state, idleReason);
    }

    public void stop() {
        if (media != null) {
            setState(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_NONE);
        }
    }

    /** Shows the text tracks of these ids. */
    public void setActiveMediaTracks(long[] trackIds) {
        // The ids are only recorded and a status is announced, whereas the Cast SDK's version
        // sends them to the receiver and returns a PendingResult.
        activeTrackIds = trackIds.clone();
        setState(state, idleReason);
    }

    /** How many bytes of the media the device fetched. */
    public long getReceivedBytes() {
        // getReceivedBytes and getTrackText exist only in this stub and have no Cast SDK
        // counterpart.
        return receivedBytes;
    }

    /** The text the device fetched for a text track, or null. */
    public String getTrackText(long trackId) {
        return trackTexts.get(trackId);
    }
}
