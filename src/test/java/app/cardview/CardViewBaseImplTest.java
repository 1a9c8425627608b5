/*
 * Checks CardViewBaseImpl's padding arithmetic on a real CardView through its delegate. initialize
 * installs the background and elevation. refreshRadiusPadding reserves shadow space only when
 * useCompatPadding is on. refreshMaxElevation recomputes that space after preventCornerOverlap
 * changes.
 */
package app.cardview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CardViewBaseImplTest {
    @Test
    public void shadowSpaceIsReservedOnlyWithCompatPadding() {
        CardView view = new CardView(RuntimeEnvironment.getApplication());
        CardViewDelegateImpl card = new CardViewDelegateImpl(view);
        CardViewBaseImpl impl = new CardViewBaseImpl();

        impl.initialize(card, view.getContext(), ColorStateList.valueOf(Color.RED), 8, 2, 4);
        // After initialize, the view's background is the delegate's cardBackground itself, and no
        // padding is set while compat padding is off.
        assertSame(card.cardBackground, view.getBackground());
        assertEquals(2, view.getElevation(), 0);
        assertEquals(0, view.getPaddingLeft());

        // Shadow 4, radius 8: 4 + 0.29 * 8 = 6.3 sideways and 6 + 2.3 = 8.3 vertically, rounded up.
        view.useCompatPadding = true;
        impl.refreshRadiusPadding(card);
        // Rounding 6.3 and 8.3 up gives 7 and 9, and the view's top padding takes the vertical 9.
        assertEquals(new Rect(7, 9, 7, 9), card.shadowBounds);
        assertEquals(9, view.getPaddingTop());

        // The drawn rectangle is inset by the same space.
        card.cardBackground.setBounds(0, 0, 100, 100);
        // From 100x100 bounds the inset rectangle is left 0+7, top 0+9, right 100-7=93 and bottom
        // 100-9=91.
        assertEquals(new Rect(7, 9, 93, 91), impl.getShadowBackground(card).boundsI);

        // Without corner overlap prevention only the shadow itself counts.
        view.preventCornerOverlap = false;
        impl.refreshMaxElevation(card);
        // Without the radius term the space is just the shadow: 4 sideways and 6 vertically.
        assertEquals(new Rect(4, 6, 4, 6), card.shadowBounds);
        assertEquals(16, impl.getMinWidth(card), 0);
    }
}
