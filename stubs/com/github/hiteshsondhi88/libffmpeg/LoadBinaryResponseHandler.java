/*
 * Stand-in for the Android ffmpeg wrapper library (not served by a registry): it hands on to
 * Debian's ffmpeg binary (package ffmpeg): hears whether the binary is there.
 */
package com.github.hiteshsondhi88.libffmpeg;

public class LoadBinaryResponseHandler implements ResponseHandler {

    public void onFailure() {
    }

    public void onSuccess() {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onFinish() {
    }
}
