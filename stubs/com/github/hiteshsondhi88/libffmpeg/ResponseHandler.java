/*
 * Stand-in for the Android ffmpeg wrapper library (not served by a registry): it hands on to
 * Debian's ffmpeg binary (package ffmpeg): the start and end of a task.
 */
package com.github.hiteshsondhi88.libffmpeg;

public interface ResponseHandler {
    void onStart();

    void onFinish();
}
