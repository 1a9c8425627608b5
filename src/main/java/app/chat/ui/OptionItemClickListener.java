/*
 * Forwards a tap on the option grid to the popup's item-selected listener, looking up the MenuItem
 * through the adapter at that position. Taps are dropped while no listener is set on the popup.
 */
package app.chat.ui;

import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

public class OptionItemClickListener implements AdapterView.OnItemClickListener {
    public final OptionMenuPopup menuPopup;

    public OptionItemClickListener(OptionMenuPopup menuPopup) {
        this.menuPopup = menuPopup;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        OptionMenuPopup.OptionItemSelectedListener listener = menuPopup.itemSelectedListener;
        if (listener != null) {
            MenuItem item = (MenuItem) parent.getItemAtPosition(position);
            listener.onOptionsItemSelected(item);
        }
    }
}
