/*
 * On a click, hides the soft keyboard and then runs the owner fragment's member search.
 */
package app.chat.ui;

import android.view.View;

public class ChatInputClickListener implements View.OnClickListener {
    public final AddChatMemberFragment owner;

    public ChatInputClickListener(AddChatMemberFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.hideKeyboard();
        AddChatMemberFragment.performSearch(owner);
    }
}
