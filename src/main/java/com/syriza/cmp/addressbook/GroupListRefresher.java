/*
 * Callback for an employee list loaded under one parent: it replaces the parent's stored children
 * in ContactTable with the loaded list, keyed by the parent's employeeId as parentLevel.
 */
package com.syriza.cmp.addressbook;

import android.content.Context;

import app.contact.api.EmployeeListRequest;
import app.contacts.ContactTable;
import app.model.UserProfile2;

import java.util.ArrayList;

public class GroupListRefresher implements EmployeeListRequest.EmployeeListCallback {

	public final ContactTable contactTable;
	public final UserProfile2 parentUser;

	public GroupListRefresher(AddressBookSearchFragment.ContactListAdapter host, ContactTable contactTable, UserProfile2 parentUser) {
		this.contactTable = contactTable;
		this.parentUser = parentUser;
	}

	@Override
	public void onEmployeesLoaded(Context context, ArrayList<UserProfile2> list, String userCampId) {
		// A null or empty result changes nothing, so the previously stored children stay in place.
		if (list != null && list.size() > 0) {
			// Replace the stored children of the parent with the loaded list
			contactTable.delete("parentLevel =?", new String[]{parentUser.employeeId});
			contactTable.insertEmployees(list, parentUser.employeeId);
		}
	}
}
