/*
 * Shows the details of one group or employee record held in `group`, and lets the user email it,
 * delete it after a confirmation, or add it to the address book. onCreate reads the record, flags
 * and ids from the launching Intent, and takes missing user and company ids from
 * AddressBookTabHostActivity. onActivityCreated then fills the views directly. If no record was
 * passed and the Action extra is "loadEmployee", it first gets the employee from the network or
 * from the local ContactTable. Network results, dialog buttons and the add result are handled by
 * separate callback classes that are given this fragment.
 */
package com.syriza.cmp.addressbook;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.syriza.cmp.freecall.R;
import app.ui.AppUtil;
import app.model.UserProfile2;
import app.contact.api.AddContactApi;
import app.contact.api.CompanyEmployeeListRequest;
import app.contact.api.GroupInfoRequest;
import app.addressbook.ui.AddResultCallback;
import app.addressbook.ui.ContactLoadCallback;
import app.addressbook.ui.GroupDetailCallback;
import app.addressbook.ui.GroupSelectDialogListener;
import app.addressbook.ui.TabNoOpDialogListener;
import app.contacts.ContactTable;

import java.util.ArrayList;

public class AddressBookGroupDetailFragment extends Fragment {

	/**
	 * The record on screen; null until onCreate reads it from the Intent or an employee load sets
	 * it, and populateViews branches on it.
	 */
	public UserProfile2 group;
	public AddressBookDetailActivity.AddressBookSavedStatus savedStatus;
	public View chatBackgroundView;
	/**
	 * From the "EnableDelete" extra, default false; only when true does populateViews show the
	 * delete action and attach its handler.
	 */
	public boolean enableDelete;
	/**
	 * From the "UserCampId" extra, or the current user id when absent; passed to the group query
	 * and to the add-contact request.
	 */
	public String userCampId;
	public String companyId;

	public final static int DEFAULT_VALUE = 0;

	/**
	 * Null maps to an empty string, while "" and the text "null" in any case (e.g. "NULL") map to
	 * the no_info string; every other value is returned unchanged.
	 */
	public final String textOrNoInfo(String text) {
		if (text == null) {
			return "";
		} else if (text.equals("")) {
			return (String) getResources().getText(R.string.no_info);
		} else if (text.equalsIgnoreCase("null")) {
			return (String) getResources().getText(R.string.no_info);
		}
		return text;
	}

	/**
	 * Only the exact value "Y" in inContactList counts as being in the address book.
	 */
	public final boolean isInAddressBook() {
		return group != null && group.inContactList.equals("Y");
	}

	public final void populateViews() {
		// With no record every label shows no_info and the action row is hidden, so no click
		// handlers are attached.
		if (group == null) {
			TextView name = (TextView) getView().findViewById(R.id.addressbook_groupdetail_name);
			TextView enterprise = (TextView) getView().findViewById(R.id.addressbook_groupdetail_enterprise);
			TextView company = (TextView) getView().findViewById(R.id.addressbook_groupdetail_company);
			TextView department = (TextView) getView().findViewById(R.id.addressbook_groupdetail_department);
			LinearLayout action = (LinearLayout) getView().findViewById(R.id.addressbook_groupdetail_action);
			name.setText(R.string.no_info);
			enterprise.setText(R.string.no_info);
			company.setText(R.string.no_info);
			department.setText(R.string.no_info);
			action.setVisibility(View.GONE);
		} else {
			// Looked up once and kept in the field; later calls reuse it.
			if (chatBackgroundView == null) {
				chatBackgroundView = getView().findViewById(R.id.addressbook_groupdetail_action_chat_background);
			}

			// Runs without a progress indicator; its result is delivered to GroupDetailCallback,
			// which holds this fragment.
			GroupInfoRequest request = new GroupInfoRequest(getActivity(), group.dataType, group.companyId, group.groupCod, userCampId, 2, false);
			request.task.showProgress = false;
            request.listener = new GroupDetailCallback(this);
            request.submitGroupQuery();

			isInAddressBook();
			TextView name = (TextView) getView().findViewById(R.id.addressbook_groupdetail_name);
			TextView enterprise = (TextView) getView().findViewById(R.id.addressbook_groupdetail_enterprise);
			TextView company = (TextView) getView().findViewById(R.id.addressbook_groupdetail_company);
			TextView department = (TextView) getView().findViewById(R.id.addressbook_groupdetail_department);
			TextView email = (TextView) getView().findViewById(R.id.addressbook_groupdetail_action_email);

			// The two names are joined by three spaces, and a null name adds an empty string, so
			// "Wang" and null give "Wang   ".
			name.setText(textOrNoInfo(group.chineseName) + "   " + textOrNoInfo(group.englishName));
			enterprise.setText(textOrNoInfo(group.companyName));
			company.setText(textOrNoInfo(group.companyName));
			department.setText(textOrNoInfo(group.groupName));
			email.setText(textOrNoInfo(group.email));

			// Use the theme's list selector as background of the action items
			int listItemBackgroundResource = 0;
			try {
				Context context = getActivity();
				if (context != null) {
					// Two-step lookup: the theme's listViewStyle gives a style resource, and that
					// style's listSelector gives the drawable. Both TypedArrays are recycled, and
					// any exception just leaves the value at 0.
					TypedArray styledAttributes = context.obtainStyledAttributes(new int[] { android.R.attr.listViewStyle });
					if (styledAttributes != null) {
						TypedArray listViewStyle = context.obtainStyledAttributes(styledAttributes.getResourceId(0, 0), new int[] { android.R.attr.listSelector });
						if (listViewStyle != null) {
							listItemBackgroundResource = listViewStyle.getResourceId(0, 0);
						}
						try {
							if (listViewStyle != null) {
								listViewStyle.recycle();
							}
							styledAttributes.recycle();
						} catch (Exception e) {
						}
					}
				}
			} catch (Exception e) {
			}

			View emailBackgroundView = getView().findViewById(R.id.addressbook_groupdetail_action_email_background);
			emailBackgroundView.setBackgroundResource(listItemBackgroundResource);
			getView().findViewById(R.id.addressbook_groupdetail_action_chat_background).setBackgroundResource(listItemBackgroundResource);

			// Send an email to the group's address
			emailBackgroundView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// group.email is read at click time, and only a non-empty address opens a
						// chooser of apps that handle message/rfc822.
						String emailAddress = group.email;
						if ((emailAddress != null) && (!emailAddress.isEmpty())) {
							Intent emailIntent = new Intent(Intent.ACTION_SEND);
							emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { emailAddress });
							emailIntent.setType("message/rfc822");
							startActivity(Intent.createChooser(emailIntent, getString(R.string.choose_email_client)));
						}
					} catch (ActivityNotFoundException ex) {
						// With no matching app the failure is only logged; the user sees no
						// message.
						Log.e("AddressBookGroupDetailFragment", "sendEmail failed");
					}
				}
			});

			// Delete action, shown only when deleting is enabled
			TextView actionAdd = (TextView) getView().findViewById(R.id.addressbook_groupdetail_action_delete);
			// OK in the confirmation dialog goes to GroupSelectDialogListener and Cancel to
			// TabNoOpDialogListener. When enableDelete is false, the view keeps whatever
			// visibility the layout gives it.
			if (enableDelete) {
				actionAdd.setVisibility(View.VISIBLE);
				actionAdd.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						new AlertDialog.Builder(getActivity())
								.setIconAttribute(android.R.attr.alertDialogIcon)
								.setTitle(R.string.delete_confirm)
								.setPositiveButton(android.R.string.ok, new GroupSelectDialogListener(AddressBookGroupDetailFragment.this))
								.setNegativeButton(android.R.string.cancel, new TabNoOpDialogListener(AddressBookGroupDetailFragment.this))
								.show();
					}
				});
			}
		}
	}

	public final void refreshMenu(boolean isInAddressBook) {
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (group != null) {
			populateViews();
		} else {
			// Without a record, only the "loadEmployee" action fills the screen; with other or no
			// extras the views stay as inflated.
			Bundle extras = getActivity().getIntent().getExtras();
			if (extras != null) {

                FragmentActivity activity = getActivity();
                final ContactTable contactTable = new ContactTable(activity, 3);

                if ("loadEmployee".equals(extras.getString("Action"))) {
                    String profileCode = extras.getString("UserCampId");
                    String comId = extras.getString("CompanyId");
                    String companyCode = extras.getString("CompanyCode");
                    String empId = extras.getString("EmployeeID");
                    // Online, the employee list is requested by company, profile, company code and
                    // employee id, and ContactLoadCallback receives the table and empId to finish
                    // the load. Offline, the employee is read from the local table and shown at
                    // once.
                    if (AppUtil.isNetworkConnected(activity)) {
                        boolean isAlternateCompanyCode = true;

                        CompanyEmployeeListRequest request = new CompanyEmployeeListRequest(activity, comId, profileCode, null, null, companyCode, empId, isAlternateCompanyCode);
                        request.listener = new ContactLoadCallback(this, contactTable, empId);
                        request.sendRequest();
                    } else {
                        group = contactTable.getEmployeeById(empId);
                        populateViews();
                    }
                }
            }
		}
	}

	@SuppressWarnings("all")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers for options-menu callbacks so selections of menuItemAdd reach
		// onOptionsItemSelected.
		setHasOptionsMenu(true);
		// The record travels in the Intent as a Serializable keyed by the UserProfile2 class name.
		group = (UserProfile2) getActivity().getIntent().getSerializableExtra(UserProfile2.class.getName());
		savedStatus = (AddressBookDetailActivity.AddressBookSavedStatus) getActivity().getIntent().getSerializableExtra("AddressBookSavedStatus");
		enableDelete = getActivity().getIntent().getBooleanExtra("EnableDelete", false);
		userCampId = getActivity().getIntent().getStringExtra("UserCampId");
		companyId = getActivity().getIntent().getStringExtra("CompanyId");
		if (userCampId == null) {
			userCampId = AddressBookTabHostActivity.getCurrentUserId(getActivity());
		}
		if (companyId == null) {
			companyId = AddressBookTabHostActivity.getCompanyId(getActivity());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_addressbook_group_detail, container, false);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menuItemAdd:
			// A record already marked "Y" only shows already_exists. Otherwise it is marked "Y"
			// locally before the request is sent, and AddResultCallback handles the outcome.
			if (isInAddressBook()) {
				Toast.makeText(getActivity(), R.string.already_exists, Toast.LENGTH_LONG).show();
				refreshMenu(false);
			} else {
				FragmentActivity activity = this.getActivity();
				String profileCode = this.userCampId;
				String company_id = this.companyId;
				ArrayList<UserProfile2> contactsToAdd = new ArrayList<UserProfile2>();
				this.group.inContactList = "Y";
				contactsToAdd.add(this.group);

				AddContactApi addContactTask = new AddContactApi(activity, company_id, profileCode, contactsToAdd);
				addContactTask.listener = new AddResultCallback(this, activity);
				addContactTask.addContacts();

			}
			// Consumes menuItemAdd; every other item id goes to the superclass.
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
