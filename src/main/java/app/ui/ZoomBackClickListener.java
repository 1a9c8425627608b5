/*
 * Animates a zoomed ImageView back over its original view: a click cancels any running zoom
 * animation, then moves the zoomed view to the original bounds' left and top while scaling it to
 * targetScale on both axes. When the animation ends or is cancelled, the original view becomes
 * fully opaque, the zoomed view is hidden and the shared animator is cleared. Because the state
 * object is shared with whatever started the zoom, only one zoom animation runs at a time.
 */
package app.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Rect;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

public class ZoomBackClickListener implements View.OnClickListener
{
  public final ZoomAnimationState animationState;
  public final ImageView zoomedView;
  public final Rect originalBounds;
  public final float targetScale;
  public final ImageView originalView;

  public ZoomBackClickListener(ZoomAnimationState param, ImageView param2, Rect param3, float param4, ImageView param5)
  {
    this.animationState = param;
    this.zoomedView = param2;
    this.originalBounds = param3;
    this.targetScale = param4;
    this.originalView = param5;
  }

  public void onClick(View paramView)
  {
    // Cancelling may run listeners on the old animator that set the shared field to null; storing
    // the new set at the end of this method keeps that from erasing it.
    if (this.animationState.animator != null)
      this.animationState.animator.cancel();
    AnimatorSet animatorSet = new AnimatorSet();
    animatorSet.play(ObjectAnimator.ofFloat(this.zoomedView, View.X, new float[] { this.originalBounds.left })).with(ObjectAnimator.ofFloat(this.zoomedView, View.Y, new float[] { this.originalBounds.top })).with(ObjectAnimator.ofFloat(this.zoomedView, View.SCALE_X, new float[] { this.targetScale })).with(ObjectAnimator.ofFloat(this.zoomedView, View.SCALE_Y, new float[] { this.targetScale }));
    animatorSet.setDuration(this.animationState.duration);
    animatorSet.setInterpolator(new DecelerateInterpolator());
    animatorSet.addListener(new AnimatorListenerAdapter()
    {
      // Cancel and end run the same cleanup; Animator.cancel also calls onAnimationEnd afterwards,
      // and doing the cleanup twice is harmless.
      public void onAnimationCancel(Animator paramAnimator)
      {
        ZoomBackClickListener.this.originalView.setAlpha(1.0F);
        ZoomBackClickListener.this.zoomedView.setVisibility(View.GONE);
        ZoomBackClickListener.this.animationState.animator = null;
      }

      public void onAnimationEnd(Animator paramAnimator)
      {
        ZoomBackClickListener.this.originalView.setAlpha(1.0F);
        ZoomBackClickListener.this.zoomedView.setVisibility(View.GONE);
        ZoomBackClickListener.this.animationState.animator = null;
      }
    });
    animatorSet.start();
    // Stored after start so the next click or zoom can cancel this set.
    this.animationState.animator = animatorSet;
  }
}
