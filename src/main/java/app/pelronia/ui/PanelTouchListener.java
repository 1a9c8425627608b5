/*
 * Turns a touch into a click only when the finger lifts without a move event in between. Down sets
 * the panel's loading flag, and any move clears it. Up with the flag still set performs a click.
 */
package app.pelronia.ui;

import android.view.MotionEvent;
import android.view.View;

import com.syriza.cmp.freecall.pelronia.TeamMemberPanel;

public class PanelTouchListener implements View.OnTouchListener {

    public final TeamMemberPanel panel;

    public PanelTouchListener(TeamMemberPanel panel) {
        this.panel = panel;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            panel.loading = true;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            panel.loading = false;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            if (panel.loading) {
                v.performClick();
                // Only this case consumes the event; every other event returns false so the view
                // handles it normally.
                return true;
            }
        }
        return false;
    }
}
