/*
 * Declares the operations a card's drawing code offers. Each takes the CardViewDelegate it acts
 * on, so one implementation can serve many cards, and the per-card state lives with the delegate
 * rather than the implementation. The getters read back what the matching setters or initialize
 * stored for that card.
 */
package app.cardview;

import android.content.Context;
import android.content.res.ColorStateList;

/** What a card view asks of the code that draws its background, shadow and padding. */
public interface CardViewImpl {
    void initialize(CardViewDelegate cardView, Context context, ColorStateList backgroundColor, float radius, float elevation, float maxElevation);

    void setMaxElevation(CardViewDelegate cardView, float maxElevation);

    float getMaxElevation(CardViewDelegate cardView);

    float getMinWidth(CardViewDelegate cardView);

    float getMinHeight(CardViewDelegate cardView);

    void updatePadding(CardViewDelegate cardView);

    void refreshRadiusPadding(CardViewDelegate cardView);

    void refreshMaxElevation(CardViewDelegate cardView);

    void setBackgroundColor(CardViewDelegate cardView, ColorStateList color);

    ColorStateList getBackgroundColor(CardViewDelegate cardView);

    void setRadius(CardViewDelegate cardView, float radius);

    float getRadius(CardViewDelegate cardView);

    void setElevation(CardViewDelegate cardView, float elevation);

    float getElevation(CardViewDelegate cardView);
}
