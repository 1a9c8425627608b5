/*
 * Clears the owner's animator reference when its animation ends or is cancelled, so the owner
 * stops holding an animator that has finished.
 */
package app.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

public class AnimationClearListener extends AnimatorListenerAdapter {
    public final ZoomAnimationState owner;

    public AnimationClearListener(ZoomAnimationState owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        owner.animator = null;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        owner.animator = null;
    }
}
