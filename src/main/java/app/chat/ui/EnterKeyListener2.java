package app.chat.ui;

import android.view.KeyEvent;
import android.view.View;

/**
 * Runs the member search when Enter is released.
 */
public class EnterKeyListener2 implements View.OnKeyListener {

    public final AddChatMemberFragment listFragment;

    public EnterKeyListener2(AddChatMemberFragment listFragment) {
        this.listFragment = listFragment;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // If the event is a key-up event on the "enter" button
        if ((event.getAction() == KeyEvent.ACTION_UP) &&
                (keyCode == KeyEvent.KEYCODE_ENTER)) {
            // Perform action on key press
            AddChatMemberFragment.performSearch(listFragment);
        }
        // Returning false leaves the key event unconsumed, so normal Enter handling still happens.
        return false;
    }

}
