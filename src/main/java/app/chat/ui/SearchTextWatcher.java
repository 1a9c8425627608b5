/*
 * Watches the chat room search field. It shows the clear button while there is text and refilters
 * the ChatRoomFragment's list after each edit.
 */
package app.chat.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

public class SearchTextWatcher implements TextWatcher {

    public final ChatRoomFragment fragment;

    public SearchTextWatcher(ChatRoomFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        int length = s.length();
        if (length == 0) {
            // INVISIBLE keeps the button's layout space while it is hidden.
            fragment.deleteButton.setVisibility(View.INVISIBLE);
        } else {
            fragment.deleteButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        ChatRoomFragment.ChatListAdapter adapter = fragment.adapter;
        if (adapter != null) {
            String filterText = s.toString();
            // The text is stored on the adapter before filtering, and notifyDataSetChanged then
            // redraws the filtered rows. A null adapter skips all three steps.
            adapter.filterText = filterText;
            adapter.filter(filterText);
            adapter.notifyDataSetChanged();
        }
    }

}
