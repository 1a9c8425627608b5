package app.cymerix;

import app.ui.AnimationClearListener;
import app.ui.ZoomBackClickListener;
import app.ui.ZoomAnimationState;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.syriza.cmp.freecall.R;
import com.syriza.cmp.home.CymeRixInfoActivity;

/**
 * Zooms the thumbnail into the expanded image view, and a later click on it zooms back out.
 */
public class PhotoExpandListener implements View.OnClickListener {
    public final CymeRixInfoActivity activity;
    public final ImageView photoView;

    public PhotoExpandListener(CymeRixInfoActivity activity, ImageView photoView) {
        this.activity = activity;
        this.photoView = photoView;
    }

    @Override
    public void onClick(View v) {
        // Step 1: Create the state shared with the zoom-out listener
        final ZoomAnimationState zoomState = new ZoomAnimationState(v.getContext());

        // Step 2: Load the expanded image and get ready for animation
        final ImageView thumbView = photoView;
        final ImageView expandedImageView = activity.findViewById(R.id.cymerix_photo_expanded);

        // Cancel any animation still in progress
        Animator running = zoomState.animator;
        if (running != null) {
            running.cancel();
        }

        // Show a copy of the thumbnail image in the expanded view
        expandedImageView.setImageDrawable(thumbView.getDrawable().getConstantState().newDrawable().mutate());

        // Step 3: Calculate the initial and final bounds for the zoom animation
        final Rect startRect = new Rect();
        final Rect finalRect = new Rect();
        final Point offset = new Point();

        // startRect is from thumb view (Initial Rectangle)
        thumbView.getGlobalVisibleRect(startRect);

        // finalRect is from the expanded view (Final Rectangle); the offset
        // moves both rectangles into the same coordinate space
        expandedImageView.getGlobalVisibleRect(finalRect, offset);
        startRect.offset(-offset.x, -offset.y);
        finalRect.offset(-offset.x, -offset.y);

        // Step 4: Extend the start bounds to the aspect ratio of the final bounds
        // and calculate the starting scale factor
        final float startScale;
        // For example, a 100x100 start and a 400x200 final give a final ratio of 2, which is above
        // 1. Then startScale = 100 / 200 = 0.5 and startWidth = 200, so the start widens by 50 on
        // each side.
        if ((float) finalRect.width() / finalRect.height() > (float) startRect.width() / startRect.height()) {
            // Extend start bounds horizontally
            // Maintain vertical scale
            startScale = (float) startRect.height() / finalRect.height();
            float startWidth = startScale * finalRect.width();
            float deltaWidth = (startWidth - startRect.width()) / 2;
            // Rect fields are ints, so the float deltas are truncated here.
            startRect.left -= deltaWidth;
            startRect.right += deltaWidth;
        } else {
            // Extend start bounds vertically
            // Maintain horizontal scale
            startScale = (float) startRect.width() / finalRect.width();
            float startHeight = startScale * finalRect.height();
            float deltaHeight = (startHeight - startRect.height()) / 2;
            startRect.top -= deltaHeight;
            startRect.bottom += deltaHeight;
        }

        // Step 5: Hide the thumbnail and show the enlarged image.
        thumbView.setAlpha(0f);
        expandedImageView.setVisibility(View.VISIBLE);

        // Set the pivot point for SCALE_X and SCALE_Y transformations
        // to the top-left corner of the zoomed-in view (the default
        // is the center of the view).
        expandedImageView.setPivotX(0f);
        expandedImageView.setPivotY(0f);

        // Step 6: Create and run the animation, animating the position and
        // scale properties simultaneously from the start bounds to the final bounds
        AnimatorSet moveAnimation = new AnimatorSet();
        moveAnimation.play(ObjectAnimator
                .ofFloat(expandedImageView, View.X, startRect.left, finalRect.left))
                .with(ObjectAnimator.ofFloat(expandedImageView, View.Y, startRect.top, finalRect.top))
                .with(ObjectAnimator.ofFloat(expandedImageView, View.SCALE_X, startScale, 1f))
                .with(ObjectAnimator.ofFloat(expandedImageView, View.SCALE_Y, startScale, 1f));
        // Keeping the animator in the shared state lets a later zoom cancel it before starting
        // another.
        moveAnimation.setDuration(zoomState.duration);
        moveAnimation.setInterpolator(new DecelerateInterpolator());
        moveAnimation.addListener(new AnimationClearListener(zoomState));
        moveAnimation.start();
        zoomState.animator = moveAnimation;

        // Step 7 : Set up a listener for clicking (to zoom out)
        expandedImageView.setOnClickListener(new ZoomBackClickListener(zoomState, expandedImageView, startRect, startScale, thumbView));
    }
}
