/*
 * Zoom state shared between listeners: the running animator, kept so a new animation can cancel
 * it, and a duration read from an integer resource with a fixed id.
 */
package app.ui;

import android.animation.Animator;
import android.content.Context;

public class ZoomAnimationState
{
  public Animator animator;
  public int duration;

  public ZoomAnimationState(Context paramContext)
  {
    this.duration = paramContext.getResources().getInteger(17694720);
  }
}
