/*
 * Stores a loaded friend list locally: a non-null list has every contact inserted through a
 * ContactTable opened with argument 6. A null list does nothing, and the constructor ignores its
 * activity argument.
 */
package app.addressbook;

import android.content.Context;

import com.syriza.cmp.freecall.MainActivity;

import app.contact.api.MyFriendListRequest;
import app.contacts.ContactTable;
import app.model.AddressBookContact;

import java.util.ArrayList;

public class CallHistoryCallback implements MyFriendListRequest.MyFriendListCallback {
	public CallHistoryCallback(MainActivity activity) {
	}

	@Override
	public void onListLoaded(Context context, ArrayList<AddressBookContact> contacts) {
		if (contacts != null) {
			ContactTable contactTable = new ContactTable(context, 6);
			contactTable.insertPhonebookList(contacts);
		}
	}
}
