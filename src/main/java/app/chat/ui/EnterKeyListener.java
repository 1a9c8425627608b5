/*
 * Runs the add-member search when the Enter key is released in the watched view.
 */
package app.chat.ui;

import android.view.KeyEvent;
import android.view.View;

import com.syriza.cmp.chat.AddChatMemberFragment;

public class EnterKeyListener implements View.OnKeyListener {
    public final com.syriza.cmp.chat.AddChatMemberFragment chatFragment;

    public EnterKeyListener(com.syriza.cmp.chat.AddChatMemberFragment chatFragment) {
        this.chatFragment = chatFragment;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
            AddChatMemberFragment.performSearch(chatFragment);
        }
        // Returning false leaves the event unconsumed, so the view still handles Enter and every
        // other key itself.
        return false;
    }
}
