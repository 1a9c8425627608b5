/*
 * Keeps the add-member fragment that AddMemberRequest callbacks are reported to.
 */
package app.chat.ui;

import api.AddMemberRequest;

import com.syriza.cmp.chat.AddChatMemberFragment;

public class ChatFragmentListener implements AddMemberRequest.Callback {
    public final AddChatMemberFragment fragment;

    public ChatFragmentListener(AddChatMemberFragment fragment) {
        this.fragment = fragment;
    }
}
