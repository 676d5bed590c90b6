/*
 * Plays one media from the intent's data URI. onCreate resolves the URI to a location, builds the
 * libVLC Media and MediaPlayer and wires player events to the views. The end event closes the
 * activity, an error replaces the title, and any other event refreshes the time, length and
 * play/pause button. Playback starts in onResume and pauses in onPause, but a pause the user chose
 * survives a resume; onDestroy releases the player.
 */
package org.videolan.vlc.gui.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.vlc.util.VLCInstance;

import tv.bitx.media.R;
import tv.bitx.util.Utils;
import tv.bitx.view.PlayerControlButton;

/**
 * Plays a video (a file path, or a file://, content:// or http(s):// URI) with its title, position
 * and length and a play/pause control; it closes at the end of the media.
 */
public class VideoPlayerActivity extends AppCompatActivity {

    private MediaPlayer player;
    private TextView titleView;
    private TextView timeView;
    private TextView lengthView;
    private PlayerControlButton playPause;
    /**
     * True when the last button tap paused playback; onResume then keeps the player paused instead
     * of restarting it.
     */
    private boolean pausedByUser;

    public static void start(Context context, String mrl) {
        Intent intent = new Intent(context, VideoPlayerActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(mrl));
        // A context that is not an Activity, such as a service or the application, needs NEW_TASK
        // to start an activity.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the theme applies to the content view inflated below.
        setTheme(R.style.DarkThemeNoActionBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_player);
        titleView = (TextView) findViewById(R.id.player_title);
        timeView = (TextView) findViewById(R.id.player_time);
        lengthView = (TextView) findViewById(R.id.player_length);
        playPause = (PlayerControlButton) findViewById(R.id.player_play_pause);
        playPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The state is read before toggling: a tap while playing pauses and marks the
                // pause as the user's, while a tap while paused plays and clears the mark.
                pausedByUser = player.isPlaying();
                if (pausedByUser) {
                    player.pause();
                } else {
                    player.play();
                }
            }
        });

        String mrl = getLocation(getIntent().getData());
        // A null location becomes an empty string; Media and MediaPlayer both use the one LibVLC
        // from VLCInstance.
        Media media = new Media(VLCInstance.get(), mrl == null ? "" : mrl);
        titleView.setText(media.getTitle());
        player = new MediaPlayer(VLCInstance.get());
        player.setEventListener(new MediaPlayer.EventListener() {
            @Override
            public void onEvent(MediaPlayer.Event event) {
                switch (event.type) {
                    case MediaPlayer.Event.EndReached:
                        // Closing here makes isFinishing true, so onPause skips its pause and
                        // onDestroy releases the player.
                        finish();
                        break;
                    case MediaPlayer.Event.EncounteredError:
                        titleView.setText(R.string.cannot_play);
                        break;
                    default:
                        // Any other event, such as a position or state change, refreshes the time,
                        // length and button.
                        updateViews();
                }
            }
        });
        player.setMedia(media);
        updateViews();
    }

    /** The location the player reads: a path, or the URI as it is for a stream. */
    private String getLocation(Uri uri) {
        if (uri == null) {
            return null;
        }
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        if ("content".equals(uri.getScheme())) {
            // A content URI is turned into a file path through the provider's _data column; no row
            // gives null.
            Cursor cursor = getContentResolver().query(uri, new String[]{"_data"}, null, null, null);
            try {
                return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        // Other schemes, such as http or https, go to the player as the full URI string.
        return uri.toString();
    }

    private void updateViews() {
        timeView.setText(Utils.formatMillis(player.getTime(), false));
        // A negative length is shown as 0.
        lengthView.setText(Utils.formatMillis(Math.max(0, player.getLength()), false));
        playPause.setImageResource(player.isPlaying() ? R.drawable.ic_pause : R.drawable.ic_play);
        playPause.setContentDescription(getString(player.isPlaying() ? R.string.pause : R.string.play));
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!pausedByUser) {
            player.play();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A finishing activity is not paused here, since its player is released in onDestroy.
        if (!isFinishing()) {
            player.pause();
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the native player made in onCreate.
        player.release();
        super.onDestroy();
    }
}
