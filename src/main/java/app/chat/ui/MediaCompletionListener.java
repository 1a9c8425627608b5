/*
 * Completion handler for the player in MediaPlayerActivity; it holds the activity so it can reach
 * the activity's controller.
 */
package app.chat.ui;

import android.media.MediaPlayer;

import com.syriza.cmp.chat.MediaPlayerActivity;

/** Playback reached the end: it goes back to the start and the controls stay up to play again. */
public class MediaCompletionListener implements MediaPlayer.OnCompletionListener {
    public final MediaPlayerActivity activity;

    public MediaCompletionListener(MediaPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Rewinding first means that the next press of play starts over instead of finishing at
        // once.
        mp.seekTo(0);
        // show(0) keeps the controller up until it is hidden. This is skipped when there is no
        // controller or the activity is finishing.
        if (activity.mediaController != null && !activity.isFinishing()) {
            activity.mediaController.show(0);
        }
    }
}
