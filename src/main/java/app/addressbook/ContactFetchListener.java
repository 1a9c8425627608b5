package app.addressbook;

import android.content.Context;

import app.contact.api.PartnerDirectoryRequest;
import app.contacts.ContactTable;
import app.model.UserProfile2;

import java.util.ArrayList;

/**
 * Stores the names of the first partner from {@link PartnerDirectoryRequest} for a number.
 */
public class ContactFetchListener implements PartnerDirectoryRequest.PartnerDirectoryListener {
	/**
	 * The fragment's pendingContacts holds this id until the load answers.
	 */
	public final AddressBookFragment fragment;
	public final String callNumber;
	public final String userId;

	public ContactFetchListener(AddressBookFragment fragment, String callNumber, String userId) {
		this.fragment = fragment;
		this.callNumber = callNumber;
		this.userId = userId;
	}

	@Override
	public void onPartnersLoaded(Context context, ArrayList<UserProfile2> partners) {
		// Removed before the result is checked, so a failed or empty load does not keep the number
		// pending.
		if (fragment.pendingContacts != null) {
			fragment.pendingContacts.remove(callNumber);
		}
		// Only the first partner's Chinese and English names are written. Further matches are ignored.
		if (partners != null && partners.size() > 0) {
			UserProfile2 partner = partners.get(0);
			ContactTable dbHelper = new ContactTable(context, 0);
			dbHelper.updateNamesByDialNumber(userId, partner.chineseName, partner.englishName);
		}
	}
}
