package app.chat.ui;

import android.view.View;

/**
 * Click handler that hides the search keyboard and then runs the owner's search.
 */
public class ChatInputClickListener implements View.OnClickListener {
    public final ChatSearchFragment owner;

    public ChatInputClickListener(ChatSearchFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.searchView.hideKeyboard();
        ChatSearchFragment.performSearch(owner);
    }
}
