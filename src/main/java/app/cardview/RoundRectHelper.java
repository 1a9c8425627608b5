/*
 * Computes the padding a card's shadow needs on each side, which RoundRectDrawableWithShadow uses
 * to inset its rectangle.
 */
package app.cardview;

/** The space a card's shadow takes beside and above or below its rounded rectangle. */
public class RoundRectHelper {
    /** Shadows fall further vertically than horizontally, by this factor. */
    public static final float SHADOW_MULTIPLIER = 1.5F;
    public static final double COS_45 = Math.cos(Math.toRadians(45));

    /**
     * The shadow size; with addPaddingForCorners, plus the part of a corner arc that would
     * otherwise overlap the content: (1 - cos 45°) of the radius.
     */
    public static float calculateHorizontalPadding(float maxShadowSize, float cornerRadius, boolean addPaddingForCorners) {
        if (addPaddingForCorners) {
            // For maxShadowSize 4 and cornerRadius 8: 4 + 0.2929 × 8 ≈ 6.34.
            return (float) (maxShadowSize + (1 - COS_45) * cornerRadius);
        }
        return maxShadowSize;
    }

    public static float calculateVerticalPadding(float maxShadowSize, float cornerRadius, boolean addPaddingForCorners) {
        if (addPaddingForCorners) {
            // For the same values: 4 × 1.5 + 0.2929 × 8 ≈ 8.34, so vertical space exceeds
            // horizontal.
            return (float) (maxShadowSize * SHADOW_MULTIPLIER + (1 - COS_45) * cornerRadius);
        }
        return maxShadowSize * SHADOW_MULTIPLIER;
    }
}
