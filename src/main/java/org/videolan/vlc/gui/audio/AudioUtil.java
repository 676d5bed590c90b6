/*
 * Sets an audio file as the device ringtone and tells the user with a toast.
 */
package org.videolan.vlc.gui.audio;

import android.app.Activity;
import android.content.ContentValues;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import org.videolan.vlc.media.MediaWrapper;

import java.io.File;

import tv.bitx.media.R;

/**
 * Audio actions on the device.
 */
public class AudioUtil {

    /** Makes the song the phone's ringtone and says so. */
    public static void setRingtone(MediaWrapper song, Activity context) {
        // Nothing is done if the activity is missing or closing, since toasts need it.
        if (context == null || context.isFinishing()) {
            return;
        }
        File file = new File(song.getUri().getPath());
        if (!file.exists()) {
            Toast.makeText(context, R.string.ringtone_error, Toast.LENGTH_SHORT).show();
            return;
        }
        ContentValues values = new ContentValues();
        // The new media store entry points at the file and is marked as a ringtone.
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, song.getTitle());
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        Uri uri = null;
        try {
            uri = context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        } catch (RuntimeException e) {
            // The media store refused it: the file's own URI is set instead.
        }
        // The file's own URI is used when the insert failed or returned null.
        RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE,
                uri != null ? uri : Uri.fromFile(file));
        Toast.makeText(context, context.getString(R.string.ringtone_set, song.getTitle()), Toast.LENGTH_SHORT).show();
    }
}
