/*
 * Toggles the chat window's member panel: a visible panel is hidden through its own hide method,
 * and a gone panel slides down and becomes visible. An invisible or missing panel is left alone.
 */
package app.chat.ui;

import android.view.View;
import android.view.animation.TranslateAnimation;

import com.syriza.cmp.chat.ChatMemberPanel;

public class MemberPanelToggleListener implements View.OnClickListener {
    public final ChatWindowFragment fragment;

    public MemberPanelToggleListener(ChatWindowFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        ChatWindowFragment f = fragment;
        ChatMemberPanel panel = f.memberPanel;
        if (panel != null) {
            if (panel.getVisibility() == View.VISIBLE) {
                panel.hide();
            }
            else if (panel.getVisibility() == View.GONE) {
                // Starting at minus the measured height puts the panel fully above its place, so
                // it slides in over 100 ms; a panel with height 0 simply appears.
                TranslateAnimation anim = new TranslateAnimation(
                    0, 0, -panel.getMeasuredHeight(), 0);

                anim.setDuration(100);
                panel.startAnimation(anim);
                panel.setVisibility(View.VISIBLE);
            }
        }
    }
}
