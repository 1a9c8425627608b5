package app.pelronia.ui;

import android.view.KeyEvent;
import android.view.View;

import com.syriza.cmp.freecall.pelronia.AddChatMemberFragment;

/**
 * Runs the fragment's search each time Enter is released.
 */
public class EnterKeyListener implements View.OnKeyListener {
    public final AddChatMemberFragment fragment;

    public EnterKeyListener(AddChatMemberFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onKey(View view, int key, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_UP
                && key == KeyEvent.KEYCODE_ENTER) {
            AddChatMemberFragment.performSearch(fragment);
        }
        // Returning false leaves the event unconsumed, so other handlers still get it.
        return false;
    }
}
