/*
 * Watches the message field and calls the fragment's updateSendButton on selected edits.
 */
package app.chat.ui;

import android.text.Editable;
import android.text.TextWatcher;

public class InputTextWatcher implements TextWatcher {
    public final ChatWindowFragment fragment;

    public InputTextWatcher(ChatWindowFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        // Fires on any pure insertion (nothing replaced) and on any edit that empties the field.
        // Deleting 'b' from "ab" gives before 1 and length 1, so there is no call; then deleting
        // 'a' gives length 0, so there is a call.
        if ((before == 0 && charSequence.length() > 0) || (before > 0 && charSequence.length() == 0)) {
            fragment.updateSendButton();
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }
}
