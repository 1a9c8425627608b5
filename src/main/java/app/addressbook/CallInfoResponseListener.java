/*
 * Handles a side-code person lookup by calling openContact. A record with an accountId is opened
 * even when its companyId is null, unlike the other person callback. A tableId found in the extras
 * is handed to deleteCallRecord. A missing record or accountId opens the contact with an empty id
 * and a null company.
 */
package app.addressbook;

import android.content.Context;
import android.os.Bundle;

import app.model.ContactRecord;
import freecall.api.PersonBySideCodeRequest;

/**
 * Opens the resolved contact and, when a table id is passed, updates that call record.
 */
public class CallInfoResponseListener implements PersonBySideCodeRequest.ResponseHandler {
	public final AddressBookFragment fragment;

	public CallInfoResponseListener(AddressBookFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void handleResponse(Context context, String address, ContactRecord record, Bundle extras) {
		if (record != null && record.accountId != null) {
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
