/*
 * Stand-in for the Android ffmpeg wrapper library (not served by a registry): it hands on to
 * Debian's ffmpeg binary (package ffmpeg): hears a command's output lines and its end.
 */
package com.github.hiteshsondhi88.libffmpeg;

public interface FFmpegExecuteResponseHandler extends ResponseHandler {
    void onSuccess(String message);

    void onProgress(String message);

    void onFailure(String message);
}
