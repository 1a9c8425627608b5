/*
 * Dialog button listener that does nothing. ContactDetailFragment uses it for the cancel button of
 * its delete confirmation, and the constructor ignores its argument.
 */
package app.addressbook.ui;

import android.content.DialogInterface;

public class NoOpDialogListener implements DialogInterface.OnClickListener {
    public NoOpDialogListener(ContactDetailFragment contactDetailFragment) {
        // nothing to do
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
