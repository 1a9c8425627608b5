/*
 * Exercises ListViewAutoScroller, which scrolls a ListView while a touch is held near one of its
 * edges. touch builds a MotionEvent at x 100 and the given y and passes it straight to onTouch.
 * The test lays out 100 items in a 200 by 400 list and checks three cases. A touch in the middle
 * or at the top, with nothing above, starts nothing. A press near the bottom released within the
 * start delay is cancelled. A held press scrolls to the end and then stops.
 */
package app.scroll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AutoScrollerTest {
    static void touch(ListViewAutoScroller scroller, int action, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, and the meta state is 0. recycle returns the
        // event to the pool once onTouch is done with it.
        MotionEvent event = MotionEvent.obtain(now, now, action, 100, y, 0);
        scroller.onTouch(scroller.listView, event);
        event.recycle();
    }

    @Test
    public void aHeldTouchNearTheBottomScrollsToTheEndButATapDoesNot() {
        ArrayList<String> items = new ArrayList<>();
        for (int i = 0; i < 100; i++) {
            items.add("item " + i);
        }
        // Attached to a window, so the scroller's posts run.
        Activity activity = Robolectric.setupActivity(Activity.class);
        ListView list = new ListView(activity);
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, items));
        FrameLayout frame = new FrameLayout(activity);
        // The list is 400 px tall, so y 395 is 5 px above its bottom edge and y 5 is 5 px below
        // its top.
        frame.addView(list, new FrameLayout.LayoutParams(200, 400));
        activity.setContentView(frame);
        // Idling runs layout, so the list has child views before the scroller reads it.
        ShadowLooper.idleMainLooper();
        ListViewAutoScroller scroller = new ListViewAutoScroller(list);
        scroller.enabled = true;

        // The middle is outside both edge zones; at the top nothing is left to scroll up to.
        touch(scroller, MotionEvent.ACTION_DOWN, 200);
        // y 5 is in the top zone, but the first item is already showing, so no animation starts.
        touch(scroller, MotionEvent.ACTION_MOVE, 5);
        assertFalse(scroller.animating);

        // Released within the start delay: the scroll never starts.
        touch(scroller, MotionEvent.ACTION_DOWN, 395);
        assertTrue(scroller.animating);
        touch(scroller, MotionEvent.ACTION_UP, 395);
        // A second passes after the release, and the scroller has stopped without moving the list.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(scroller.animating);
        assertEquals(0, list.getFirstVisiblePosition());

        // Held: it scrolls until the last item shows, then stops by itself.
        touch(scroller, MotionEvent.ACTION_DOWN, 395);
        // No release is sent. Twenty seconds is long enough for the scroll to reach the end by
        // itself.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        assertFalse(scroller.animating);
        assertEquals(99, list.getLastVisiblePosition());
        // The last child's bottom equals the list height of 400, so the list is scrolled fully to
        // the end and item 99 is not only partly showing.
        assertEquals(400, list.getChildAt(list.getChildCount() - 1).getBottom());
    }
}
