/*
 * Passes an item chosen in the chat window's popup menu to the fragment's normal options handler,
 * then closes the popup.
 */
package app.chat.ui;

import android.view.MenuItem;

public class OptionsMenuForwarder implements OptionMenuPopup.OptionItemSelectedListener {
    public final ChatWindowFragment fragment;

    public OptionsMenuForwarder(ChatWindowFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onOptionsItemSelected(MenuItem item) {
        fragment.onOptionsItemSelected(item);
        fragment.actionMenuPopup.dismiss();
    }
}
