/*
 * Handles a tap on a message's reply button. It resets the message input, then opens, switches or
 * closes the option panel with the question tree of the tapped message. The emoticon and
 * attachment panels are hidden in every case.
 */
package app.chat.ui;

import android.view.View;
import android.widget.ImageView;

import app.model.Conversation;
import app.model.TreeEvent;
import app.ui.ChatTracker;

import com.syriza.cmp.chat.OptionPanel;
import com.syriza.cmp.freecall.R;

public class ReplyClickListener implements View.OnClickListener {
    public final ChatWindowFragment.MessageAdapter holder;

    public ReplyClickListener(ChatWindowFragment.MessageAdapter holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(final View v)
    {
        ChatTracker.track(holder.activity);

        ChatWindowFragment f = holder.fragment;
        // The tapped view's tag must be its Conversation; the img_action child is used as the
        // button the panel is tied to.
        Conversation conversation = (Conversation) v.getTag();
        View actionView = v.findViewById(R.id.img_action);

        f.messageInput.setText("");
        f.messageInput.setHint(R.string.hint_entermessage);
        f.messageInput.setEnabled(true);
        f.updateSendButton();

        OptionPanel panel = f.optionPanel;
        String targetName = conversation.fromUserName;
        TreeEvent question = conversation.questions;

        ImageView action = (ImageView)actionView;
        ImageView previous = panel.associatedButton;
        // With the same button, or when either button is unknown, the panel toggles: 8 is
        // View.GONE, so a gone panel opens on this message's question and any other state hides
        // it.
        if (previous == null || action == null || previous == action) {
            if (8 == panel.getVisibility()) {
                panel.showQuestion(targetName, question, action);
                panel.show();
            }
            else {
                panel.hide(true, true, action);
            }
        }
        else {
            // For a different button, the old button gets its unselected image and the panel
            // switches to the new message without closing first.
            previous.setImageResource(R.drawable.btn_reply_false);
            panel.showQuestion(targetName, question, action);
            panel.show();
        }

        f.emoticonPanel.hide();
        f.attachmentPanel.hide();
    }
}
