/*
 * Closes the holder's popup window on a click, or does nothing when no popup window exists yet.
 */
package app.chat.ui;

import android.view.View;

public class PopupDismissClickListener implements View.OnClickListener {
    public final OptionMenuPopup holder;

    public PopupDismissClickListener(OptionMenuPopup holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        if (holder.popupWindow != null) holder.popupWindow.dismiss();
    }
}
