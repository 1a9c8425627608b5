/*
 * Gesture callbacks for the touch image view in which only a long press acts: it sets touchMode to
 * 3 and fires the view's long click.
 */
package app.ui;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.syriza.cmp.library.TouchImageView;

public class ImageGestureListener implements GestureDetector.OnGestureListener
{
    public final TouchImageView view;

    public ImageGestureListener(TouchImageView view)
    {
        this.view = view;
    }

    public void onLongPress(MotionEvent e)
    {
        view.touchMode = 3;
        view.performLongClick();
    }

    /**
     * The remaining callbacks do nothing and return false, reporting those gestures as not
     * consumed.
     */
    public boolean onDown(MotionEvent e)
    {
        return false;
    }

    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
        return false;
    }

    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {
        return false;
    }

    public void onShowPress(MotionEvent e)
    {
    }

    public boolean onSingleTapUp(MotionEvent e)
    {
        return false;
    }

}
