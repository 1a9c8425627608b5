package app.addressbook.ui;

import android.content.Context;

import com.syriza.cmp.addressbook.SearchFragment;

import app.contacts.ContactTable;
import freecall.api.QueryPersonRequest;
import app.model.ContactRecord;

/**
 * Callback for a person query; stores the returned record into ContactTable
 * (update or insert).
 */
public class PersonalInfoCallback implements QueryPersonRequest.PersonListener {

    /**
     * Chooses whether a returned record updates an existing row or inserts a new one.
     */
    public final boolean updateInsteadOfInsert;

    /**
     * @param updateInsteadOfInsert  true → use updateAccountInfo,
     *                                false → use insertAccount
     */
    public PersonalInfoCallback(SearchFragment fragment, boolean updateInsteadOfInsert) {
        this.updateInsteadOfInsert = updateInsteadOfInsert;
    }

    @Override
    public void onPerson(Context context, ContactRecord csResult) {
        // A null record writes nothing.
        if (csResult != null) {
            ContactTable table = new ContactTable(context, 9);
            if (updateInsteadOfInsert) {
                table.updateAccountInfo(csResult);
            } else {
                table.insertAccount(csResult);
            }
        }
    }
}
