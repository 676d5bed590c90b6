package org.videolan.vlc.gui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import tv.bitx.media.R;

/**
 * Dialogs and texts shared by the app's screens.
 */
public class CommonDialogs {

    /** Asks whether to stop and leave; the listener hears the positive or the negative button. */
    public static Dialog areYouSureToAbort(Context context, DialogInterface.OnClickListener listener) {
        return new AlertDialog.Builder(context)
                .setMessage(R.string.are_you_sure_to_abort)
                .setPositiveButton(R.string.yes, listener)
                .setNegativeButton(R.string.no, listener)
                .create();
    }
}
