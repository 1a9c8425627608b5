/*
 * Dialog click handler that takes no action. The fragment given to the constructor is ignored.
 */
package app.addressbook.ui;

import android.content.DialogInterface;

import com.syriza.cmp.addressbook.AddressBookDetailFragment;

public class NoOpDialogClickListener implements DialogInterface.OnClickListener {
    public NoOpDialogClickListener(AddressBookDetailFragment outer) {
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        // Do nothing
    }
}
