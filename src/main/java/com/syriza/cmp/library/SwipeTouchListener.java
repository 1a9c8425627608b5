/*
 * Turns touch events into a swipe direction and passes it to the listener on every event, then
 * returns the consumed flag.
 */
package com.syriza.cmp.library;

import android.view.MotionEvent;
import android.view.View;

public class SwipeTouchListener implements View.OnTouchListener {

	public enum SwipeDirection {
		LR, RL, TB, BT, None, Click
	}

	public SwipeListener listener;
	public boolean consumed = false;

	public float downX, downY, currentX;
	public SwipeDirection direction = SwipeDirection.None;

	@Override
	public boolean onTouch(View view, MotionEvent event) {

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			direction = SwipeDirection.Click;
			// falls through: the direction is evaluated on down and up only
		case MotionEvent.ACTION_UP:
			currentX = event.getX();
			float currentY = event.getY();
			float X = downX - currentX;
			float Y = downY - currentY;

			// A move beyond 100 on either axis picks a direction, and the vertical check overrides
			// the horizontal one. Down at (300,200) and up at (100,250) give X=200, so RL, and
			// Y=-50, which stays under the limit.
			if (Math.abs(X) > 100) {
				if (X < 0) {
					direction = SwipeDirection.LR;
				}
				if (X > 0) {
					direction = SwipeDirection.RL;
				}
			}

			if (Math.abs(Y) > 100) {
				if (Y < 0) {
					direction = SwipeDirection.TB;
				}
				if (Y > 0) {
					direction = SwipeDirection.BT;
				}
			}
			break;
		default:
			break;
		}
		// Other actions, such as moves, resend the last direction; listener must be set.
		listener.onSwipe(direction);
		return consumed;
	}

	public interface SwipeListener {
		void onSwipe(SwipeDirection direction);
	}
}
