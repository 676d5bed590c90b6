/*
 * Stand-in for the Android ffmpeg wrapper library (not served by a registry): it hands on to
 * Debian's ffmpeg binary (package ffmpeg): thrown when no ffmpeg binary runs here.
 */
package com.github.hiteshsondhi88.libffmpeg.exceptions;

public class FFmpegNotSupportedException extends Exception {
    public FFmpegNotSupportedException(String message) {
        super(message);
    }
}
