package app.cardview;

/** The card as its CardViewImpl sees it. */
public interface CardViewDelegate {
    /** Reserves the given space on each side for the shadow. */
    void setShadowPadding(int left, int top, int right, int bottom);
}
