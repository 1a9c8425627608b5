/*
 * Scrolls a ListView while a finger rests near an edge of the touched view, faster the closer it
 * is to that edge. onTouch turns each down or move position into per-axis velocities in
 * scrollState and, unless already animating, starts ScrollRunnable after delayMs or at once. The
 * runnable scrolls the list each animation frame by velocity times an eased ramp factor, and
 * reposts itself until the ramp-down begun by up or cancel in updateScroll ends or the list cannot
 * move further. Its casts require the instance to be a ListViewAutoScroller.
 */
package app.scroll;

import android.content.res.Resources;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.ListView;

public abstract class AutoScroller implements View.OnTouchListener {
    public static final int tapTimeout = ViewConfiguration.getTapTimeout();
    public final View target;
    public boolean enabled;
    /**
     * Chooses the rule in computeEdgeScale: 0 and 1 scale inside the edge band, 1 also gives full
     * scale while animating with the pointer outside the view, and 2 scales only outside it.
     */
    public int edgeType;
    /**
     * Edge band width per axis as a fraction of the touched view's size, index 0 for x and 1 for
     * y, capped in pixels by maxEdges.
     */
    public float[] normalizedEdges = new float[]{0.0F, 0.0F};
    public float[] maxEdges = new float[]{3.4028235E38F, 3.4028235E38F};
    /**
     * Full speed per axis as a fraction of the target's size per millisecond; 0.001 with a
     * 1000-pixel target is 1 pixel per millisecond.
     */
    public float[] velocityScale = new float[]{0.0F, 0.0F};
    public float[] minVelocity = new float[]{0.0F, 0.0F};
    public float[] maxVelocity = new float[]{3.4028235E38F, 3.4028235E38F};
    public boolean needsCancelEvent;
    public int delayMs;
    public final AutoScroller.ScrollState scrollState = new AutoScroller.ScrollState();
    public final Interpolator interpolator = new AccelerateInterpolator();
    public Runnable scrollRunnable;
    public boolean animating;
    public boolean justStarted;
    public boolean delayScheduled;

    public AutoScroller(View target) {
        this.target = target;
        float density = Resources.getSystem().getDisplayMetrics().density;
        float[] maximum = this.maxVelocity;
        // Turns 1575 dp per second into pixels per millisecond after rounding to whole pixels; at
        // density 2, 3150 / 1000 gives 3.15, and the 315 dp floor below gives 0.63.
        maximum[1] = maximum[0] = (int) (1575.0F * density + 0.5F) / 1000.0F;
        float[] minimum = this.minVelocity;
        minimum[1] = minimum[0] = (int) (density * 315.0F + 0.5F) / 1000.0F;
        edgeType = 1;
        float[] edges = this.maxEdges;
        edges[0] = Float.MAX_VALUE;
        edges[1] = Float.MAX_VALUE;
        float[] relativeEdges = this.normalizedEdges;
        relativeEdges[0] = 0.2F;
        relativeEdges[1] = 0.2F;
        float[] relativeVelocity = this.velocityScale;
        relativeVelocity[0] = 0.001F;
        relativeVelocity[1] = 0.001F;
        delayMs = tapTimeout;
        scrollState.rampUpDuration = 500;
        scrollState.rampDownDuration = 500;
    }

    public static float clamp(float value, float min, float max) {
        return value > max ? max : (value < min ? min : value);
    }

    /**
     * Trailing-edge scale minus leading-edge scale, so a pointer near the end of the axis gives a
     * positive velocity and one near the start a negative one. Example, view and target 1000 tall,
     * density 2, y 900: band 200, bottom distance 100 gives 0.5, the accelerate interpolator
     * squares it to 0.25, times 0.001 × 1000 is 0.25, raised to the 0.63 minimum.
     */
    public final float computeTargetVelocity(int direction, float coordinate, float srcSize, float dstSize) {
        float edgeSize = clamp(this.normalizedEdges[direction] * srcSize, 0.0F, this.maxEdges[direction]);
        float leadingEdge = computeEdgeScale(coordinate, edgeSize);
        float value = computeEdgeScale(srcSize - coordinate, edgeSize) - leadingEdge;
        float interpolated;
        float scale;
        if (value < 0.0F) {
            interpolated = -this.interpolator.getInterpolation(-value);
            scale = clamp(interpolated, -1.0F, 1.0F);
        } else if (!(value > 0.0F)) {
            scale = 0.0F;
        } else {
            interpolated = this.interpolator.getInterpolation(value);
            scale = clamp(interpolated, -1.0F, 1.0F);
        }

        // Returning here keeps the minimum speed from moving the list while the pointer is outside
        // both bands.
        if (scale == 0.0F) {
            return 0.0F;
        }

        float relativeVelocity = this.velocityScale[direction];
        float minimum = this.minVelocity[direction];
        float maximum = this.maxVelocity[direction];
        float targetVelocity = relativeVelocity * dstSize;
        if (scale > 0.0F) {
            return clamp(scale * targetVelocity, minimum, maximum);
        }
        return -clamp(-scale * targetVelocity, minimum, maximum);
    }

    /**
     * srcVelocity is the distance from one edge and targetVelocity the band width, as
     * computeTargetVelocity passes them; for types 0 and 1, distance 50 in a 200 band gives 1 -
     * 50/200 = 0.75.
     */
    public final float computeEdgeScale(float srcVelocity, float targetVelocity) {
        if (targetVelocity == 0.0F) {
            return 0.0F;
        } else {
            int type = this.edgeType;
            if (type != 0 && type != 1) {
                if (type == 2) {
                    if (srcVelocity < 0.0F) {
                        return srcVelocity / -targetVelocity;
                    }
                }
            } else if (srcVelocity < targetVelocity) {
                if (srcVelocity >= 0.0F) {
                    return 1.0F - srcVelocity / targetVelocity;
                }

                if (this.animating && type == 1) {
                    return 1.0F;
                }
            }

            return 0.0F;
        }
    }

    /**
     * Begins the ramp-down, or just clears animating if the runnable has not run yet. The
     * ramp-down lasts as long as scrolling has run, capped at rampDownDuration: release after 200
     * ms ramps down over 200 ms, after 800 ms over 500.
     */
    public final void updateScroll() {
        boolean started = this.justStarted;
        int rampDown = 0;
        if (started) {
            this.animating = false;
        } else {
            AutoScroller.ScrollState state = this.scrollState;
            long now = AnimationUtils.currentAnimationTimeMillis();
            int elapsed = (int)(now - state.startTime);
            int duration = state.rampDownDuration;
            if (elapsed > duration) {
                rampDown = duration;
            } else if (elapsed >= 0) {
                rampDown = elapsed;
            }

            state.rampDownDelay = rampDown;
            state.rampScale = state.valueAt(now);
            state.stopTime = now;
        }
    }

    /**
     * Checks only the vertical sign, the one axis the list is scrolled on. Zero velocity gives
     * 0/0, a NaN that casts to 0, so the result is false; an empty list is also false.
     */
    public boolean canScrollFurther() {
        AutoScroller.ScrollState state = this.scrollState;
        boolean canScroll = true;
        int verticalDirection = (int)(state.velocityY / Math.abs(state.velocityY));
        int horizontalDirection = (int)(state.velocityX / Math.abs(state.velocityX));
        if (verticalDirection != 0) {
            scrollable: {
                ListView list = ((ListViewAutoScroller)this).listView;
                int count = list.getCount();
                if (count != 0) {
                    int childCount = list.getChildCount();
                    int firstVisiblePosition = list.getFirstVisiblePosition();
                    if (verticalDirection > 0) {
                        // Downward motion continues while rows lie past the last visible one or
                        // the last child reaches below the list's height.
                        if (firstVisiblePosition + childCount < count || list.getChildAt(childCount - 1).getBottom() > list.getHeight()) {
                            break scrollable;
                        }
                    } else if (verticalDirection < 0) {
                        if (firstVisiblePosition > 0 || list.getChildAt(0).getTop() < 0) {
                            break scrollable;
                        }
                    }
                }

                canScroll = false;
            }

            return canScroll;
        } else {
            return false;
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if(!enabled) {
            return false;
        } else {
            int action = event.getActionMasked();
            if(action != 0) {
                if(action != 1) {
                    if(action != 2) {
                        if(action != 3) {
                            return false;
                        }

                        updateScroll();
                        return false;
                    }
                } else {
                    updateScroll();
                    return false;
                }
            } else {
                // A new gesture gets a fresh cancel event and may wait delayMs again.
                needsCancelEvent = true;
                delayScheduled = false;
            }

            float horizontalVelocity = computeTargetVelocity(0, event.getX(), (float)view.getWidth(), (float)target.getWidth());
            float verticalVelocity = computeTargetVelocity(1, event.getY(), (float)view.getHeight(), (float)target.getHeight());
            AutoScroller.ScrollState state = scrollState;
            state.velocityX = horizontalVelocity;
            state.velocityY = verticalVelocity;
            if(!animating && canScrollFurther()) {
                if(scrollRunnable == null) {
                    scrollRunnable = new AutoScroller.ScrollRunnable();
                }

                animating = true;
                justStarted = true;
                // Only the first start after a down waits delayMs; later starts in that gesture
                // run immediately.
                if(!delayScheduled && delayMs > 0) {
                    target.postOnAnimationDelayed(scrollRunnable, (long)delayMs);
                } else {
                    scrollRunnable.run();
                }

                delayScheduled = true;
            }

            return false;
        }
    }

    public static class ScrollState {
        public float velocityX;
        public float velocityY;
        public int rampUpDuration;
        public int rampDownDuration;
        public long startTime;
        public long stopTime;
        public long lastTime;
        public float rampScale;
        public int deltaXPixels;
        public int deltaYPixels;
        public int rampDownDelay;

        public ScrollState() {
            this.startTime = -9223372036854775808L;
            this.stopTime = -1L;
            this.lastTime = 0L;
            this.deltaXPixels = 0;
            this.deltaYPixels = 0;
        }

        /**
         * Ramps from 0 to 0.5 over rampUpDuration; after stopTime it rises from 1 - rampScale to 1
         * over rampDownDelay, so with rampScale 0.5 it goes from 0.5 to 1.
         */
        public final float valueAt(long time) {
            if(time < this.startTime) {
                return 0.0F;
            } else if(this.stopTime >= 0L && time >= this.stopTime) {
                float remaining = 1.0F - this.rampScale;
                float progress = (float)(time - this.stopTime) / (float)this.rampDownDelay;
                return remaining + this.rampScale * clamp(progress, 0.0F, 1.0F);
            } else {
                float progress = (float)(time - this.startTime) / (float)this.rampUpDuration;
                return clamp(progress, 0.0F, 1.0F) * 0.5F;
            }
        }
    }

    /**
     * First call resets the ramp; each call then either ends, once the ramp-down time has passed
     * or the list is blocked, or scrolls one step and reposts itself.
     */
    public class ScrollRunnable implements Runnable {
        @Override
        public void run() {
            if(animating) {
                if(justStarted) {
                    justStarted = false;
                    AutoScroller.ScrollState state = scrollState;
                    long now = AnimationUtils.currentAnimationTimeMillis();
                    state.startTime = now;
                    state.stopTime = -1L;
                    state.lastTime = now;
                    state.rampScale = 0.5F;
                    state.deltaXPixels = 0;
                    state.deltaYPixels = 0;
                }

                AutoScroller.ScrollState state = scrollState;
                boolean finished = false;
                if(state.stopTime > 0L) {
                    long now = AnimationUtils.currentAnimationTimeMillis();
                    long stopTime = state.stopTime;
                    if(now > stopTime + (long)state.rampDownDelay) {
                        finished = true;
                    }
                }

                if(!finished && canScrollFurther()) {
                    // Sent on the first scrolling frame only, since onTouch sets the flag just on
                    // a down.
                    if(needsCancelEvent) {
                        needsCancelEvent = false;
                        // Cancel the target's own touch handling before it is scrolled
                        long uptime = SystemClock.uptimeMillis();
                        MotionEvent cancelEvent = MotionEvent.obtain(uptime, uptime, 3, 0.0F, 0.0F, 0);
                        target.onTouchEvent(cancelEvent);
                        cancelEvent.recycle();
                    }

                    if(state.lastTime == 0L) {
                        throw new RuntimeException("Cannot compute scroll delta before calling start()");
                    } else {
                        long now = AnimationUtils.currentAnimationTimeMillis();
                        float value = state.valueAt(now);
                        float elapsed = (float)(now - state.lastTime);
                        state.lastTime = now;
                        // 4v - 4v² is 0 at v 0, peaks at 1 when v is 0.5 and returns to 0 at v 1,
                        // easing speed in and out; at v 0.25 the factor is 0.75, multiplied by the
                        // milliseconds since the last frame.
                        float scale = (value * 4.0F + -4.0F * value * value) * elapsed;
                        state.deltaXPixels = (int)(state.velocityX * scale);
                        // The int cast drops fractions, so a delta under one pixel scrolls nothing
                        // that frame.
                        state.deltaYPixels = (int)(scale * state.velocityY);
                        ((ListViewAutoScroller)AutoScroller.this).listView.scrollListBy(state.deltaYPixels);
                        target.postOnAnimation(this);
                    }
                } else {
                    animating = false;
                }
            }
        }
    }
}
