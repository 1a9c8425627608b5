/*
 * Caches a loaded employee list under the current contact. When the list is non-empty, it first
 * removes the rows whose parentLevel equals the contact's employeeId. It then inserts the new
 * employees under that id, so the stored children are replaced rather than added to.
 */
package app.addressbook.ui;

import android.content.Context;

import app.contact.api.CompanyEmployeeListRequest;
import app.contacts.ContactTable;
import app.model.UserProfile2;
import com.syriza.cmp.addressbook.AddressBookDetailFragment;

import java.util.ArrayList;

public class PhonebookSelectCallback implements CompanyEmployeeListRequest.CompanyEmployeeListCallback {

    public final AddressBookDetailFragment fragment;
    public final ContactTable contactTable;

    public PhonebookSelectCallback(AddressBookDetailFragment fragment, ContactTable cTable) {
        this.fragment     = fragment;
        this.contactTable = cTable;
    }

    @Override
    public void onEmployeesLoaded(Context context, ArrayList<UserProfile2> people, String error) {

        // A null or empty list leaves the stored rows untouched. The error string is not read.
        if (people != null && people.size() > 0) {
            contactTable.deleteWhenPresent("parentLevel =?",
                    new String[]{fragment.contact.employeeId});
            contactTable.insertEmployees(people, fragment.contact.employeeId);
        }
    }
}
