/*
 * Connects a SwipeTouchListener gesture to the sticker shop, so that a pull-down calls
 * startDownload.
 */
package message;

import android.view.View;

import com.syriza.cmp.library.SwipeTouchListener;
import com.syriza.cmp.sticker.StickerShopActivity;

/**
 * A downward swipe on the shop's list at its top reloads the pack list, unless a load is running.
 */
public class SwipeActionHandler implements SwipeTouchListener.SwipeListener {
    public final StickerShopActivity activity;

    public SwipeActionHandler(StickerShopActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSwipe(SwipeTouchListener.SwipeDirection direction) {
        // All three conditions must hold: the swipe goes top to bottom, the list is at its top,
        // and the bar is GONE. A bar that is only INVISIBLE still blocks the reload.
        if (direction == SwipeTouchListener.SwipeDirection.TB && activity.active
                && activity.loadingBar.getVisibility() == View.GONE) {
            activity.startDownload();
        }
    }
}
