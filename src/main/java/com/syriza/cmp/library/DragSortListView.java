/*
 * Lets the user reorder rows by dragging a row's handle. A touch-down on a row's drag_handle is
 * intercepted, and the row under the finger becomes both the source (dragFrom) and the current
 * target (dragTo). From then on onTouchEvent handles the gesture instead of the list: each move
 * onto a different row updates dragTo and reports drag, and lifting the finger reports drop when
 * the target differs from the source. dragFrom returning to INVALID_POSITION ends the drag, which
 * hands later gestures back to normal ListView handling.
 */
package com.syriza.cmp.library;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.syriza.cmp.freecall.R;

/**
 * A list whose rows are reordered by dragging their handle (the row's drag_handle view): the row
 * picked up is dropped where the finger is lifted. The adapter, when it is a DragSortListener, is
 * told of the drag and the drop.
 */
public class DragSortListView extends ListView {
    public interface DragSortListener {
        void drag(int from, int to);

        void drop(int from, int to);

        void remove(int which);
    }

    /**
     * Null when the adapter is not a DragSortListener, in which case the drag still tracks
     * positions but nothing is told.
     */
    public DragSortListener listener;
    /** The row being dragged, or INVALID_POSITION. */
    public int dragFrom = INVALID_POSITION;
    /**
     * The last target row reported; it equals dragFrom at pickup.
     */
    public int dragTo = INVALID_POSITION;

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        // Setting another adapter replaces the listener, and clears it if the new adapter does not
        // implement the interface.
        listener = adapter instanceof DragSortListener ? (DragSortListener) adapter : null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Only a touch-down on a handle is taken; returning true sends the rest of the gesture to
        // onTouchEvent. onHandle already rejected INVALID_POSITION, so dragFrom is a real row
        // here.
        if (ev.getAction() == MotionEvent.ACTION_DOWN && onHandle((int) ev.getX(), (int) ev.getY())) {
            dragFrom = pointToPosition((int) ev.getX(), (int) ev.getY());
            dragTo = dragFrom;
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // With no drag active, scrolling and clicks work as usual.
        if (dragFrom == INVALID_POSITION) {
            return super.onTouchEvent(ev);
        }
        int position = pointToPosition((int) ev.getX(), (int) ev.getY());
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // Points between rows or past the last row are ignored, so the target stays on the
                // last real row. drag fires once per change, not on every move: from 2, moving
                // over rows 3, 3, 4 reports drag(2,3) and then drag(2,4).
                if (position != INVALID_POSITION && position != dragTo) {
                    dragTo = position;
                    if (listener != null) {
                        listener.drag(dragFrom, dragTo);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (position != INVALID_POSITION) {
                    dragTo = position;
                }
                // Lifting over the row picked up reports no drop, e.g. from 2 lifted at 2.
                if (listener != null && dragTo != INVALID_POSITION && dragTo != dragFrom) {
                    listener.drop(dragFrom, dragTo);
                }
                dragFrom = INVALID_POSITION;
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture ends the drag without a drop; dragTo keeps its last value.
                dragFrom = INVALID_POSITION;
                break;
            default:
                break;
        }
        // Consuming every event of the drag keeps the list from scrolling or clicking underneath
        // it.
        return true;
    }

    /** Whether the point is on the drag handle of a row. */
    public boolean onHandle(int x, int y) {
        int position = pointToPosition(x, y);
        if (position == INVALID_POSITION) {
            return false;
        }
        // Children only cover the visible rows, so the child index is the position minus the first
        // visible position.
        View row = getChildAt(position - getFirstVisiblePosition());
        View handle = row == null ? null : row.findViewById(R.id.drag_handle);
        if (handle == null) {
            return false;
        }
        Rect rect = new Rect();
        handle.getHitRect(rect);
        // The hit rect is in the row's coordinates; shifting it by the row's left and top puts it
        // in the list's coordinates, the same ones x and y use.
        rect.offset(row.getLeft(), row.getTop());
        return rect.contains(x, y);
    }
}
