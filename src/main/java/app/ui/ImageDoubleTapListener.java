/*
 * Tap handling for the touch image view: a confirmed single tap becomes a click, and a double tap
 * toggles between the initial matrix and a zoom centred on the tap point.
 */
package app.ui;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.syriza.cmp.library.TouchImageView;

public class ImageDoubleTapListener implements GestureDetector.OnDoubleTapListener
{
    public final TouchImageView view;

    public ImageDoubleTapListener(TouchImageView view)
    {
        this.view = view;
    }

    public boolean onSingleTapConfirmed(MotionEvent e)
    {
        view.performClick();
        return true;
    }

    public boolean onDoubleTap(MotionEvent event)
    {
        // Zooms only while the saved matrix still equals the initial one; any other state resets
        // currentMatrix to the initial matrix.
        if (view.savedMatrix.equals(view.initialMatrix))
        {
            float scale = 1;
            float imageWidth = view.fitRect.width();
            float imageHeight = view.fitRect.height();

            // The zoom is the factor that makes the image fill the view, at least 2: view
            // 1080x1920 with fitRect 1080x600 takes the height branch, 1920/600 = 3.2; a fitRect
            // already filling the view keeps 1, which is raised to 2.
            if (imageHeight < view.viewHeight && imageWidth < view.viewWidth)
            {
                scale = Math.max(view.viewHeight / imageHeight, view.viewWidth / imageWidth);
            }
            else
            {
                if (imageHeight < view.viewHeight)
                {
                    scale = view.viewHeight / imageHeight;
                }
                else if (imageWidth < view.viewWidth)
                {
                    scale = view.viewWidth / imageWidth;
                }
            }

            if (scale < 2)
            {
                scale = 2;
            }
            view.currentMatrix.set(view.savedMatrix);
            view.currentMatrix.postScale(scale, scale, event.getX(), event.getY());
        }
        else
        {
            view.currentMatrix.set(view.initialMatrix);
        }
        return true;
    }

    public boolean onDoubleTapEvent(MotionEvent e)
    {
        return false;
    }

}
