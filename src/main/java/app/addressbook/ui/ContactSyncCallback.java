/*
 * Writes a newly loaded friend list into the local ContactTable. It is built with an
 * AddressBookDetailFragment2.
 */
package app.addressbook.ui;

import android.content.Context;

import app.contact.api.MyFriendListRequest;
import database.CallDatabaseHelper;
import app.contacts.ContactTable;
import app.model.AddressBookContact;
import com.syriza.cmp.addressbook.AddressBookDetailFragment2;

import java.util.ArrayList;

public class ContactSyncCallback implements MyFriendListRequest.MyFriendListCallback {

    public ContactSyncCallback(AddressBookDetailFragment2 fragment) {

    }

    @Override
    public void onListLoaded(Context context, ArrayList<AddressBookContact> phonebookList) {
        // A null list is ignored. Nothing else is done, so the write happens without any
        // user-visible feedback.
        if (phonebookList != null) {
            CallDatabaseHelper dbHelper = new ContactTable(context, 6);
            ((ContactTable) dbHelper).insertPhonebookList(phonebookList);
        }
    }
}
