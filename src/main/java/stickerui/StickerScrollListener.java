/*
 * A scroll listener that acts only in onScroll, recomputing the activity's firstLoad flag on every
 * scroll event.
 */
package stickerui;

import android.view.View;
import android.widget.AbsListView;

import com.syriza.cmp.sticker.MyStickerActivity;

/**
 * Keeps the my-stickers list's firstLoad flag: set while the list shows its very top (an empty list
 * counts as at its top), which lets a downward swipe reload it (StickerSwipeCallback).
 */
public class StickerScrollListener implements AbsListView.OnScrollListener {
    public final MyStickerActivity activity;

    public StickerScrollListener(MyStickerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        View first = view.getChildAt(0);
        // At the top means the first item is shown and its view starts at y 0; scrolled down a few
        // pixels, getTop() is negative and the flag turns false.
        activity.firstLoad = first == null || (firstVisibleItem == 0 && first.getTop() == 0);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
