/*
 * When CallHelper confirms a call, this dials the confirmed number on the detail fragment with
 * true, "1" and true. The context is not used.
 */
package app.addressbook.ui;

import android.content.Context;

import app.addressbook.CallHelper;

import com.syriza.cmp.addressbook.AddressBookDetailFragment;

public class ContactImportCallback implements CallHelper.ConfirmCallback {
    public final AddressBookDetailFragment contactsFragment;

    public ContactImportCallback(AddressBookDetailFragment contactsFragment) {
        this.contactsFragment = contactsFragment;
    }

    @Override
    public void onConfirm(Context context, String phoneNumber) {
        contactsFragment.dial(true, phoneNumber, "1", true);
    }
}
