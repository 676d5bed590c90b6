/*
 * Shows what the shared audio controller plays: the title, the position and length, a progress
 * bar, and play/pause buttons, both in a compact header and in the full view. `update` and
 * `updateProgress` are the calls the controller makes on its registered players. Both return early
 * until `onCreateView` has found the views. The header's parts can be hidden, and a choice made
 * before the view exists is stored and applied when the view is created.
 */
package org.videolan.vlc.gui.audio;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.videolan.vlc.audio.AudioServiceController;
import org.videolan.vlc.interfaces.IAudioPlayer;

import tv.bitx.media.R;
import tv.bitx.util.Utils;
import tv.bitx.view.PlayerControlButton;

/**
 * Shows what the audio service plays (title, position, length) with a play/pause control, under a
 * compact header whose parts can be shown or hidden.
 */
public class AudioPlayer extends Fragment implements IAudioPlayer {

    /**
     * The same controller instance the audio service reports to; this fragment only reads it and
     * sends play or pause.
     */
    private final AudioServiceController controller = AudioServiceController.getInstance();
    /**
     * Visibility of the header, play/pause button, title, time and progress bar, in that order;
     * every part is shown by default.
     */
    private final boolean[] headerVisibilities = {true, true, true, true, true};

    private View[] headerParts;
    private TextView headerTitle;
    private TextView headerTime;
    private ProgressBar headerProgress;
    private PlayerControlButton headerPlayPause;
    private TextView title;
    private TextView time;
    private TextView length;
    private PlayerControlButton playPause;

    public AudioPlayer() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.audio_player, container, false);
        headerTitle = (TextView) view.findViewById(R.id.header_title);
        headerTime = (TextView) view.findViewById(R.id.header_time);
        headerProgress = (ProgressBar) view.findViewById(R.id.header_progress);
        headerPlayPause = (PlayerControlButton) view.findViewById(R.id.header_play_pause);
        // The order must match `headerVisibilities`, since they are paired by index.
        headerParts = new View[]{view.findViewById(R.id.header), headerPlayPause, headerTitle, headerTime, headerProgress};
        title = (TextView) view.findViewById(R.id.title);
        time = (TextView) view.findViewById(R.id.time);
        length = (TextView) view.findViewById(R.id.length);
        playPause = (PlayerControlButton) view.findViewById(R.id.play_pause);
        // One listener serves both buttons and chooses pause or play from the controller's state
        // at the moment of the click.
        View.OnClickListener toggle = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (controller.isPlaying()) {
                    controller.pause();
                } else {
                    controller.play();
                }
            }
        };
        playPause.setOnClickListener(toggle);
        headerPlayPause.setOnClickListener(toggle);
        // Applies visibilities that were set before the view existed, because
        // `setHeaderVisibilities` only stores them then.
        applyHeaderVisibilities();
        update();
        return view;
    }

    /** Shows or hides the header, and its play/pause button, title, time and progress bar. */
    public void setHeaderVisibilities(boolean header, boolean playPause, boolean title, boolean time, boolean progress) {
        headerVisibilities[0] = header;
        headerVisibilities[1] = playPause;
        headerVisibilities[2] = title;
        headerVisibilities[3] = time;
        headerVisibilities[4] = progress;
        applyHeaderVisibilities();
    }

    private void applyHeaderVisibilities() {
        // `headerParts` is null before the view is created, so the loop does nothing then.
        for (int i = 0; headerParts != null && i < headerParts.length; i++) {
            headerParts[i].setVisibility(headerVisibilities[i] ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void update() {
        // The views are null until `onCreateView`, so calls that arrive earlier are ignored.
        if (title == null) {
            return;
        }
        String text = controller.hasMedia() ? controller.getTitle() : getString(R.string.nothing_playing);
        title.setText(text);
        headerTitle.setText(text);
        // The icon shows the action a click will take: pause while playing, play otherwise.
        int image = controller.isPlaying() ? R.drawable.ic_pause : R.drawable.ic_play;
        int description = controller.isPlaying() ? R.string.pause : R.string.play;
        for (PlayerControlButton button : new PlayerControlButton[]{playPause, headerPlayPause}) {
            button.setImageResource(image);
            button.setContentDescription(getString(description));
        }
        updateProgress();
    }

    @Override
    public void updateProgress() {
        if (time == null) {
            return;
        }
        long position = controller.getTime();
        // A negative length is shown as 0.
        long total = Math.max(0, controller.getLength());
        time.setText(Utils.formatMillis(position, false));
        length.setText(Utils.formatMillis(total, false));
        headerTime.setText(Utils.formatMillis(position, false) + " / " + Utils.formatMillis(total, false));
        // The millisecond values become the bar's range and position; setting the maximum first
        // keeps the position within range.
        headerProgress.setMax((int) total);
        headerProgress.setProgress((int) position);
    }
}
