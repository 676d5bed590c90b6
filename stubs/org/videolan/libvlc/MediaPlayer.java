/*
 * Stand-in for the player library's player (the real library is a native renderer that cannot run
 * on this JVM). It renders nothing: while playing it reads the media (the file, or the HTTP stream,
 * so that a server sees the requests) at the pace of its length, advances the position with the
 * clock, and reports its events on the main thread.
 */
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MediaPlayer {

    /** What the player tells its listener. */
    public static class Event {
        public static final int Playing = 0x104;
        public static final int Paused = 0x105;
        public static final int Stopped = 0x106;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;
        public static final int TimeChanged = 0x10b;

        /**
         * The event carries only its type, while libvlc's Event also carries the new time of a
         * TimeChanged event (getTimeChanged), so here that time must be read with getTime().
         */
        public final int type;

        Event(int type) {
            this.type = type;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Media media;
    private EventListener listener;
    private Thread thread;
    private volatile boolean playing;
    private volatile boolean stopped = true;
    private volatile long time;

    /**
     * The LibVLC instance is ignored, while libvlc builds its native player from it.
     */
    public MediaPlayer(LibVLC libVLC) {
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public void setMedia(Media media) {
        stop();
        this.media = media;
        time = 0;
    }

    public Media getMedia() {
        return media;
    }

    public synchronized void play() {
        if (media == null || playing) {
            return;
        }
        playing = true;
        if (stopped) {
            stopped = false;
            final Media playedMedia = media;
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    render(playedMedia);
                }
            }, "MediaPlayer");
            thread.setDaemon(true);
            thread.start();
        } else {
            post(Event.Playing);
        }
    }

    public synchronized void pause() {
        if (playing) {
            playing = false;
            post(Event.Paused);
        }
    }

    public synchronized void stop() {
        boolean wasRunning = !stopped;
        playing = false;
        stopped = true;
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
        if (wasRunning) {
            post(Event.Stopped);
        }
    }

    public boolean isPlaying() {
        return playing;
    }

    public long getTime() {
        return time;
    }

    public long getLength() {
        return media == null ? -1 : media.getLength();
    }

    /**
     * libvlc objects can't be used once released, but this only stops and drops the listener, so a
     * later setMedia and play still run.
     */
    public void release() {
        stop();
        listener = null;
    }

    private void render(Media playedMedia) {
        InputStream in = null;
        try {
            playedMedia.parse();
            if (playedMedia.getLength() < 0) {
                throw new IOException("Cannot read " + playedMedia.getMrl());
            }
            if (!isCurrent()) {
                return;
            }
            post(Event.Playing);
            long total;
            String mrl = playedMedia.getMrl();
            if (mrl.startsWith("http://") || mrl.startsWith("https://")) {
                HttpURLConnection connection = (HttpURLConnection) new URL(mrl).openConnection();
                total = connection.getContentLengthLong();
                in = connection.getInputStream();
            } else {
                in = new FileInputStream(mrl);
                total = new java.io.File(mrl).length();
            }
            long length = playedMedia.getLength();
            long read = 0;
            byte[] buffer = new byte[16 * 1024];
            long last = System.currentTimeMillis();
            while (isCurrent()) {
                long now = System.currentTimeMillis();
                if (playing) {
                    // The position follows the wall clock, capped at the probed length, not the
                    // decoded stream as in libvlc; after a read that blocks, the next pass adds
                    // all the elapsed time at once.
                    time = Math.min(length, time + now - last);
                    post(Event.TimeChanged);
                }
                last = now;
                long due = time >= length || total < 0 ? Long.MAX_VALUE : total * time / Math.max(1, length);
                while (read < due) {
                    int n = in.read(buffer, 0, (int) Math.min(buffer.length, due - read));
                    if (n == -1) {
                        break;
                    }
                    read += n;
                }
                if (time >= length) {
                    synchronized (this) {
                        if (isCurrent()) {
                            playing = false;
                            stopped = true;
                            post(Event.EndReached);
                        }
                    }
                    return;
                }
                Thread.sleep(50);
            }
        } catch (IOException e) {
            synchronized (this) {
                if (isCurrent()) {
                    playing = false;
                    stopped = true;
                    post(Event.EncounteredError);
                }
            }
        } catch (InterruptedException e) {
            // Stopped.
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /** True while the calling render thread plays the current media. */
    private synchronized boolean isCurrent() {
        return !stopped && thread == Thread.currentThread();
    }

    private void post(final int type) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                EventListener current = listener;
                if (current != null) {
                    current.onEvent(new Event(type));
                }
            }
        });
    }
}
