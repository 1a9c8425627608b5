package app.addressbook;

import android.content.Context;
import android.widget.Toast;

import app.contact.api.CompanyEmployeeListRequest;
import app.contacts.ContactTable;
import app.model.UserProfile2;

import java.util.ArrayList;

/**
 * Stores the names of the first employee from {@link CompanyEmployeeListRequest} for a number
 * and shows the error message, if any.
 */
public class ContactSaveCallback implements CompanyEmployeeListRequest.CompanyEmployeeListCallback {
	/**
	 * The pending id in pendingContacts is released through this fragment.
	 */
	public final AddressBookFragment fragment;
	public final String callNumber;
	public final String userId;

	public ContactSaveCallback(AddressBookFragment fragment, String callNumber, String userId) {
		this.fragment = fragment;
		this.callNumber = callNumber;
		this.userId = userId;
	}

	@Override
	public void onEmployeesLoaded(Context context, ArrayList<UserProfile2> partners, String errorMessage) {
		// Released before checking the result, so an empty or failed load does not leave the
		// number pending.
		if (fragment.pendingContacts != null) {
			fragment.pendingContacts.remove(callNumber);
		}
		// Only the first employee is used. An empty list leaves the stored names untouched.
		if (partners != null && partners.size() > 0) {
			UserProfile2 partner = partners.get(0);
			ContactTable dbHelper = new ContactTable(context, 0);
			dbHelper.updateNamesByDialNumber(userId, partner.chineseName, partner.englishName);
		}
		// The error is shown even when employee data was also stored.
		if (errorMessage != null) {
			Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
		}
	}
}
