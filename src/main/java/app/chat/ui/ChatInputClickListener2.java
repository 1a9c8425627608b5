package app.chat.ui;

import android.view.View;

import com.syriza.cmp.chat.AddChatMemberFragment;

public class ChatInputClickListener2 implements View.OnClickListener {
    public final AddChatMemberFragment owner;

    public ChatInputClickListener2(AddChatMemberFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        // The list selection is cleared first, so the search runs without the previous pick.
        owner.filterView.clearListSelection();
        AddChatMemberFragment.performSearch(owner);
    }
}
