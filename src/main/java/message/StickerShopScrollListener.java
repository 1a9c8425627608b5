/*
 * Updates the shop activity's active flag on every scroll event; SwipeActionHandler reads that
 * flag before a pull-down reload.
 */
package message;

import android.view.View;
import android.widget.AbsListView;

import com.syriza.cmp.sticker.StickerShopActivity;

/**
 * Keeps the shop's active flag: set while the list shows its very top (an empty list counts as at
 * its top), which lets a downward swipe reload it (SwipeActionHandler).
 */
public class StickerShopScrollListener implements AbsListView.OnScrollListener {
    public final StickerShopActivity activity;

    public StickerShopScrollListener(StickerShopActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        View first = view.getChildAt(0);
        // If item 0 is partly scrolled off, its top is negative, so active stays false until the
        // item sits flush at 0. With no child views at all, the flag is true.
        activity.active = first == null || (firstVisibleItem == 0 && first.getTop() == 0);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
