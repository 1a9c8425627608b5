/*
 * Saves a person record returned by a person query into the local contact table. The constructor
 * flag decides whether the record updates an existing account or is inserted as a new one.
 */
package app.addressbook.ui;

import android.content.Context;

import app.contacts.ContactTable;
import app.model.ContactRecord;
import freecall.api.QueryPersonRequest;

public class ContactSaveCallback2 implements QueryPersonRequest.PersonListener {

    /**
     * When true, the record updates an existing account; when false, it is inserted as a new
     * account.
     */
    public final boolean updateMode;

    /**
     * Only the mode flag is kept; the fragment argument is not stored.
     */
    public ContactSaveCallback2(AddressBookSearchFragment contact, boolean updateMode){
        this.updateMode = updateMode;
    }

    @Override
    public void onPerson(Context context, ContactRecord contactRecord){
        // A null record, meaning no person came back, leaves the table untouched.
        if (contactRecord != null) {
            ContactTable table = new ContactTable(context, 9);
            if (updateMode) {
                table.updateAccountInfo(contactRecord);
            } else {
                table.insertAccount(contactRecord);
            }
        }
    }
}
