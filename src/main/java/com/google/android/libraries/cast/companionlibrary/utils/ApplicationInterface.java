/*
 * Declares status, stop, restart-and-transcode and torrent-seek operations for an application to
 * supply.
 */
package com.google.android.libraries.cast.companionlibrary.utils;

public interface ApplicationInterface {
    String getStatus();

    void killFfmpeg();

    void stopService();

    void restartAndTranscode();

    void seekTorrent(int position);
}
