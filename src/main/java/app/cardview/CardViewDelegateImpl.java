/*
 * Connects a CardView to its drawing code: it reports the card's preventCornerOverlap setting,
 * keeps its background drawable, and records shadow space in shadowBounds.
 */
package app.cardview;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/** Joins a CardView to its CardViewImpl: holds the card's background drawable and shadow space. */
public class CardViewDelegateImpl implements CardViewDelegate {
    public final CardView cardView;
    public Drawable cardBackground;
    public final Rect shadowBounds = new Rect();

    public CardViewDelegateImpl(CardView cardView) {
        this.cardView = cardView;
    }

    public boolean getPreventCornerOverlap() {
        return cardView.preventCornerOverlap;
    }

    @Override
    public void setShadowPadding(int left, int top, int right, int bottom) {
        shadowBounds.set(left, top, right, bottom);
        // The shadow space becomes the card's padding, replacing any padding set earlier, so
        // children sit inside the shadow area.
        cardView.setPadding(left, top, right, bottom);
    }
}
