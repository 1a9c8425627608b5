/*
 * Writes a person record fetched by QueryPersonRequest into ContactTable, updating or inserting as
 * chosen when the callback is built.
 */
package app.addressbook.ui;

import android.content.Context;

import com.syriza.cmp.addressbook.AddressBookPersonalFragment;
import app.contacts.ContactTable;
import freecall.api.QueryPersonRequest;
import app.model.ContactRecord;

public class ContactSaveCallback implements QueryPersonRequest.PersonListener {
    public final boolean update;

    /**
     * The fragment argument is not kept. Only the flag decides between update and insert, so the
     * caller must know whether the account already exists.
     */
    public ContactSaveCallback(AddressBookPersonalFragment fragment, boolean updated) {
        update = updated;
    }

    @Override
    public void onPerson(Context context, ContactRecord result) {
        // A null result writes nothing.
        if (result != null) {
            ContactTable table = new ContactTable(context, 9);
            if (update) {
                table.updateAccountInfo(result);
            } else {
                table.insertAccount(result);
            }
        }
    }
}
