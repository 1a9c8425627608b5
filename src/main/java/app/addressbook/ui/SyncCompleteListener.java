/*
 * Acts on the company setting result. When address-book sync is on, it downloads the full employee
 * list, replaces the cached ContactTable rows with it and then dismisses the fragment's sync
 * dialog. Otherwise it dismisses the dialog at once and calls syncAddressBook with "1".
 */
package app.addressbook.ui;

import android.content.Context;

import app.contact.api.CompanyEmployeeListRequest;
import app.contact.api.CompanySettingRequest;
import com.syriza.cmp.addressbook.AddressBookSearchFragment;
import app.contacts.ContactTable;
import app.model.UserProfile2;

import java.util.ArrayList;

public class SyncCompleteListener implements CompanySettingRequest.CompanySettingCallback {

		public final AddressBookSearchFragment addressBookFragment;

		public SyncCompleteListener(AddressBookSearchFragment frament) {
			this.addressBookFragment = frament;
		}


		@Override
		public void onSettingLoaded(Context context, boolean syncAddrbook) {
			if (syncAddrbook) {
				//Get employee list
				CompanyEmployeeListRequest employeeListRequest = new CompanyEmployeeListRequest(context, addressBookFragment.companyId,
						addressBookFragment.userCampId, "", null, null, null, addressBookFragment.companyId, 0, 0, null, false);
				employeeListRequest.listener = new CompanyEmployeeListRequest.CompanyEmployeeListCallback() {
					@Override
					public void onEmployeesLoaded(Context context, ArrayList<UserProfile2> result, String message) {

						// Cache the employee list
						if (result != null) {
							ContactTable contactTable = new ContactTable(context, 4);
							// The cache is wiped only when a non-null list arrives, so a failed
							// download keeps the old rows; an empty list still clears them.
							contactTable.delete(null, null);
							contactTable.insertEmployees(result, "");
						}

						// The dialog is dismissed whether or not the download returned data.
						addressBookFragment.dismissSyncDialog();
					}
				};
				employeeListRequest.task.showProgress = true;
				employeeListRequest.sendRequest();
			}
			else {

				addressBookFragment.dismissSyncDialog();

				addressBookFragment.syncAddressBook("1");
			}
		}
	}
