/*
 * Shows the members of one address-book group as a list, in one of four kinds: company group,
 * personal group, shared (authorised) members, or partner employees. onCreate reads the intent's
 * source, saved status and member type, then picks an adapter and a loader. Company members come
 * from a local ContactTable query or an EmployeeListRequest, partner members from a paged
 * PartnerEmployeeRequest with a load-more footer and search bar, and personal or shared members
 * from a GroupMemberListRequest or a list passed in the intent. Each loader's callback swaps
 * adapter.items and refreshes the list, and item clicks branch on the static groupMemberType to
 * open AddressBookDetailActivity. In edit mode the screen hands its current member list back to
 * the caller through setResult on back.
 */
package com.syriza.cmp.addressbook;

import android.app.ActionBar;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syriza.cmp.addressbook.AddressBookDetailActivity.AddressBookSavedStatus;
import com.syriza.cmp.addressbook.AddressBookDetailActivity.AddressBookSource;
import com.syriza.cmp.freecall.R;
import com.syriza.cmp.library.SwipeTouchListener;

import app.addressbook.ui.ContactAddCallback;
import app.addressbook.ui.GroupMemberClickListener;
import app.addressbook.ui.GroupMemberSlideRunnable;
import app.addressbook.ui.HideViewRunnable;
import app.addressbook.ui.TabReselectListener;
import app.addressbook.ui.TabSelectListener;
import app.contact.api.AddContactApi;
import app.contact.api.AddContactApi.AddContactListener;
import app.contact.api.EmployeeListRequest;
import app.contact.api.EmployeeListRequest.EmployeeListCallback;
import app.contact.api.GroupMemberListRequest;
import app.contact.api.GroupMemberListRequest.GroupMemberListCallback;
import app.contact.api.MyFriendListRequest;
import app.contact.api.PartnerEmployeeRequest;
import app.contact.api.PartnerEmployeeRequest.PartnerEmployeeListener;
import app.contact.api.QueryPhonebookDetailApi;
import app.contact.api.QueryPhonebookDetailApi.PhonebookDetailListener;
import app.contacts.ContactTable;
import app.model.AddressBookContact;
import app.model.UserInfo;
import app.model.UserProfile2;
import app.model.ContactRecord;
import freecall.api.QueryPersonRequest;
import freecall.api.QueryPersonRequest.PersonListener;
import app.ui.AppUtil;
import app.ui.ContactItem;

import java.util.ArrayList;

public class AddressGroupMemberActivity extends ListActivity {

	/**
	 * Kind of list on screen; it selects the click handling, the options menu and how
	 * GroupMemberAdapter draws the department line.
	 */
	public enum GroupMemberType {

		CompanyGroupMember,

		PersonalGroupMember,

		PersonalAuthMember,

		PartnerMember
	}

	/**
	 * Set once in onCreate to a GroupMemberAdapter or a ShareMemberAdapter; every loader replaces
	 * or clears its items rather than building a new adapter.
	 */
	public GroupMemberAdapter adapter;

	/**
	 * The ListActivity empty view (android.R.id.empty); loaders set it to the loading text first
	 * and to the empty-data text when nothing arrives.
	 */
	public TextView emptyTextView;

	/**
	 * reloadProgress, listView and footerView are looked up only in onCreate's partner branch,
	 * which is the only caller of loadPartnerMembers shown here.
	 */
	public ProgressBar reloadProgress;

	public ListView listView;

	public View footerView;

	public String companyId;
	public String userCampId;

	/**
	 * Partner group, partner company and search keyword are passed straight to
	 * PartnerEmployeeRequest; the keyword starts empty, so the first page is unfiltered.
	 */
	public String partnerCompanyId;
	public String partnerGroupId;
	public String searchKeyword = "";

	/**
	 * Both are read from the intent by loadGroupMemberList; a null groupCode means the members
	 * came in the intent, and onBackPressed then returns that list.
	 */
	public String groupCode;
	public String creator;

	public boolean pending = false;
	/** Top of the first visible row at the last scroll, and whether an idle stop at the top armed a reload. */
	public int firstChildTop;
	public boolean atTop;
	/**
	 * Set once a partner page comes back with fewer than 10 rows, and cleared again whenever page
	 * 1 is requested.
	 */
	public boolean reachedEnd = false;
	public int pageIndex = 0;

	public EditText searchEditText;
	public View searchBar;
	public View container;

	/**
	 * From the "EditMode" extra; it turns on the long-click listener, the add-member menu and the
	 * result returned on back.
	 */
	public boolean editMode;
	public boolean addPersonalContactMode = false;
	/**
	 * ORed with each edit screen's "update" flag, so once any edit reports a change it stays true
	 * and is returned on back.
	 */
	public boolean updated = false;
	/**
	 * Both flags are false while a request is in flight; onDestroy cancels only the requests whose
	 * flag is still false.
	 */
	public boolean groupMemberListLoaded;
	public boolean employeeListLoaded;

	/**
	 * Static so the static GroupMemberAdapter can read it in getView. Each onCreate for a company
	 * or personal source overwrites it, and onResume puts back this instance's own type.
	 */
	public static GroupMemberType groupMemberType;
	/**
	 * Snapshot of the static type taken at the end of onCreate.
	 */
	private GroupMemberType ownGroupMemberType;
	public EmployeeListRequest employeeListRequest = null;

	public GroupMemberListRequest groupMemberListRequest = null;

	/**
	 * Time of the last accepted list click, used to ignore clicks that come within 500 ms of it.
	 */
	public long lastClickTime = 0;

	/**
	 * With offline true, members are read synchronously from the local table; otherwise an
	 * EmployeeListRequest fetches them and fills the list in its callback.
	 */
	public void loadMembers(boolean offline) {

		if (offline) {

			final Bundle extras = getIntent().getExtras();
			String groupCode = extras.getString("GroupCode");
			// Members whose parentLevel equals the GroupCode extra are selected; with no GroupCode
			// the list is set to a new empty list instead.
			ContactTable table = new ContactTable(this, 4);
			ArrayList<UserProfile2> members = null;
			if (groupCode != null) {
				members = table.queryEmployees("parentLevel =?", new String[]{groupCode});
			} else {
				members = new ArrayList<UserProfile2>();
			}
			adapter.items = members;
			adapter.notifyDataSetChanged();
		} else {

			// showLoading clears the current rows before the request, so an empty reply leaves the
			// list empty with only the empty text changed.
			showLoading();
			employeeListLoaded = false;
			final Bundle extras = getIntent().getExtras();
			final String action = extras.getString("DataType");
			String groupCode = extras.getString("GroupCode");

			if (companyId == null) {
				this.companyId = AddressBookTabHostActivity.getCompanyId(this);
			}

			// The DataType extra is passed as the request's action and GroupCode narrows the
			// result to that group.
			employeeListRequest = new EmployeeListRequest(this, this.companyId, userCampId, null, null, null, groupCode, companyId, 0, 0, action, false);
			employeeListRequest.showErrors = true;
			employeeListRequest.callback = new EmployeeListCallback() {

				@Override
				public void onEmployeesLoaded(Context context, ArrayList<UserProfile2> list, String errMessage) {
					// A non-empty list replaces the rows; the error toast is shown independently,
					// so a partial list and an error can both appear.
					employeeListLoaded = true;
					if (list != null && list.size() > 0) {
						adapter.items = list;
						adapter.notifyDataSetChanged();
					} else {
						emptyTextView.setText(R.string.title_emptydata);
					}
					if (errMessage != null) {
						Toast.makeText(context, errMessage, Toast.LENGTH_LONG).show();
					}
				}
			};
			employeeListRequest.loadEmployees();
		}
	}

	/**
	 * Loads one page of partner employees: page 1 replaces the rows and later pages append. With
	 * pageSize 10, a reply of 10 rows keeps the footer for another page, while a reply of 7 sets
	 * reachedEnd and removes the footer.
	 */
	public final void loadPartnerMembers(final int pageIndex, final int pageSize, boolean requestData) {

		if (companyId == null) {
			this.companyId = AddressBookTabHostActivity.getCompanyId(this);
		}

		// Marks the request in flight; the listener sets it back to true whatever the reply holds.
		employeeListLoaded = false;

		if (pageIndex == 1) {
			reachedEnd = false;
		}

		PartnerEmployeeRequest partnerEmployeeRequest = new PartnerEmployeeRequest(this,
				companyId, "", userCampId, partnerGroupId, partnerCompanyId, "", searchKeyword,
				String.valueOf(pageIndex), String.valueOf(pageSize), AppUtil.getDefaultLocale(),
				requestData);
		partnerEmployeeRequest.listener = new PartnerEmployeeListener() {

			@Override
			public void onEmployeesLoaded(Context context, ArrayList<UserProfile2> list) {
				employeeListLoaded = true;
				if (list != null && list.size() > 0) {
					if (pageIndex == 1) {
						adapter.items = list;
						adapter.notifyDataSetChanged();
						// Adds the footer back only when a previous short page removed it, so the
						// footer is never added twice.
						if (listView.getFooterViewsCount() == 0) {
							listView.addFooterView(footerView, null, false);
							AppUtil.resetListAdapter(listView);
						}
					} else {
						// Appends into the same list object the adapter already holds; the raw
						// type is needed because items is declared with a wildcard type.
						ArrayList addresses = adapter.items;
						for (int i = 0; i < list.size(); i++) {
							final UserProfile2 user = list.get(i);
							addresses.add(user);
						}
						adapter.items = addresses;
						adapter.notifyDataSetChanged();
					}
				} else {
					if (pageIndex == 1) {
						emptyTextView.setText(R.string.title_emptydata);
					}
				}
				// The reload spinner is hidden after every reply, including empty and null ones.
				reloadProgress.setVisibility(View.GONE);

				// The end test uses the literal 10, not pageSize; an empty later page (size 0)
				// also ends paging, while a null list leaves reachedEnd unchanged.
				if (list != null && list.size() < 10) {
					reachedEnd = true;
					if (listView.getFooterViewsCount() > 0) {
						listView.removeFooterView(footerView);
					}
				}
			}
		};
		partnerEmployeeRequest.buildParams();
	}

	/**
	 * Personal groups load through the Phonebook/QueryGroupMember endpoint and every other type
	 * through Phonebook/QueryAuthMember. When there is no GroupCode, the members handed in by the
	 * intent are shown without a request.
	 */
	public final void loadGroupMemberList(final GroupMemberType groupType) {
		showLoading();
		groupMemberListLoaded = false;

		this.groupCode = getIntent().getStringExtra("GroupCode");
		this.creator = getIntent().getStringExtra("Creator");
		if (groupCode != null) {
			// GroupCode is not null, launch a request to get group
			// members

			if (groupType == GroupMemberType.PersonalGroupMember) {
				// load personal group member
				groupMemberListRequest = new GroupMemberListRequest(this,
						"Phonebook/QueryGroupMember", companyId, groupCode, false);
			} else {
				// load group share member
				groupMemberListRequest = new GroupMemberListRequest(this, "Phonebook/QueryAuthMember",
						companyId, groupCode, false);
			}
			groupMemberListRequest.showErrors = true;
			groupMemberListRequest.listener = new GroupMemberListCallback() {

				public void onMembersLoaded(Context context, ArrayList<UserInfo> result) {
					groupMemberListLoaded = true;
					// A null result clears the rows in place and a non-null one replaces them; the
					// empty text is set either way so an empty group shows the empty message.
					if (result == null) {
						adapter.items.clear();
					} else {
						adapter.items = result;
					}
					adapter.notifyDataSetChanged();
					emptyTextView.setText(R.string.title_emptydata);
				}
			};
			// GroupId is taken from the request's searchKey field, and the request's context
			// supplies the loading message passed with the request.
			ArrayList params = new ArrayList<>();
			params.add(new Pair("CompanyId", groupMemberListRequest.companyId));
			params.add(new Pair("GroupId", groupMemberListRequest.searchKey));
			params.add(new Pair("Language", AppUtil.getDefaultLocale()));
			groupMemberListRequest.sendJsonRequest(params,
					groupMemberListRequest.context.getResources().getString(R.string.loading_data), null);

		} else {
			// Without a GroupCode the caller passes the members chosen so far as AddMemberList; if
			// the extra is missing, setItems(null) just clears the rows.
			ArrayList<UserInfo> addMemberList = getIntent().getParcelableArrayListExtra(
					"AddMemberList");
			adapter.setItems(addMemberList);
			emptyTextView.setText(R.string.title_emptydata);
		}
	}

	/**
	 * Looks up the empty view when needed, shows the loading text and clears the adapter's current
	 * list in place.
	 */
	public final void showLoading() {
		if (emptyTextView == null)
			emptyTextView = (TextView) findViewById(android.R.id.empty);
		emptyTextView.setText(R.string.loading_data);
		adapter.setItems(null);
	}

	/**
	 * Adds one user to the contact list through AddContactApi; on success the row's add button
	 * disappears because inContactList becomes "Y", and the friend list is refreshed through
	 * ContactAddCallback.
	 */
	public void addToContacts(final UserProfile2 user) {
		ArrayList<UserProfile2> list = new ArrayList<UserProfile2>();
		list.add(user);
		AddContactApi addContactApi = new AddContactApi(this, companyId, userCampId, list);
		addContactApi.listener = new AddContactListener() {

			@Override
			public void onAddResult(final Context context, final boolean success) {
				if (success) {
					user.inContactList = "Y";
					adapter.notifyDataSetChanged();
					MyFriendListRequest ready = new MyFriendListRequest(context, companyId, userCampId, null,
							true);
					ready.listener = new ContactAddCallback(AddressGroupMemberActivity.this);
					ready.sendRequest();

				} else {
					Toast.makeText(context, R.string.add_fail, Toast.LENGTH_SHORT).show();
				}
			}
		};
		addContactApi.addContacts();
		// Runs at once rather than after the add result, with needUpdate false, so the person is
		// fetched and inserted or updated locally either way.
		syncPerson(user.companyId, user.accountId, false);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Request code 1 comes from AddressBookEditGroupMemberActivity started by the add menu,
		// and code 2 from a partner detail screen started in onListItemClick.
		switch (requestCode) {
		case 1:
			if (resultCode == RESULT_OK) {
				if (data != null) {
					updated |= data.getBooleanExtra("update", false);
					// A returned MemberList replaces the rows; without one the rows are kept and
					// only the update flag may change.
					ArrayList<UserInfo> memberlist = data.getParcelableArrayListExtra("MemberList");
					if (memberlist != null) {
						adapter.items = memberlist;
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case 2:
			if (resultCode == RESULT_OK && data != null) {
				int pos = data.getIntExtra("Position", -1);
				String empCompanyId = data.getStringExtra("CompanyCode");
				String empId = data.getStringExtra("EmployeeID");
				// The Position extra is only trusted when it is within the adapter and both ids
				// match that row, so a shifted list does not mark the wrong person.
				if (pos > -1 && empCompanyId != null && empId != null && adapter != null) {
					if (pos < adapter.getCount()) {

						UserProfile2 user = (UserProfile2) adapter.getItem(pos);

						if (empCompanyId.equals(user.siteCode)) {
							if (empId.equals(user.employeeId)) {
								user.inContactList = "Y";
							}
						}
					}
				}
			}
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// In edit mode the current rows are returned as the result before finishing; outside edit
		// mode back behaves as usual.
		if (editMode) {
			ArrayList addresses = adapter.items;

			final Intent intent = new Intent();
			// The full list is only returned for a group with no GroupCode; for an existing group
			// the caller gets just the member count, passed as a string.
			if (groupCode == null) {
				intent.putExtra("AddMemberList", addresses);
			}
			intent.putExtra("MemberCount", String.valueOf(addresses.size()));
			intent.putExtra("GroupMemberType", groupMemberType);
			if (updated) {
				intent.putExtra("update", true);
			}
			setResult(RESULT_OK, intent);
			finish();
		}

		super.onBackPressed();

	}

	/**
	 * AddressGroupMemberActivity
	 * 
	 * It holds always group member, it will launch
	 * AddressBookDetailActivity if item selected.
	 * 
	 * can show GroupMemberType.PersonalGroupMember
	 * GroupMemberType.PersonalAuthMember GroupMemberType.CompanyGroupMember
	 * GroupMemberType.PartnerMember
	 * 
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_addressbook);

		final ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);

		this.emptyTextView = (TextView) findViewById(android.R.id.empty);

		final Intent intent = getIntent();
		this.companyId = intent.getStringExtra("CompanyId");
		this.partnerGroupId = intent.getStringExtra("PartnerGroupId");
		this.partnerCompanyId = intent.getStringExtra("PartnerCompanyId");
		this.userCampId = intent.getStringExtra("UserCampId");
		this.editMode = intent.getBooleanExtra("EditMode", false);
		this.addPersonalContactMode = intent.getBooleanExtra("isAddPersonalContactMode", false);
		final AddressBookSource source = (AddressBookSource) intent
				.getSerializableExtra("AddressBookSource");
		final AddressBookSavedStatus savedStatus = (AddressBookSavedStatus) intent
				.getSerializableExtra("AddressBookSavedStatus");

		// Company source: the adapter shows extensions and descriptions, with add buttons only in
		// personal-contact mode, and the type defaults to CompanyGroupMember.
		if (source.equals(AddressBookSource.COMPANY)) {
			// show Company Group

			adapter = new GroupMemberAdapter(this, true, true, addPersonalContactMode);
			groupMemberType = (GroupMemberType) intent.getSerializableExtra("GroupMemberType");
			if (groupMemberType == null) {
				groupMemberType = GroupMemberType.CompanyGroupMember;
			}

			// An address book with saved status Y is read from the local table; any other status,
			// including a missing one, loads from the server.
			if (savedStatus != null && savedStatus.equals(AddressBookSavedStatus.Y)) {
				// saved address book
				loadMembers(true);
			} else {
				// unsaved address book

				if (groupMemberType == GroupMemberType.PartnerMember) {
					if (container == null) {
						container = findViewById(R.id.container);
					}

					if (listView == null) {
						listView = (ListView) findViewById(android.R.id.list);
					}

					if (reloadProgress == null) {
						reloadProgress = (ProgressBar) findViewById(R.id.addressbook_reload);
					}
					if (footerView == null) {
						footerView = View.inflate(this, R.layout.listview_loadingmore_footer, null);
					}

					// Adds the load-more footer before the first request so page 1 can remove it
					// if the partner list is short.
					if (listView.getFooterViewsCount() == 0) {
						listView.addFooterView(footerView, null, false);
						AppUtil.resetListAdapter(listView);
					}

					// Swipes on the container and on the list are routed to separate tab
					// listeners.
					SwipeTouchListener touchListener = new SwipeTouchListener();
					touchListener.consumed = true;
					touchListener.listener = new TabSelectListener(this);
					container.setOnTouchListener(touchListener);

					SwipeTouchListener listTouchListener = new SwipeTouchListener();
					listTouchListener.listener = new TabReselectListener(this);
					listView.setOnTouchListener(listTouchListener);

					// The scroll listener drives later partner pages, using reachedEnd,
					// firstChildTop and atTop.
					listView.setOnScrollListener(new AddressGroupMemberScrollListener(this));

					searchBar = findViewById(R.id.actionbar_search);
					searchEditText = (EditText) searchBar.findViewById(R.id.search_edit_text);
					searchEditText.setHint(R.string.addressbook_personal_search_hint4);

					Button searchButton = (Button) searchBar.findViewById(R.id.search_btn);
					searchButton.setOnClickListener(new GroupMemberClickListener(this));

					// Partner data is always requested from page 1 with 10 rows per page.
					loadPartnerMembers(1, 10, true);
				} else {
					loadMembers(false);
				}
			}
			// The adapter is attached after loading starts; the offline path has already filled
			// its rows by then.
			setListAdapter(adapter);
		} else if (source.equals(AddressBookSource.PERSONAL)) {
			// show Personal Group
			groupMemberType = (GroupMemberType) intent.getSerializableExtra("GroupMemberType");
			// Personal source: group members use the plain adapter, and any other type gets
			// ShareMemberAdapter and the share-member title.
			if (groupMemberType == GroupMemberType.PersonalGroupMember) {
				// show personal group member
				adapter = new GroupMemberAdapter(this);
				setListAdapter(adapter);
				loadGroupMemberList(groupMemberType);
			} else {
				// show share member
				adapter = new ShareMemberAdapter(this, editMode);
				getActionBar().setTitle(R.string.addressbook_share_member);
				setListAdapter(adapter);
				loadGroupMemberList(groupMemberType);
			}
		}

		ownGroupMemberType = groupMemberType;

		if (editMode) {
			final ListView listView = getListView();
			// Long-press handling exists only in edit mode.
			listView.setOnItemLongClickListener(new MemberLongClickListener(this));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Edit mode shows the add item, titled by member type; partner lists show a search item
		// whose action view is removed, so a tap reaches onOptionsItemSelected; otherwise
		// returning false shows no menu.
		if (editMode) {
			getMenuInflater().inflate(R.menu.addressbook_contact_add, menu);
			final MenuItem addMenuItem = menu.findItem(R.id.action_add_contact);

			if (groupMemberType == GroupMemberType.PersonalGroupMember) {
				addMenuItem.setTitle(R.string.addressbook_add_group_member);
			} else if (groupMemberType == GroupMemberType.PersonalAuthMember) {
				addMenuItem.setTitle(R.string.addressbook_add_share_member);
			}
			return true;
		} else if (groupMemberType == GroupMemberType.PartnerMember) {
			getMenuInflater().inflate(R.menu.search, menu);

			final MenuItem searchMenuItem = menu.findItem(R.id.action_search);
			searchMenuItem.setActionView(null);

			return true;
		}
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		groupMemberType = ownGroupMemberType;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Only requests that have not yet delivered a reply are cancelled; finished ones are left
		// alone.
		if (employeeListRequest != null && !employeeListLoaded) {
			employeeListRequest.cancelRequest();
		}
		if (groupMemberListRequest != null && !groupMemberListLoaded) {
			// cancel group member request
			groupMemberListRequest.cancelRequest();
		}
	}

	/**
	 * Opens the detail screen for the tapped row in a way that depends on the member type, after
	 * ignoring repeat taps. For example, with the last accepted tap at 1000 ms a tap at 1400 ms is
	 * dropped and one at 1600 ms is accepted.
	 */
	@Override
	public void onListItemClick(ListView listView, View view, int position, long id) {

		final AddressBookSource source = AddressBookSource.COMPANY;

		final long currentTime = System.currentTimeMillis();
		if (lastClickTime > 0) {
			if (currentTime - lastClickTime < 500) {
				return;
			}
		}

		lastClickTime = currentTime;

		// Base arguments shared by the company, shared-member and partner branches; the phonebook
		// branch builds its own bundle.
		final Bundle args = new Bundle();
		args.putString("UserCampId", this.userCampId);
		args.putString("CompanyId", this.companyId);
		args.putString("Action", "loadEmployee");
		args.putString("AddressBookType", "E");

		if (groupMemberType == GroupMemberType.CompanyGroupMember) {

			args.putSerializable("AddressBookSource", source);

			UserProfile2 user = (UserProfile2) listView.getItemAtPosition(position);
			// Refreshes the local record for this person, then sets inContactList from whether the
			// local table already holds a campaign entry for them.
			syncPerson(user.companyId, user.accountId, false);

			if (new ContactTable(this, 6).hasCampaignEntry(user)) {
				// if already added set visible flag
				user.inContactList = "Y";
			} else {
				user.inContactList = "N";
			}

			args.putSerializable(UserProfile2.class.getName(), user);
			args.putString("CompanyCode", user.siteCode);
			args.putString("EmployeeID", user.employeeId);

			final Intent intent = new Intent(this, AddressBookDetailActivity.class);

			intent.putExtras(args);

			startActivity(intent);
		} else if (groupMemberType == GroupMemberType.PersonalGroupMember) {

			// Personal group rows only open details outside edit mode; in edit mode a tap does
			// nothing.
			if (!editMode) {

				UserInfo userInfo = (UserInfo) listView.getItemAtPosition(position);
				// Title "P" marks a phonebook entry: its detail is fetched and opened read-only,
				// but only when the reply has a nameCh.
				if (userInfo.title.equals("P")) {
					QueryPhonebookDetailApi phonebookRequest = new QueryPhonebookDetailApi(this, companyId,
							AppUtil.getDefaultLocale(), userInfo.userId, true);
					phonebookRequest.showErrors = true;
					phonebookRequest.listener = new PhonebookDetailListener() {

						@Override
						public void onPhonebookDetailReceived(Context context, AddressBookContact contact) {
							if (contact != null && contact.nameCh != null) {
								Bundle args = new Bundle();
								args.putString("UserCampId", userCampId);
								args.putString("CompanyId", companyId);
								args.putSerializable("AddressBookSource", AddressBookSource.PERSONAL);
								args.putString("AddressBookType", "E");

								args.putParcelable(AddressBookContact.class.getName(), contact);
								args.putBoolean("ReadOnly", true);
								Intent intent = new Intent(AddressGroupMemberActivity.this,
										AddressBookDetailActivity.class);
								intent.putExtras(args);
								startActivity(intent);
							}
						}
					};
					phonebookRequest.fetchPhonebookDetail();
				} else {
					// A row whose mobile field equals this company id, ignoring case, is looked up
					// as an employee by its userId; any other row is fetched as a partner
					// employee.
					if (companyId.equalsIgnoreCase(userInfo.mobile)) {
						EmployeeListRequest request = new EmployeeListRequest(this, companyId,
								userCampId, userInfo.userId, null, null, null, true);
						request.callback = new EmployeeListCallback() {

							@Override
							public void onEmployeesLoaded(Context context, ArrayList<UserProfile2> list,
									String error) {
								if (list != null && list.size() > 0) {
									UserProfile2 userProfile = list.get(0);
									openMemberDetail(AddressGroupMemberActivity.this, userProfile);
									// Only an employee with dataType "E" is refreshed, and
									// syncPerson skips it unless it is already stored locally.
									if ("E".equals(userProfile.dataType)) {
										syncPerson(userProfile.companyId, userProfile.accountId, true);
									}
								}
							}
						};
						request.loadEmployees();
					} else {
						// The arguments sit in the same positions as in loadPartnerMembers: fax as
						// the partner group, mobile as the partner company and city as the search
						// keyword, with empty paging values.
						PartnerEmployeeRequest request = new PartnerEmployeeRequest(
								AddressGroupMemberActivity.this, companyId, "", userCampId,
								userInfo.fax, userInfo.mobile, "", userInfo.city, "", "",
								AppUtil.getDefaultLocale(), true);
						request.listener = new PartnerEmployeeListener() {

							@Override
							public void onEmployeesLoaded(Context context, ArrayList<UserProfile2> profiles) {

								if (profiles != null && profiles.size() > 0) {
									UserProfile2 userProfile = profiles.get(0);
									openMemberDetail(AddressGroupMemberActivity.this, userProfile);
								}
							}
						};
						request.buildParams();
					}
				}
			}

		} else if (groupMemberType == GroupMemberType.PersonalAuthMember) {

			// Shared members open read-only, with the row's address, city and userId passed as
			// company code, campaign id and employee id.
			if (!editMode) {
				args.putSerializable("AddressBookSource", source);
				args.putBoolean("ReadOnly", true);

				UserInfo userInfo = (UserInfo) listView.getItemAtPosition(position);
				args.putString("CompanyCode", userInfo.address);
				args.putString("CampId", userInfo.city);
				args.putString("EmployeeID", userInfo.userId);

				final Intent intent = new Intent(this, AddressBookDetailActivity.class);
				intent.putExtras(args);

				startActivity(intent);
			}
		} else if (groupMemberType == GroupMemberType.PartnerMember) {

			// In personal-contact mode a tap adds a partner who is not yet visible as a contact
			// and otherwise does nothing.
			if (addPersonalContactMode) {

				UserProfile2 user = (UserProfile2) listView.getItemAtPosition(position);
				if (!user.isVisible()) {
					addToContacts(user);
				}
			} else {
				UserProfile2 user = (UserProfile2) listView.getItemAtPosition(position);
				args.putSerializable(UserProfile2.class.getName(), user);
				args.putSerializable("AddressBookSource", AddressBookSource.PARTNER);
				args.putString("CompanyCode", user.siteCode);
				args.putString("EmployeeID", user.employeeId);
				// Position is sent so that the request-code-2 result can find and mark this row.
				args.putInt("Position", position);

				final Intent intent = new Intent(this, AddressBookDetailActivity.class);

				intent.putExtras(args);

				startActivityForResult(intent, 2);
			}
		}
	}

	/**
	 * Static so the request callbacks can pass the activity in; it opens the profile as a saved
	 * record with delete disabled and the profile's own dataType as the book type.
	 */
	public static void openMemberDetail(AddressGroupMemberActivity activity, UserProfile2 userProfile) {

		AddressBookSource source = AddressBookSource.COMPANY;
		// The profile's companyId is compared with this screen's companyId, ignoring case. A
		// different company opens the detail as a partner record. Case-insensitive equality is
		// required because a null companyId throws here.
		if (!activity.companyId.equalsIgnoreCase(userProfile.companyId)) {
			source = AddressBookSource.PARTNER;
		}
		Intent intent = new Intent(activity, AddressBookDetailActivity.class);
		intent.putExtra("UserCampId", activity.userCampId);
		intent.putExtra("CompanyId", activity.companyId);
		intent.putExtra("AddressBookSource", source);
		intent.putExtra("AddressBookType", userProfile.dataType);
		intent.putExtra("AddressBookSavedStatus", AddressBookSavedStatus.Y);
		intent.putExtra("EnableDelete", false);
		intent.putExtra(UserProfile2.class.getName(), userProfile);
		activity.startActivity(intent);
	}

	/**
	 * Keeps the local account table in line with the server for one person; callers pass the
	 * profile's companyId as account. With needUpdate true the person is refreshed only if already
	 * stored, and with false they are inserted when missing or updated when present.
	 */
	public final void syncPerson(String account, String accountId, boolean needUpdate) {
		final ContactTable table = new ContactTable(this, 9);
		// Existence is checked once, before the request, and the callback uses that value to
		// choose between update and insert.
		final boolean exists = table.getAccount(account, accountId) != null;
		if (needUpdate && !exists) {
			return;
		}
		if (companyId == null) {
			companyId = AddressBookTabHostActivity.getCompanyId(this);
		}
		// The final flag is true only when the person is not yet stored locally.
		QueryPersonRequest req = new QueryPersonRequest(this, accountId, companyId, userCampId, !exists);
		req.listener = new PersonListener() {

			@Override
			public void onPerson(final Context context, ContactRecord person) {
				if (person != null) {
					ContactTable _table = new ContactTable(context, 9);
					if (exists) {
						_table.updateAccountInfo(person);
					} else {
						_table.insertAccount(person);
					}
				}
			}
		};
		req.queryPerson();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Home goes through onBackPressed, so in edit mode it also returns the member list.
			onBackPressed();
			return true;
		case R.id.action_add_contact:
			// The current rows are sent as OriMemberList and the edited list comes back through
			// request code 1.
			ArrayList addresses = adapter.items;
			Intent intent = new Intent(AddressGroupMemberActivity.this,
					AddressBookEditGroupMemberActivity.class);
			intent.putExtra("AddressBookSource", AddressBookSource.PERSONAL);
			intent.putExtra("GroupMemberType", groupMemberType);
			intent.putExtra("OriMemberList", addresses);
			intent.putExtra("GroupCode", groupCode);
			intent.putExtra("CompanyId", companyId);
			intent.putExtra("UserCampId", userCampId);

			startActivityForResult(intent, 1);
			return true;
		case R.id.action_search:
			// Hides the search bar when it is visible and slides it in otherwise; both steps are
			// posted to the bar's message queue.
			if (searchBar.getVisibility() == View.VISIBLE) {
				if (searchBar.getVisibility() == View.VISIBLE) {
					searchBar.post(new HideViewRunnable(this));
				}
			} else {
				searchBar.post(new GroupMemberSlideRunnable(this));
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Static, so it reads the activity's static groupMemberType in getView rather than an instance
	 * field. Rows cast items to UserProfile2 when showEditable, showExtension or showAddButton is
	 * set, so those flags need profile items.
	 */
	public static class GroupMemberAdapter extends BaseAdapter {

		public Context context;

		/**
		 * Starts as an empty list so getCount works before any load.
		 */
		public ArrayList<? extends ContactItem> items = new ArrayList<>();
		public boolean showExtension = false; // display employee ext
		public boolean showEditable = false;

		public boolean showAddButton = false;

		public GroupMemberAdapter(Context context) {
			this.context = context;
			this.showExtension = false;
			this.showEditable = false;
		}

		public GroupMemberAdapter(Context context, boolean showExtension, boolean showEditable,
				boolean showAddButton) {
			this.context = context;
			this.showExtension = showExtension;
			this.showEditable = showEditable;
			this.showAddButton = showAddButton;
		}

		/**
		 * A null list clears the currently held list in place, which also empties any list a
		 * caller passed in earlier; a non-null list is held by reference, not copied.
		 */
		public void setItems(ArrayList<? extends ContactItem> list) {
			if (list == null) {
				items.clear();
			} else {
				items = list;
			}
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int arg0) {
			return items.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			// The row id is simply the position.
			return arg0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup arg2) {

			View vi = convertView;
			// Reuses a recycled row when one is given, so every view below is reset for each row.
			if (vi == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				vi = inflater.inflate(R.layout.fragment_addressbook_list, arg2, false);
			}
			TextView textNameCht = (TextView) vi.findViewById(R.id.txtNameCht);

			TextView textDepartment = (TextView) vi.findViewById(R.id.txtDepartment);

			ImageView imageContact = (ImageView) vi.findViewById(R.id.imageContact);

			final ContactItem item = items.get(position);

			// The name line is the surname, two spaces, then the display name.
			textNameCht.setText(item.getSurname() + "  " + item.getDisplayName());

			TextView editableTxt = (TextView) vi.findViewById(R.id.txtEditable);

			if (showEditable) {

				editableTxt.setText("");
				// The label is cleared and set gray first, then filled with the first description
				// attachment's trimmed text, if any.
				editableTxt.setTextColor(0xFF808080);
				editableTxt.setVisibility(View.VISIBLE);

				UserProfile2 profile = (UserProfile2) item;
				UserProfile2.Attachment[] attachments = profile.getAttachments();
				if (attachments != null) {
					for (UserProfile2.Attachment attachment : attachments) {
						if (attachment.isDescription()) {
							editableTxt.setText(attachment.content.trim());
							break;
						}
					}
				}
			} else {
				editableTxt.setVisibility(View.GONE);
			}

			// Partner rows always show the department; other rows show "ext." plus the extension
			// when there is one, e.g. extension 1234 shows "ext.1234", and otherwise the
			// department.
			if (showExtension) {
				UserProfile2 user = (UserProfile2) item;
				if (groupMemberType == GroupMemberType.PartnerMember) {
					textDepartment.setText(item.getDepartment());
				} else {
					if (user.extensionNo != null) {
						textDepartment.setText(new StringBuilder().append("ext.")
								.append(user.extensionNo).toString());
					} else {
						textDepartment.setText(item.getDepartment());
					}
				}
			} else {
				textDepartment.setText(item.getDepartment());
			}

			// The default picture is set on every row because recycled rows could still show an
			// earlier image.
			imageContact.setImageResource(R.drawable.img_userdefaultimage_list);

			if (showAddButton) {
				final UserProfile2 user = (UserProfile2) item;
				ImageView addBtn = (ImageView) vi.findViewById(R.id.btn_action);

				// Users who are not yet visible contacts get an add button, and its click adds
				// them only when the adapter's context is this activity.
				if (!user.isVisible()) {
					addBtn.setVisibility(View.VISIBLE);
					addBtn.setImageResource(R.drawable.img_addhead);
					addBtn.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							if (context instanceof AddressGroupMemberActivity) {
								((AddressGroupMemberActivity) context).addToContacts(user);
							}
						}
					});
				} else {
					addBtn.setVisibility(View.GONE);
				}
			}

			return vi;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}
	}

	/**
	 * Rows for shared members, which must be UserInfo items; the base adapter draws the row and
	 * this class then shows the editable label for members whose status is "Y".
	 */
	public class ShareMemberAdapter extends GroupMemberAdapter {

		public ShareMemberAdapter(final Context context, final boolean editMode) {
			super(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup arg2) {

			// The base constructor leaves showEditable false, so the base row hides the label and
			// this override decides its visibility.
			convertView = super.getView(position, convertView, arg2);

			final UserInfo sharedMember = (UserInfo) items.get(position);

			final View editLabel = convertView.findViewById(R.id.txtEditable);

			if ("Y".equals(sharedMember.status)) {
				editLabel.setVisibility(View.VISIBLE);
			} else {
				editLabel.setVisibility(View.GONE);
			}

			return convertView;
		}

	}
}
