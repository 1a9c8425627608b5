package app.addressbook;

import android.database.Cursor;
import android.view.View;
import android.widget.Toast;

import com.syriza.cmp.freecall.R;

import app.contacts.ContactTable;
import app.model.CallRecord;
import app.ui.PermissionUtils;

/**
 * Click listener for call log items. Retrieves the CallRecord from the cursor
 * and either places the call directly or keeps it as pending when the
 * permission check does not pass yet.
 * <p>
 * When the fragment's isPhoneDevice is false and the record's flag is "1",
 * a call_alert toast is shown instead.
 */
public class CallLogClickListener implements View.OnClickListener {
	public final AddressBookFragment.CallHistoryAdapter adapter;

	public CallLogClickListener(AddressBookFragment.CallHistoryAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public void onClick(View view) {
		// The row view's tag must hold its Integer list position, or this cast fails.
		int position = ((Integer) view.getTag()).intValue();
		Cursor cursor = (Cursor) adapter.getItem(position);
		CallRecord callRecord = ContactTable.cursorToCallRecord(cursor);

		AddressBookFragment fragment = adapter.fragment;
		// Records with cost type "1" can be called only on a phone device. Otherwise only the call_alert
		// toast is shown.
		if (fragment.isPhoneDevice || !"1".equals(callRecord.costType)) {
			if (PermissionUtils.requestCallPhoneFromFragment(fragment.getActivity(), fragment)) {
				fragment.placeCall(callRecord);
			} else {
				// Kept on the fragment while the call permission check does not pass yet, instead
				// of calling now.
				fragment.lastCallRecord = callRecord;
			}
		} else {
			Toast.makeText(fragment.getActivity(), fragment.getString(R.string.call_alert), Toast.LENGTH_SHORT).show();
		}
	}
}
