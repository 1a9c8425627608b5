/*
 * Dialog click handler with an empty body. The group detail fragment passed in is neither stored
 * nor used.
 */
package app.addressbook.ui;

import android.content.DialogInterface;

import com.syriza.cmp.addressbook.AddressBookGroupDetailFragment;

public class TabNoOpDialogListener implements DialogInterface.OnClickListener {
    public TabNoOpDialogListener(AddressBookGroupDetailFragment outer) {
    }

    @Override
    public void onClick(DialogInterface dialog, int i) {
    }
}
