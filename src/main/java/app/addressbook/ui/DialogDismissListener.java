/*
 * Dismisses the held dialog on any click. The activity passed to the constructor is neither stored
 * nor used.
 */
package app.addressbook.ui;

import android.app.Dialog;
import android.view.View;

import com.syriza.cmp.addressbook.AddressBookContactAssignGroupActivity;

public class DialogDismissListener implements View.OnClickListener {
    public final Dialog dialog;

    public DialogDismissListener(AddressBookContactAssignGroupActivity outer, Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
