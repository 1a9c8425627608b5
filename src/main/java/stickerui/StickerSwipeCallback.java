/*
 * A swipe listener that reloads the activity's stickers on a TB swipe, only when every condition
 * holds.
 */
package stickerui;

import android.view.View;

import com.syriza.cmp.library.SwipeTouchListener;
import com.syriza.cmp.sticker.MyStickerActivity;

/**
 * A downward swipe on the my-stickers list at its top reloads the packs, unless a load is running
 * or the list is being edited.
 */
public class StickerSwipeCallback implements SwipeTouchListener.SwipeListener {
    public final MyStickerActivity activity;

    public StickerSwipeCallback(MyStickerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSwipe(SwipeTouchListener.SwipeDirection direction) {
        if (direction == SwipeTouchListener.SwipeDirection.TB && activity.firstLoad && !activity.editing
                && activity.progressBar.getVisibility() == View.GONE) {
            activity.loadStickers();
        }
    }
}
