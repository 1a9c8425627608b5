/*
 * Turns a touch on the member panel into a click only when the finger did not move. The panel's
 * shown flag is set on down, cleared on any move, and checked on up.
 */
package app.chat.ui;

import android.view.MotionEvent;
import android.view.View;

import com.syriza.cmp.chat.ChatMemberPanel;

public class MemberPanelTouchListener implements View.OnTouchListener {
    public final ChatMemberPanel panel;

    public MemberPanelTouchListener(ChatMemberPanel panel) {
        this.panel = panel;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        boolean result = false;
        if (action == MotionEvent.ACTION_DOWN) {
            panel.shown = true;
        }
        else if (action == MotionEvent.ACTION_MOVE) {
            panel.shown = false;
        }
        else if (action == MotionEvent.ACTION_UP) {
            if (panel.shown) {
                v.performClick();
                result = true;
            }
        }

        // Down and move events return false so the view still handles them; true is returned only
        // after a click was performed.
        return result;
    }
}
