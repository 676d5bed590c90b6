package org.videolan.vlc.gui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import tv.bitx.media.R;

/**
 * Tells that the player cannot run here, with the message it was given.
 */
public class CompatErrorActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.not_compatible);
        String message = getIntent().getStringExtra("message");
        if (message != null) {
            ((TextView) findViewById(R.id.message)).setText(message);
        }
    }
}
