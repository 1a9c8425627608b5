/*
 * A FrameLayout that only stores two card settings: useCompatPadding, read through
 * getUseCompatPadding, and preventCornerOverlap, true by default, which CardViewDelegateImpl
 * passes on to the drawing code.
 */
package app.cardview;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * A frame with rounded corners and a shadow, drawn by a CardViewImpl through a CardViewDelegateImpl.
 * With compat padding, space for the shadow is reserved inside the view's own padding.
 */
public class CardView extends FrameLayout {
    public boolean useCompatPadding;
    public boolean preventCornerOverlap = true;

    public CardView(Context context) {
        super(context);
    }

    public boolean getUseCompatPadding() {
        return useCompatPadding;
    }
}
