/*
 * Handles a choice in a contact's call dialog. Item 0 dials the company PBX code plus the stored
 * prefix with the first flag set to true. Any other item dials the stored number directly with the
 * flag set to false. Both paths pass "2" and true.
 */
package app.addressbook.ui;

import android.content.DialogInterface;

import com.syriza.cmp.addressbook.AddressBookDetailFragment;

public class ContactDeleteDialogListener implements DialogInterface.OnClickListener {
    public final AddressBookDetailFragment contactsFragment;
    public final String prefix;
    public final String number;

    public ContactDeleteDialogListener(AddressBookDetailFragment contactsFragment, String prefix, String number) {
        this.contactsFragment = contactsFragment;
        this.prefix = prefix;
        this.number = number;
    }

    public void onClick(DialogInterface dialog, int which) {
        // Only which == 0 takes the PBX path, so negative button codes and indexes above 0 all
        // dial the plain number.
        if (which == 0) {
            // The contact's company PBX code comes first and the stored prefix is appended after it.
            String calleeNumber = contactsFragment.qcallContact.companyPbxCode + this.prefix;
            contactsFragment.dial(true, calleeNumber, "2", true);
        } else {
            contactsFragment.dial(false, number, "2", true);
        }
    }
}
