/*
 * Prepared handler for the player in MediaPlayerActivity; it holds the activity so it can check
 * its state and show its controller.
 */
package app.chat.ui;

import android.media.MediaPlayer;

import com.syriza.cmp.chat.MediaPlayerActivity;

/** The audio is ready: it starts playing and the controls show while it plays. */
public class MediaPreparedListener implements MediaPlayer.OnPreparedListener {
    public final MediaPlayerActivity activity;

    public MediaPreparedListener(MediaPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A player that finishes preparing after the activity began finishing is left unstarted.
        if (activity.isFinishing()) {
            return;
        }
        mp.start();
        // show(0) keeps the controls visible with no timeout, and only when a controller exists.
        if (activity.mediaController != null) {
            activity.mediaController.show(0);
        }
    }
}
