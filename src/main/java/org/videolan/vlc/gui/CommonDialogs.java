package org.videolan.vlc.gui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import org.videolan.vlc.VLCApplication;
import org.videolan.vlc.media.MediaDatabase;
import org.videolan.vlc.media.MediaWrapper;
import org.videolan.vlc.util.VLCRunnable;

import java.io.File;

import tv.bitx.media.R;

/**
 * Dialogs and texts shared by the app's screens.
 */
public class CommonDialogs {

    /** The torrent client that "transfer" hands torrents to. */
    private static final String FU_PACKAGE = "com.futorrent.torrent.client";

    /** Asks whether to stop and leave; the listener hears the positive or the negative button. */
    public static Dialog areYouSureToAbort(Context context, DialogInterface.OnClickListener listener) {
        return new AlertDialog.Builder(context)
                .setMessage(R.string.are_you_sure_to_abort)
                .setPositiveButton(R.string.yes, listener)
                .setNegativeButton(R.string.no, listener)
                .create();
    }

    /** "1 song", "3 songs". */
    public static String getSongsNumberText(int count) {
        return VLCApplication.getAppResources().getQuantityString(R.plurals.songs_quantity, count, count);
    }

    /**
     * Asks to delete the media's file; once deleted, it leaves the library and {@code onDeleted}
     * runs.
     */
    public static Dialog deleteMedia(final Context context, final String location, final VLCRunnable onDeleted) {
        final File file = new File(Uri.parse(location).getPath());
        return new AlertDialog.Builder(context)
                .setTitle(R.string.confirm_delete)
                .setMessage(file.getName())
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (file.delete()) {
                            MediaDatabase.getInstance().removeMedia(location);
                            onDeleted.run();
                        } else {
                            Toast.makeText(context, R.string.delete_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton(R.string.no, null)
                .create();
    }

    /**
     * Asks to hand the media (a .torrent) over to the FU torrent client; once it took it,
     * {@code onTransferred} runs.
     */
    public static Dialog transferToFU(final Context context, final MediaWrapper media, final VLCRunnable onTransferred) {
        return new AlertDialog.Builder(context)
                .setMessage(context.getString(R.string.transfer_to_fu_message, media.getTitle()))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, media.getUri()).setPackage(FU_PACKAGE);
                        try {
                            context.startActivity(intent);
                            onTransferred.run();
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(context, R.string.fu_not_installed, Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton(R.string.no, null)
                .create();
    }
}
