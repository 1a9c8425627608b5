/*
 * Finishes the lookup started for one call number, which is read from the extras key CallNumber.
 * That number leaves the fragment's pendingNumbers2 whenever extras exist, even if no person was
 * found. A resolved accountId then rewrites stored call records for the number. The pair is cached
 * and the contact resolved on the fragment only while MainActivity is running.
 */
package app.addressbook;

import android.content.Context;
import android.os.Bundle;

import com.syriza.cmp.freecall.MainActivity;

import app.model.ContactRecord;
import freecall.api.PersonBySideCodeRequest;

/**
 * Handles the person lookup for a call number: drops the number from the pending list
 * and stores the resolved user for it.
 */
public class CallResponseListener implements PersonBySideCodeRequest.ResponseHandler {
	public final AddressBookFragment fragment;

	public CallResponseListener(AddressBookFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void handleResponse(Context context, String address, ContactRecord record, Bundle extras) {
		// Without extras the call number is unknown, so nothing is removed, updated or cached.
		if (extras != null) {
			String callNumber = extras.getString("CallNumber");
			if (fragment.pendingNumbers2 != null) {
				fragment.pendingNumbers2.remove(callNumber);
			}
			if (record != null && record.accountId != null) {
				CallHelper.updateCallRecords(context, callNumber, record.accountId, record.companyId);
				if (MainActivity.isRunning()) {
					CallHelper.cachePair(callNumber, record.accountId, record.companyId);
					AddressBookFragment.resolveContact(fragment, context, record.accountId, record.companyId, callNumber);
				}
			}
		}
	}
}
