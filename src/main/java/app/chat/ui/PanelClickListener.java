/*
 * Hides the member panel on any click, then forwards the same view to the panel's clickListener if
 * one is set, so the listener runs with the panel already hidden.
 */
package app.chat.ui;

import android.view.View;

import com.syriza.cmp.chat.ChatMemberPanel;

public class PanelClickListener implements View.OnClickListener {
    public final ChatMemberPanel panel;

    public PanelClickListener(ChatMemberPanel panel) {
        this.panel = panel;
    }

    @Override
    public void onClick(View v) {
        panel.hide();
        View.OnClickListener listener = panel.clickListener;
        if (listener != null) {
            listener.onClick(v);
        }
    }
}
