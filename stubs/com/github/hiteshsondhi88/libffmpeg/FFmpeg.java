/*
 * Stand-in for the Android ffmpeg wrapper library (not served by a registry): it hands on to
 * Debian's ffmpeg binary (package ffmpeg): execute() runs the given
 * arguments as a real ffmpeg process and hands each output line to the handler on the main thread,
 * then onSuccess or onFailure with the whole output, and onFinish. The library's own binary had
 * the libfdk_aac encoder, which Debian's lacks: the native aac encoder stands in for it.
 */
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class FFmpeg {

    private static FFmpeg instance;

    private volatile Process process;

    private FFmpeg() {
    }

    public static synchronized FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg();
        }
        return instance;
    }

    /** Checks that the ffmpeg binary runs. */
    public void loadBinary(LoadBinaryResponseHandler handler) throws FFmpegNotSupportedException {
        // The check and every handler callback run synchronously on the caller's thread here,
        // unlike the library, which loads its binary in an AsyncTask and calls the handler later.
        // A non-zero exit throws with only onFinish called, not onFailure.
        handler.onStart();
        try {
            Process check = new ProcessBuilder("ffmpeg", "-version").redirectErrorStream(true).start();
            drain(check.getInputStream());
            if (check.waitFor() != 0) {
                throw new FFmpegNotSupportedException("ffmpeg does not run");
            }
            handler.onSuccess();
        } catch (IOException | InterruptedException e) {
            handler.onFailure();
            throw new FFmpegNotSupportedException("ffmpeg is not installed: " + e.getMessage());
        } finally {
            handler.onFinish();
        }
    }

    public boolean isFFmpegCommandRunning() {
        Process running = process;
        return running != null && running.isAlive();
    }

    public synchronized void execute(String[] command, final FFmpegExecuteResponseHandler handler)
            throws FFmpegCommandAlreadyRunningException {
        if (isFFmpegCommandRunning()) {
            throw new FFmpegCommandAlreadyRunningException("ffmpeg is already running");
        }
        final List<String> arguments = new ArrayList<>();
        arguments.add("ffmpeg");
        for (String argument : command) {
            arguments.add("libfdk_aac".equals(argument) ? "aac" : argument);
        }
        final Handler main = new Handler(Looper.getMainLooper());
        main.post(new Runnable() {
            @Override
            public void run() {
                handler.onStart();
            }
        });
        try {
            process = new ProcessBuilder(arguments).redirectErrorStream(true).start();
        } catch (IOException e) {
            finish(main, handler, false, e.getMessage());
            return;
        }
        final Process started = process;
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                StringBuilder output = new StringBuilder();
                StringBuilder line = new StringBuilder();
                try {
                    InputStream in = started.getInputStream();
                    for (int c; (c = in.read()) != -1; ) {
                        if (c == '\n' || c == '\r') {
                            if (line.length() > 0) {
                                final String text = line.toString();
                                output.append(text).append('\n');
                                main.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        handler.onProgress(text);
                                    }
                                });
                                line.setLength(0);
                            }
                        } else {
                            line.append((char) c);
                        }
                    }
                    finish(main, handler, started.waitFor() == 0, output.toString());
                } catch (IOException | InterruptedException e) {
                    finish(main, handler, false, output.toString());
                }
            }
        }, "ffmpeg");
        reader.setDaemon(true);
        reader.start();
    }

    private static void finish(Handler main, final FFmpegExecuteResponseHandler handler, final boolean success, final String output) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (success) {
                    handler.onSuccess(output);
                } else {
                    handler.onFailure(output);
                }
                handler.onFinish();
            }
        });
    }

    /** Ends the running command, if any. */
    public boolean killRunningProcesses() {
        Process running = process;
        if (running != null && running.isAlive()) {
            running.destroy();
            return true;
        }
        return false;
    }

    private static void drain(InputStream in) throws IOException {
        ByteArrayOutputStream sink = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            sink.write(buffer, 0, n);
        }
    }
}
