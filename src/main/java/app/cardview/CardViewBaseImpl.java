/*
 * Draws a card's background as a rounded rectangle with a shadow, and works out the card's shadow
 * padding. The delegate passed in must be a CardViewDelegateImpl, and initialize must run first.
 * initialize installs a RoundRectDrawableWithShadow as the card's background, and every other
 * method reads or changes that drawable's shadow size, corner radius, colour and padding flags.
 * Changes to the maximum elevation, radius or padding flags go through setMaxElevation, which
 * rebuilds the drawable's bounds and then recomputes the view's padding.
 */
package app.cardview;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;

public class CardViewBaseImpl implements CardViewImpl {



    public CardViewBaseImpl() {
    }

    /**
     * Casts the delegate and its stored background. Calling this before initialize, or with
     * another delegate type, fails with a ClassCastException.
     */
    public final RoundRectDrawableWithShadow getShadowBackground(CardViewDelegate cardView) {
        return (RoundRectDrawableWithShadow) ((CardViewDelegateImpl)cardView).cardBackground;
    }

    @Override
    public void initialize(CardViewDelegate cardView, Context context, ColorStateList backgroundColor, float radius, float elevation, float maxElevation) {
        // The drawable has to be stored on the delegate before setMaxElevation runs, because
        // setMaxElevation reads it back through getShadowBackground.
        RoundRectDrawableWithShadow background = new RoundRectDrawableWithShadow(backgroundColor, radius);
        CardViewDelegateImpl cardViewImpl = (CardViewDelegateImpl)cardView;
        cardViewImpl.cardBackground = background;
        cardViewImpl.cardView.setBackgroundDrawable(background);
        View view = cardViewImpl.cardView;
        view.setClipToOutline(true);
        view.setElevation(elevation);
        this.setMaxElevation(cardView, maxElevation);
    }

    @Override
    public void setMaxElevation(CardViewDelegate cardView, float maxElevation) {
        RoundRectDrawableWithShadow background = this.getShadowBackground(cardView);
        CardViewDelegateImpl cardViewImpl = (CardViewDelegateImpl)cardView;
        boolean useCompatPadding = cardViewImpl.cardView.getUseCompatPadding();
        boolean preventCornerOverlap = cardViewImpl.getPreventCornerOverlap();
        // The bounds are rebuilt only when the shadow size or one of the two padding flags has
        // changed. The padding below is recomputed either way.
        if (maxElevation != background.shadowSize || background.addPaddingForCorners != useCompatPadding || background.preventCornerOverlap != preventCornerOverlap) {
            background.shadowSize = maxElevation;
            background.addPaddingForCorners = useCompatPadding;
            background.preventCornerOverlap = preventCornerOverlap;
            background.updateBounds(null);
            background.invalidateSelf();
        }

        this.updatePadding(cardView);
    }

    @Override
    public float getMaxElevation(CardViewDelegate cardView) {
        return this.getShadowBackground(cardView).shadowSize;
    }

    @Override
    public float getMinWidth(CardViewDelegate cardView) {
        // A card cannot be narrower than its two corners, so a radius of 8 gives a minimum width
        // of 16.
        return this.getShadowBackground(cardView).cornerRadius * 2.0F;
    }

    @Override
    public float getMinHeight(CardViewDelegate cardView) {
        return this.getShadowBackground(cardView).cornerRadius * 2.0F;
    }

    @Override
    public void updatePadding(CardViewDelegate cardView) {
        CardViewDelegateImpl cardViewImpl = (CardViewDelegateImpl)cardView;
        if (!cardViewImpl.cardView.getUseCompatPadding()) {
            // Without compat padding the shadow gets no extra space around the content.
            cardView.setShadowPadding(0, 0, 0, 0);
        } else {
            float elevation = this.getShadowBackground(cardView).shadowSize;
            float radius = this.getShadowBackground(cardView).cornerRadius;
            // Math.ceil rounds fractional padding up, so 3.2 becomes 4 and the shadow is never
            // clipped by a pixel.
            int hPadding = (int)Math.ceil(RoundRectHelper.calculateHorizontalPadding(elevation, radius, cardViewImpl.getPreventCornerOverlap()));
            int vPadding = (int)Math.ceil(RoundRectHelper.calculateVerticalPadding(elevation, radius, cardViewImpl.getPreventCornerOverlap()));
            cardViewImpl.setShadowPadding(hPadding, vPadding, hPadding, vPadding);
        }
    }

    @Override
    public void refreshRadiusPadding(CardViewDelegate cardView) {
        // Re-applies the current shadow size so that setMaxElevation picks up new flag values. If
        // nothing changed, only the padding is recomputed.
        this.setMaxElevation(cardView, this.getShadowBackground(cardView).shadowSize);
    }

    @Override
    public void refreshMaxElevation(CardViewDelegate cardView) {
        this.setMaxElevation(cardView, this.getShadowBackground(cardView).shadowSize);
    }

    @Override
    public void setBackgroundColor(CardViewDelegate cardView, ColorStateList color) {
        RoundRectDrawableWithShadow background = this.getShadowBackground(cardView);
        background.setColor(color);
        background.invalidateSelf();
    }

    @Override
    public ColorStateList getBackgroundColor(CardViewDelegate cardView) {
        return this.getShadowBackground(cardView).backgroundColor;
    }

    @Override
    public void setRadius(CardViewDelegate cardView, float radius) {
        RoundRectDrawableWithShadow background = this.getShadowBackground(cardView);
        // Only the bounds are rebuilt here. The padding is recomputed only when
        // refreshRadiusPadding later runs setMaxElevation.
        if (radius != background.cornerRadius) {
            background.cornerRadius = radius;
            background.updateBounds(null);
            background.invalidateSelf();
        }
    }

    @Override
    public float getRadius(CardViewDelegate cardView) {
        return this.getShadowBackground(cardView).cornerRadius;
    }

    @Override
    public void setElevation(CardViewDelegate cardView, float elevation) {
        ((CardViewDelegateImpl)cardView).cardView.setElevation(elevation);
    }

    @Override
    public float getElevation(CardViewDelegate cardView) {
        return ((CardViewDelegateImpl)cardView).cardView.getElevation();
    }

}
