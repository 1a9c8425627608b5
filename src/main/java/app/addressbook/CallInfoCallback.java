/*
 * Turns a person lookup into a call to the fragment's openContact. A record is opened by id only
 * when both accountId and companyId are set. In every other case, openContact gets an empty id and
 * a null company. The extras may carry a tableId, which is handed to deleteCallRecord only on the
 * successful path.
 */
package app.addressbook;

import android.content.Context;
import android.os.Bundle;

import app.model.ContactRecord;
import freecall.api.QueryPersonRequest;

/**
 * Listens for QueryPersonRequest responses and opens the resolved contact.
 * Uses the PersonWithExtrasListener interface (includes extras Bundle).
 */
public class CallInfoCallback implements QueryPersonRequest.PersonWithExtrasListener {
	public final AddressBookFragment fragment;

	public CallInfoCallback(AddressBookFragment fragment) {
		this.fragment = fragment;
	}

	/**
	 * This method is left empty, so only onPersonLoaded, which also receives the extras, opens a
	 * contact.
	 */
	@Override
	public void onPerson(Context context, ContactRecord record) {
		// Nothing to do
	}

	@Override
	public void onPersonLoaded(Context context, ContactRecord record, Bundle extras) {
		if (record == null || record.accountId == null) {
			fragment.openContact(context, "", null);
			return;
		}
		if (record.companyId != null) {
			fragment.openContact(context, record.accountId, record.companyId);
			if (extras != null) {
				String tableId = extras.getString("tableId");
				if (tableId != null) {
					AddressBookFragment.deleteCallRecord(fragment, tableId, record.accountId, record.companyId);
				}
			}
		} else {
			fragment.openContact(context, "", null);
		}
	}
}
