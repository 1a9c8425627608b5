/*
 * Takes the employee list loaded for one group id and puts a profile into the group detail
 * fragment's group field, then redraws the fragment. A non-empty list supplies its first element,
 * which is also written back to the local ContactTable. A null or empty list reads the stored
 * entry for the id instead.
 */
package app.addressbook.ui;

import android.content.Context;

import app.contact.api.CompanyEmployeeListRequest;
import app.contacts.ContactTable;
import app.model.UserProfile2;

import com.syriza.cmp.addressbook.AddressBookGroupDetailFragment;

import java.util.ArrayList;

public class ContactLoadCallback implements CompanyEmployeeListRequest.CompanyEmployeeListCallback {
    public final AddressBookGroupDetailFragment fragment;
    public final ContactTable store;
    public final String groupId;

    public ContactLoadCallback(AddressBookGroupDetailFragment fragment, ContactTable store, String groupId) {
        this.fragment = fragment;
        this.store = store;
        this.groupId = groupId;
    }

    /**
     * The status argument is never read, and entries after index 0 are dropped.
     */
    public void onEmployeesLoaded(Context context, ArrayList<UserProfile2> contacts, String status) {
        UserProfile2 cachedContact;
        if (contacts == null || contacts.size() == 0) {
            // Nothing returned: fall back to the locally stored entry
            cachedContact = this.store.getEmployeeById(this.groupId);
            this.fragment.group = cachedContact;
        } else {
            cachedContact = contacts.get(0);
            this.fragment.group = cachedContact;
            this.store.updateByAccountId(cachedContact);
        }
        // Runs after either branch, so the views are redrawn whether the profile came from the
        // callback or from the store.
        this.fragment.populateViews();
    }
}
