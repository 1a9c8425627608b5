/*
 * Image view with drag-to-pan and pinch-to-zoom through its image matrix. Each event is first
 * offered to a GestureDetector; events it does not consume drive a mode machine in which 1 is
 * dragging, 2 is pinching and 0 is idle. Moves are applied to a copy of the matrix saved when the
 * gesture starts. On release, the image either snaps back to its first matrix or is shifted so
 * that no gap shows at its edges. Touch is ignored until setCanHandleTouch(true) and while there
 * is no drawable.
 */
package com.syriza.cmp.library;

import app.ui.ImageDoubleTapListener;
import app.ui.ImageGestureListener;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

public class TouchImageView extends ImageView {

	public GestureDetector gestureDetector;
	public PointF lastTouch = new PointF();
	public Matrix currentMatrix = new Matrix();
	public Matrix savedMatrix = new Matrix();
	public int touchMode = 0;
	public float oldDist = 0;
	public PointF midPoint;
	public RectF fitRect = new RectF();
	public RectF imageRect = new RectF();
	public Matrix initialMatrix;
	public float viewWidth;
	public float viewHeight;
	public boolean canHandleTouch = false;

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs, 0);

		GestureDetector.OnGestureListener listener = new ImageGestureListener(this);
		GestureDetector.OnDoubleTapListener doubleTapListener = new ImageDoubleTapListener(this);
		gestureDetector = new GestureDetector(context, listener);
		gestureDetector.setOnDoubleTapListener(doubleTapListener);
	}

	/**
	 * Distance between the first two pointers, e.g. (0,0) and (30,40) give 50.
	 */
	public static float spacing(MotionEvent event) {
		final float x = event.getX(1) - event.getX(0);
		final float y = event.getY(1) - event.getY(0);
		return (float)Math.sqrt(x * x + y * y);
	}

	/**
	 * Computes one shift per axis. If the image is wider than the view, a gap at an edge is
	 * closed: with a view width of 1000 and left at 50, tx is -50. If the image is narrower, it is
	 * pulled back inside: left at -20 gives tx 20. Height follows the same rules.
	 */
	public final void translateIntoBounds(RectF imageRectF) {
		float tx = 0, ty = 0;

		if (imageRectF.width() > viewWidth) {
			if (imageRectF.left > 0) {
				tx = 0 - imageRectF.left;
			} else if(imageRectF.right < viewWidth) {
				tx = viewWidth - imageRectF.right;
			}
		} else {
			if (imageRectF.left < 0) {
				tx = 0 - imageRectF.left;
			} else if(imageRectF.right > viewWidth) {
				tx = viewWidth - imageRectF.right;
			}
		}

		if (imageRectF.height() > viewHeight) {
			if (imageRectF.top > 0) {
				ty = 0 - imageRectF.top;
			} else if(imageRectF.bottom < viewHeight) {
				ty = viewHeight - imageRectF.bottom;
			}
		} else {
			if (imageRectF.top < 0) {
				ty = 0 - imageRectF.top;
			} else if(imageRectF.bottom > viewHeight) {
				ty = viewHeight - imageRectF.bottom;
			}
		}

		currentMatrix.postTranslate(tx, ty);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getDrawable() == null || !canHandleTouch) {
			return false;
		}

		if (gestureDetector.onTouchEvent(event)) {
			return true;
		}

		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:{
				touchMode = 1;
				savedMatrix.set(getImageMatrix());
				lastTouch.set(event.getX(), event.getY());
				currentMatrix.set(savedMatrix);

				// On the first press the layout's own fit is frozen: its matrix becomes
				// initialMatrix, the scale type switches to MATRIX, and fitRect records where the
				// whole drawable sits at that fit.
				if (initialMatrix == null){
					setScaleType(ScaleType.MATRIX);
					viewWidth = getMeasuredWidth();
					viewHeight = getMeasuredHeight();
					initialMatrix = new Matrix(savedMatrix);
					imageRect = new RectF(getDrawable().getBounds());
					initialMatrix.mapRect(fitRect, imageRect);
				}

				break;
			}

			case MotionEvent.ACTION_POINTER_DOWN:{
				touchMode = 2;
				oldDist = spacing(event);
				if (oldDist > 10f) {
					midPoint = new PointF((event.getX(1) + event.getX(0)) / 2, (event.getY(1) + event.getY(0)) / 2);
					savedMatrix.set(getImageMatrix());
				}
				break;
			}

			case MotionEvent.ACTION_POINTER_UP: {
				// Lifting any finger ends the pinch; the remaining finger moves nothing until a
				// new press.
				touchMode = 0;
				break;
			}

			case MotionEvent.ACTION_MOVE: {
				if (touchMode == 1) {
					float dx = event.getX() - lastTouch.x;
					float dy = event.getY() - lastTouch.y;

					currentMatrix.set(savedMatrix);
					currentMatrix.postTranslate(dx, dy);

				} else if (touchMode == 2) {
					float newDist = spacing(event);
					if (newDist > 10f) {
						// Scale is relative to the spread at pinch start, so 100 px growing to 150
						// px gives 1.5 around the midpoint; the matrix is rebuilt from savedMatrix
						// on each move, so scaling does not compound.
						float scale = newDist / oldDist;
						currentMatrix.set(savedMatrix);
						currentMatrix.postScale(scale, scale, midPoint.x, midPoint.y);
					}
				}

				break;
			}

			case MotionEvent.ACTION_UP: {
				RectF newRectF = new RectF();
				currentMatrix.mapRect(newRectF, imageRect);
				// After a drag, an image that fits inside the view snaps back to its initial
				// placement. Otherwise, including a pinch whose mode was already reset by a lifted
				// finger, it snaps back only if it shrank below the fitted size in either
				// direction, and is otherwise shifted into bounds.
				if (touchMode == 1){
					if (newRectF.width() <= viewWidth && newRectF.height() <= viewHeight) {
						currentMatrix.set(initialMatrix);
					} else {
						translateIntoBounds(newRectF);
					}
				} else if(newRectF.width() < fitRect.width() || newRectF.height() < fitRect.height()) {
					currentMatrix.set(initialMatrix);
				} else {
					translateIntoBounds(newRectF);
				}
				touchMode = 0;
				break;

			}
		}

		if (touchMode != 3) {
			setImageMatrix(currentMatrix);
		}

		return true;
	}

	public void setCanHandleTouch(boolean canHandleTouch) {
		this.canHandleTouch = canHandleTouch;
	}
}
