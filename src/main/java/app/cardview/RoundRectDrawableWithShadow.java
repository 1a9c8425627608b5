/*
 * Draws a filled rounded rectangle in a colour chosen for the current state, and gives the same
 * shape as its outline so the view's elevation shadow follows it. Every bounds change goes through
 * updateBounds. With addPaddingForCorners, updateBounds shrinks both the drawn rectangle and the
 * outline by RoundRectHelper's padding. A state change picks a new paint colour from
 * backgroundColor and asks for a redraw only when that colour differs.
 */
package app.cardview;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * A rounded rectangle in the card's colour. The shadow itself comes from the view's elevation and
 * this drawable's outline; with addPaddingForCorners the rectangle is inset by the shadow's space.
 */
public class RoundRectDrawableWithShadow extends Drawable {
    public float cornerRadius;
    /** The shadow's space, the card's maximum elevation. */
    public float shadowSize;
    public boolean addPaddingForCorners = false;
    public boolean preventCornerOverlap = true;
    public ColorStateList backgroundColor;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    public final RectF boundsF = new RectF();
    public final Rect boundsI = new Rect();

    public RoundRectDrawableWithShadow(ColorStateList backgroundColor, float radius) {
        cornerRadius = radius;
        setColor(backgroundColor);
        // A new drawable's bounds are usually empty, so this only sets a starting value; the real
        // rectangle arrives through onBoundsChange.
        boundsF.set(getBounds());
    }

    /** A null colour draws nothing (transparent). */
    public void setColor(ColorStateList color) {
        backgroundColor = color == null ? ColorStateList.valueOf(Color.TRANSPARENT) : color;
        // The paint starts with the colour for the current state, falling back to the list's
        // default colour.
        paint.setColor(backgroundColor.getColorForState(getState(), backgroundColor.getDefaultColor()));
    }

    /** Recomputes the drawn rectangle from bounds, or from the current bounds when null. */
    public void updateBounds(Rect bounds) {
        if (bounds == null) {
            bounds = getBounds();
        }
        boundsF.set(bounds.left, bounds.top, bounds.right, bounds.bottom);
        boundsI.set(bounds);
        if (addPaddingForCorners) {
            // preventCornerOverlap is passed as the helper's addPaddingForCorners flag. With
            // shadowSize 4, cornerRadius 8 and the flag set, hInset is about 6.34 and vInset about
            // 8.34.
            float vInset = RoundRectHelper.calculateVerticalPadding(shadowSize, cornerRadius, preventCornerOverlap);
            float hInset = RoundRectHelper.calculateHorizontalPadding(shadowSize, cornerRadius, preventCornerOverlap);
            // Rounding up keeps the rectangle out of the shadow space; in the example, bounds
            // (0,0,100,100) become (7,9,93,91). boundsF is then copied from this integer rectangle
            // so the drawn shape and the outline match.
            boundsI.inset((int) Math.ceil(hInset), (int) Math.ceil(vInset));
            boundsF.set(boundsI);
        }
    }

    @Override
    public void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        updateBounds(bounds);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawRoundRect(boundsF, cornerRadius, cornerRadius, paint);
    }

    @Override
    public void getOutline(Outline outline) {
        outline.setRoundRect(boundsI, cornerRadius);
    }

    @Override
    public boolean isStateful() {
        // Stateful whenever the colour list is, so the view passes state changes on to
        // onStateChange.
        return backgroundColor.isStateful() || super.isStateful();
    }

    @Override
    public boolean onStateChange(int[] state) {
        int color = backgroundColor.getColorForState(state, backgroundColor.getDefaultColor());
        // Returning false when the colour is unchanged spares a redraw.
        if (color == paint.getColor()) {
            return false;
        }
        paint.setColor(color);
        return true;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }
}
