/*
 * A list fragment showing the user's personal contacts, loaded from the local ContactTable cache
 * in onStart and from the server via loadContacts, which also writes the fetched list back to that
 * cache. allContacts holds the full list, while ContactAdapter keeps its own copy of the rows on
 * screen; search filters from allContacts into the adapter, and clearing the search restores the
 * full list. Tapping a row sends a different detail request depending on the contact's dataType,
 * and long-press multi-select through MultiChoiceCallback leads to a delete confirmation.
 * onActivityResult reloads the list after scans and searches, and onActivityCreated must run
 * before loading because it sets companyId, userCampId and the adapter.
 */
package com.syriza.cmp.addressbook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import com.syriza.cmp.freecall.R;
import com.syriza.cmp.friend.FriendQRCodeTabHostActivity;
import com.syriza.cmp.library.SwipeTouchListener;

import app.contact.api.DeletePhonebookRequest;
import app.contact.api.EmployeeListRequest;
import app.contact.api.MyFriendListRequest;
import app.contact.api.PartnerEmployeeRequest;
import app.contact.api.QueryPhonebookDetailApi;
import app.contact.api.RemoveContactRequest;
import app.cymerix.FriendAuthorityLauncher;
import app.addressbook.ui.ContactDeleteCallback;
import app.addressbook.ui.ContactDeleteResultCallback;
import app.addressbook.ui.ContactSaveCallback;
import app.addressbook.ui.ListScrollTracker;
import app.addressbook.ui.TabBarScrollListener;
import app.addressbook.ui.TabBarShowListener;
import app.contacts.ContactTable;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import app.model.AddressBookContact;
import app.model.UserImageCache;
import app.model.UserProfile2;
import freecall.api.QueryPersonRequest;
import app.ui.AnalyticsLogger;
import app.ui.AppUtil;

import java.util.ArrayList;
import java.util.Locale;

/**
 * 通訊錄－＞個人－＞[最愛通訊錄]-->群組
 */
public class AddressBookPersonalFragment extends ListFragment {
	public static final int NO_VALUE = 0;

	public LinearLayout contactLayout;
	public ListView listView;
    public View deleteButton;
	public EditText searchText;
	/**
	 * Full, unfiltered list. filterContacts searches it, clearing the search shows it again, and
	 * loadContacts and loadCachedContacts replace its contents in place rather than swapping the
	 * reference.
	 */
	public ArrayList<AddressBookContact> allContacts = new ArrayList<AddressBookContact>();
	public TextView emptyView;
	public ContactAdapter adapter;
	public Activity activity;
	public MultiChoiceCallback choiceCallback;
	public ProgressBar reloadProgress;
	public boolean loadedOnce = false;
	public String companyId;
	public String userCampId;
	public ProgressDialog progressDialog = null;
	public int scrollOffset;

	/** Adds deleted entries to the running count of a delete run (scrollOffset) and returns the new total. */
	public static int addScrollOffset(AddressBookPersonalFragment fragment, int delta) {
		// The compound assignment both stores and returns the new total, e.g. an offset of 3 plus
		// a delta of 2 stores and returns 5.
		return fragment.scrollOffset += delta;
	}

	/**
	 * Submits a RemoveContactRequest for the selected items with a progress indicator; its result
	 * goes to a ContactDeleteResultCallback that receives this fragment, the items and the action
	 * mode.
	 */
	public static void runBatchAction(AddressBookPersonalFragment fragment, Context appContext,
                                ActionMode actionActionMode, ArrayList selectedItems) {
		RemoveContactRequest request = new RemoveContactRequest(appContext,
				fragment.companyId, fragment.userCampId, selectedItems);
		request.task.showProgress = true;
		request.listener = new ContactDeleteResultCallback(fragment,
				selectedItems,actionActionMode);
		request.submitRemoveContacts(false);
	}

	/**
	 * Same pattern as runBatchAction, but sends a DeletePhonebookRequest built from phonebook ids;
	 * ContactDeleteCallback receives both id and item lists plus the action mode.
	 */
	public static void runBatchOperation(AddressBookPersonalFragment fragment, Context appContext,
			ActionMode actionActionMode,
			ArrayList phonebookIds,
			ArrayList selectedItems) {

		DeletePhonebookRequest request = new DeletePhonebookRequest(appContext,
		fragment.companyId, fragment.userCampId, phonebookIds,false);
		request.task.showProgress = true;
		request.listener = new ContactDeleteCallback(fragment, phonebookIds,
				selectedItems, actionActionMode);
		request.submitDeletePhonebook();
	}

	/**
	 * Time of the last accepted row tap in milliseconds; 0 means no tap has been accepted yet.
	 */
	public long lastClickTime=0;
	/**
	 * Request codes for started activities: 2 always reloads, 4 reloads only on RESULT_OK, and 5
	 * reloads only when the result carries update=true. onActivityResult has no branch for 12, so
	 * returning from a detail screen does not reload.
	 */
	private static final int REQUEST_PERSON_SEARCH_BY_PHONE_NUMBER = 2;
	public static final int REQUEST_FRIEND_SCAN_VCARD = 4;
	public static final int REQUEST_FRIEND_SCAN_PERSON = 5;
	public static final int REQUEST_ADDRESSBOOK_PICK_FRIEND = 12;
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		//skip quick double click to enter contact detail.
		long thisTime = System.currentTimeMillis();
		// Ignored taps do not update lastClickTime, so the 500 ms window counts from the last
		// accepted tap. Taps at 1000 and 1400 leave the second ignored; a tap at 1600 is accepted.
		if(lastClickTime>0&&thisTime-lastClickTime<500){
			return;
		}else{
			lastClickTime=thisTime;
		}
		// Every branch below sends a network request, so without a connection the tap ends here
		// with a toast.
		if(!AppUtil.isNetworkConnected(getActivity())){
			Toast.makeText(getActivity(),R.string.error_message_no_network,Toast.LENGTH_SHORT).show();
			return;
		}
		AddressBookContact person = (AddressBookContact) getListView().getItemAtPosition(position);
		// The row's dataType selects the path: "P" opens a phonebook detail, "F" runs the friend
		// authority check, and any other value is looked up as an employee.
		if (person.dataType.equals("P")) {
			QueryPhonebookDetailApi request = new QueryPhonebookDetailApi(this.activity, companyId, AppUtil.getDefaultLocale(), person.phonebookId,true);
			request.task.showProgress = true;
			request.listener = new QueryPhonebookDetailApi.PhonebookDetailListener() {
									@Override
									public void onPhonebookDetailReceived(Context context, AddressBookContact contact) {
										// The detail screen opens only when the response has a
										// contact with a phonebook id; otherwise the tap has no
										// visible effect beyond the progress indicator.
										if (contact != null && contact.phonebookId != null) {
											Bundle args = new Bundle();
											args.putString("CompanyId", companyId);
											args.putString("UserCampId", userCampId);
											args.putSerializable("AddressBookSource", AddressBookDetailActivity.AddressBookSource.PERSONAL);
											args.putString("AddressBookType", "E");
											args.putParcelable(AddressBookContact.class.getName(), contact);
											Intent intent = new Intent(activity, AddressBookDetailActivity.class);
											intent.putExtras(args);
											startActivity(intent);
										}
									}
								};
			request.fetchPhonebookDetail();
		}else if("F".equals(person.dataType)){
			// The outcome returns through onActivityResult under REQUEST_FRIEND_SCAN_PERSON, which
			// reloads when the result says update.
			new FriendAuthorityLauncher(this).checkAuthority(userCampId, person.campId, REQUEST_FRIEND_SCAN_PERSON);
		}
		else{
			String employeeCode="";
			String searchName="";
			// For "E" rows the phonebookId is sent as an employee code with an empty name; for
			// other types it is sent as the search name and the employee code stays empty.
			if (person.dataType.equalsIgnoreCase("E")) {
				searchName = "";
				employeeCode = person.phonebookId;
			}else{
				searchName = person.phonebookId;
			}
			// The company comparison ignores case; a matching company queries the own-company
			// employee list, and any other company goes through the partner group lookup.
			if (companyId.equalsIgnoreCase(person.companyId)) {
				// person is my company
				EmployeeListRequest employeeListRequest = new EmployeeListRequest(activity, companyId, userCampId,
						searchName, null, null, employeeCode, true);
				employeeListRequest.callback = new EmployeeListRequest.EmployeeListCallback() {
					@Override
					public void onEmployeesLoaded(Context context, ArrayList<UserProfile2> persons, String errorMessage) {
						// Only the first returned profile is opened, even when the query matches
						// several.
						if(persons!=null&&persons.size()>0){
							UserProfile2 profile = persons.get(0);
							openContactDetail(AddressBookPersonalFragment.this, profile);
							if ("E".equals(profile.dataType)) {
								String userCampId1 = profile.companyId;
								String phone = profile.accountId;
								// The request below is sent only when a stored account exists for
								// the profile's company id and account id; the flag passed to it
								// is therefore always false here.
								ContactTable table = new ContactTable(getActivity(), 9);
								Object account = table.getAccount(userCampId1, phone);
                                boolean isContact = (account != null);
								if (isContact) { //有名片才可更新
									QueryPersonRequest request = new QueryPersonRequest(getActivity(), phone, companyId, userCampId, !isContact);
									request.listener = new ContactSaveCallback(AddressBookPersonalFragment.this,isContact);
									request.queryPerson();
								}
							}
						}
						// The error message is shown independently of the result, so a toast can
						// appear even after a detail screen was opened.
						if (errorMessage != null) {
							Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
						}
					}
				};
				employeeListRequest.task.showProgress = true;
				employeeListRequest.loadEmployees();
			} else {
				PartnerEmployeeRequest request2 = new PartnerEmployeeRequest(activity, companyId, "", userCampId, person.partnerGroupId,person.companyId, employeeCode,
						searchName, "", "", AppUtil.getDefaultLocale(), true);
				request2.listener = new PartnerEmployeeRequest.PartnerEmployeeListener() {
					@Override
					public void onEmployeesLoaded(Context context, ArrayList<UserProfile2> persons) {
						// As in the own-company branch, only the first returned profile is opened;
						// an empty or null result does nothing.
						if (persons != null && persons.size() > 0) {
							UserProfile2 profile = persons.get(0);
							openContactDetail(AddressBookPersonalFragment.this, profile);
						}
					}
				};
				request2.task.showProgress = true;
				request2.buildParams();
			}
		}
	}

	/**
	 * Static so that request callbacks can open a detail for a given fragment. The source is
	 * PARTNER when the profile's company differs (ignoring case) from the user's, otherwise
	 * COMPANY.
	 */
	public static void openContactDetail(AddressBookPersonalFragment f,UserProfile2 profile) {
		FragmentActivity activity = f.getActivity();
		// This runs from asynchronous callbacks, so the fragment may already be detached and have
		// no activity; in that case nothing is opened.
		if (activity != null) {
            AddressBookDetailActivity.AddressBookSource source;
            if (!f.companyId.equalsIgnoreCase(profile.companyId)) {
                source = AddressBookDetailActivity.AddressBookSource.PARTNER;
            } else {
                source = AddressBookDetailActivity.AddressBookSource.COMPANY;
            }
			Intent intent1 = new Intent(activity, AddressBookDetailActivity.class);
			intent1.putExtra("UserCampId", f.userCampId);
			intent1.putExtra("CompanyId", f.companyId);
			intent1.putExtra("AddressBookSource", source);
			intent1.putExtra("AddressBookType", profile.dataType);
			intent1.putExtra("AddressBookSavedStatus", AddressBookDetailActivity.AddressBookSavedStatus.N);
			intent1.putExtra("EnableDelete", true);
			intent1.putExtra(UserProfile2.class.getName(), profile);
			f.startActivityForResult(intent1, REQUEST_ADDRESSBOOK_PICK_FRIEND);
		}
	}
	
    /**
     * Fetches the list from the server. The callback can arrive after the view is gone, so it does
     * nothing without a view and looks up any view fields not yet set.
     */
    public final void loadContacts() {
		MyFriendListRequest request = new MyFriendListRequest(activity, companyId, userCampId, null, false);
		request.task.showProgress = true;
		request.listener = new MyFriendListRequest.MyFriendListCallback() {
			@Override
			public void onListLoaded(Context context, ArrayList<AddressBookContact> contacts) {
				if (getView() != null) {
					if (listView == null) {
						listView = ((ListView) getView().findViewById(android.R.id.list));
					}
					if (emptyView == null) {
						emptyView = (TextView) getView().findViewById(android.R.id.empty);
					}
					if (reloadProgress == null) {
						reloadProgress = (ProgressBar) getView().findViewById(R.id.addressbook_contact_reload);
					}
					// The spinner is hidden before the null check, so a failed load still clears
					// it and lets reloadContacts run again.
					reloadProgress.setVisibility(View.GONE);
					if (contacts == null)
						return;
					allContacts.clear();
					allContacts.addAll(contacts);
					// Replacing the adapter rows drops any active filter: fresh results appear
					// unfiltered even if search text remains.
					adapter.setContacts(contacts);
					setListAdapter(adapter);

					// Writes the fetched list into the cache table that loadCachedContacts reads
					// on the next onStart.
					ContactTable contactTab = new ContactTable(context, 6);
					contactTab.insertPhonebookList(contacts);
					// Resets the empty-view text that showLoadingState changed to the loading
					// message.
					emptyView.setText(R.string.addressbook_personal_nodata);
					listView.setEmptyView(emptyView);
				}
			}
		};
		request.sendRequest();
	}

	/**
	 * Reads the cache synchronously. A null or empty cache clears both allContacts and the adapter
	 * rows, because setContacts treats null as empty.
	 */
	public final void loadCachedContacts() {
		ContactTable table = new ContactTable(getActivity(), 6);
		ArrayList<AddressBookContact> list = table.getPhonebookList();
		allContacts.clear();
		if (list != null && list.size() > 0) {
			allContacts.addAll(list);
		}
		adapter.setContacts(list);
	}

	public void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// 寫一個Null檢查 (在有View啟用keyboard的情況下)
		if (getActivity().getCurrentFocus() != null)
			imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * Shows the loading text in the empty view while a reload runs; loadContacts puts the no-data
	 * text back when the response arrives.
	 */
	public final void showLoadingState() {
		if (listView == null)
			listView = (ListView) getView().findViewById(android.R.id.list);
		if (emptyView == null)
			emptyView = (TextView) getView().findViewById(android.R.id.empty);
		emptyView.setText(R.string.loading_data);
		listView.setEmptyView(emptyView);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = getActivity();
		// companyId and userCampId come from the host activity and are needed by every request in
		// this class, so loading must not start before this method.
		companyId = AddressBookTabHostActivity.getCompanyId(activity);
		userCampId = AddressBookTabHostActivity.getCurrentUserId(activity);
		AnalyticsLogger.logOpenView(getActivity(), userCampId, "Personal");
		// The adapter is created once and kept across later calls; onStart, which follows this
		// method, depends on it in loadCachedContacts.
		if(adapter ==null) {
			adapter = new ContactAdapter(activity);
		}
		setListAdapter(adapter);
		if (getView() != null) {
			if (contactLayout == null)
				contactLayout = (LinearLayout) getView().findViewById(R.id.addressbookcontactLayout);
			if (listView == null)
				listView = (ListView) getView().findViewById(android.R.id.list);
			if (reloadProgress == null)
				reloadProgress = (ProgressBar) getView().findViewById(R.id.addressbook_contact_reload);

            // A swipe on the surrounding layout goes to TabBarShowListener and is marked consumed;
            // touches and scrolling on the list go to TabBarScrollListener and ListScrollTracker.
            SwipeTouchListener f = new SwipeTouchListener();
			f.consumed = true;
			f.listener = new TabBarShowListener(this);
			contactLayout.setOnTouchListener(f);

            SwipeTouchListener f2 = new SwipeTouchListener();
			f2.listener = new TabBarScrollListener(this);
			listView.setOnTouchListener(f2);
			listView.setOnScrollListener(new ListScrollTracker(this));
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_PERSON_SEARCH_BY_PHONE_NUMBER) {
			loadContacts();
		} else if(requestCode== REQUEST_FRIEND_SCAN_VCARD){
			if(resultCode== Activity.RESULT_OK){
				reloadContacts();
			}
		} else if(requestCode== REQUEST_FRIEND_SCAN_PERSON){
			// A missing result intent counts as no update.
			boolean update=false;
			if(data!=null){
				update=data.getBooleanExtra("update",false);
			}
			if(update){
				reloadContacts();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this flag onCreateOptionsMenu would not be called, so the add and group menu
		// items would not appear.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Both menu resources are inflated into the same menu, so its items appear side by side.
		inflater.inflate(R.menu.addressbook_contact_add, menu);
		inflater.inflate(R.menu.addressbook_personal_group, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_addressbook_contact_search, container, false);
		contactLayout = (LinearLayout) v.findViewById(R.id.addressbookcontactLayout);
		reloadProgress = (ProgressBar) v.findViewById(R.id.addressbook_contact_reload);
		searchText = (EditText) v.findViewById(R.id.addressbook_contact_search_text);
		Button searchButton = (Button) v.findViewById(R.id.addressbook_contact_search_btn);
		listView = (ListView) v.findViewById(android.R.id.list);
		// Multiple-modal mode starts an action mode on long-press, handled by choiceCallback,
		// which the adapter also reads to show checkboxes.
		listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
		choiceCallback = new MultiChoiceCallback();
		listView.setMultiChoiceModeListener(choiceCallback);
		emptyView = (TextView) v.findViewById(android.R.id.empty);
		emptyView.setText(R.string.addressbook_personal_nodata);
		listView.setEmptyView(emptyView);
		searchText.setHint(R.string.addressbook_personal_search_hint2);
		deleteButton = v.findViewById(R.id.delete_button);
		deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text triggers afterTextChanged, which restores the full list and
                // hides this button.
                searchText.setText("");
            }});
		searchText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
				// Typing does not filter as you type; only clearing the field restores the full
				// list, while filtering waits for the search key or button.
				if (editable.length() == 0) {
					adapter.setContacts(allContacts);
					deleteButton.setVisibility(View.INVISIBLE);
				} else {
					deleteButton.setVisibility(View.VISIBLE);
				}
            }
        });
		searchText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // The IME search action filters the list, and whitespace-only text restores it.
                // With no contacts loaded nothing changes, and the keyboard closes for any editor
                // action.
                if(actionId == EditorInfo.IME_ACTION_SEARCH) {
					String search = ((EditText)v).getText().toString();
					if (adapter != null && allContacts != null && allContacts.size() > 0) {
						if (search.trim().length() != 0) {
							adapter.filterContacts(search);
						} else {
							adapter.setContacts(allContacts);
						}
					}
                    handled = true;
                }
				hideKeyboard();
                return handled;
            }
        });
		searchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
				// Same rules as the IME search action, plus an analytics event that logs the raw
				// search text, including an empty one.
				final String search = searchText.getText().toString();
				if (adapter != null && allContacts != null
						&& allContacts.size() > 0) {
					if (search.trim().length() != 0) {
						adapter.filterContacts(search);
					} else {

						adapter.setContacts(allContacts);
					}
				}
				hideKeyboard();
				AnalyticsLogger.logEvent(getActivity(), userCampId, "AddressBook", "PersonalSearch", search);
            }
        });
		return v;
	}

	@Override
	public void onDestroy() {
		// Ends any open selection mode so its action bar does not outlive the fragment.
		if (choiceCallback != null && choiceCallback.actionMode != null) {
			choiceCallback.actionMode.finish();
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_add_contact:
			new AlertDialog.Builder(activity).setTitle(R.string.addressbook_offline_action3)
					.setItems(R.array.addressbook_personal_add_from,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int which) {
									// Item 0 opens the pick screen with no result expected; item 1
									// opens the QR scanner for a result handled under
									// REQUEST_FRIEND_SCAN_VCARD.
									switch (which) {
									case 0:
										Intent it = new Intent(getActivity(), AddressBookPickTabHostActivity.class);
										startActivity(it);
                                        break;
                                    case 1:
										Intent intent3=new Intent(getActivity(), FriendQRCodeTabHostActivity.class);
										intent3.putExtra("CurrentUser",userCampId);
										startActivityForResult(intent3, REQUEST_FRIEND_SCAN_VCARD);
										break;
									}
									dialog.dismiss();
								}
							}).setNegativeButton(R.string.cancel, null).show();
			return true;
		case R.id.action_contact_groups:
			// The user's personal groups: the list, its search and new groups.
			Intent groups = new Intent(getActivity(), AddressBookContactGroupActivity.class);
			groups.putExtra("CompanyId", companyId);
			groups.putExtra("UserCampId", userCampId);
			startActivity(groups);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
        // Only the cached list is loaded here; a server fetch starts through reloadContacts or
        // onActivityResult.
        loadCachedContacts();
    }

	public final void reloadContacts() {
		// The spinner's visibility doubles as an in-flight flag: GONE means no load is pending, so
		// repeated calls while one runs are ignored until the loadContacts callback hides it
		// again.
		if (reloadProgress.getVisibility() == View.GONE) {
			reloadProgress.setVisibility(View.VISIBLE);
			showLoadingState();
			loadContacts();
		}
	}

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Leaving this tab ends any selection in progress.
        if (!isVisibleToUser) {
            if (choiceCallback != null && choiceCallback.actionMode != null) {
                choiceCallback.actionMode.finish();
            }
        }
    }
	
	public class ContactAdapter extends BaseAdapter {
		public Context context;
		/**
		 * Rows currently displayed, kept as the adapter's own copy so that clearing or refilling
		 * allContacts does not change the screen until setContacts is called.
		 */
		public ArrayList<AddressBookContact> filteredContacts;

		public ContactAdapter(Context c) {
			super();
			filteredContacts = new ArrayList<AddressBookContact>();
			context = c;
		}
		/**
		 * Case-insensitive substring match, using Locale.US, on nameCh, nameEng or comName. Null
		 * fields never match. For example, "ann" matches "Joanne".
		 */
		public void filterContacts(String search) {

			// Lowercases the search text on every comparison; matches keep the order of
			// allContacts.
			ArrayList<AddressBookContact> filtered = new ArrayList<AddressBookContact>();
			for (AddressBookContact p : allContacts) {
				boolean match = (p.nameCh != null
						&& p.nameCh.toLowerCase(Locale.US).contains(search.toLowerCase(Locale.US))) ||
						(p.nameEng != null &&
								p.nameEng.toLowerCase(Locale.US).contains(search.toLowerCase(Locale.US))) ||
						(p.comName != null
								&& p.comName.toLowerCase(Locale.US).contains(search.toLowerCase(Locale.US)));
				if (match) filtered.add(p);
			}
			// With no matches, the empty view says "no data"; that text stays until
			// showLoadingState or loadContacts changes it.
			if(filtered.size()==0){
				if(emptyView != null) {
					emptyView.setText(R.string.no_data);
				}
			}
			setContacts(filtered);
		}
		
		/**
		 * Copies the given rows, so the caller's list can change afterwards without affecting the
		 * display. Null or empty clears all rows.
		 */
		public void setContacts(ArrayList<AddressBookContact> contacts) {
			filteredContacts.clear();
			if (contacts != null && contacts.size() > 0) {
				filteredContacts.addAll(contacts);
			}
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return filteredContacts.size();
		}

		@Override
		public Object getItem(int arg0) {
			return filteredContacts.get(arg0);
		}

		@Override
		public long getItemId(int position) {
			// The position is used as the id, and with hasStableIds returning true,
			// getCheckedItemIds yields positions in filteredContacts; checking rows 0 and 2 gives
			// {0, 2}.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled row views keep old state, so every field below is set again for each
			// position.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate( R.layout.fragment_addressbook_list, parent,false);
			}
			
			TextView name = (TextView) convertView.findViewById(R.id.txtNameCht);
			TextView dept = (TextView) convertView.findViewById(R.id.txtDepartment);
			ImageView contactImage = (ImageView) convertView.findViewById(R.id.imageContact);
			CheckBox checkBox=(CheckBox)convertView.findViewById(R.id.checkBox1);
			AddressBookContact c = filteredContacts.get(position);
			String cname = c.nameCh +"  " + c.nameEng;
			name.setText(cname);
			dept.setText(c.comName);

			View friend = convertView.findViewById(R.id.tv_friend);
			// Friend rows show the friend marker and a circular cached avatar, or the default
			// image when the cache has none; all other rows always show the default image.
			if("F".equals(c.dataType)){
				friend.setVisibility(View.VISIBLE);
				Bitmap imageBitmap = UserImageCache.getBitmap(c.campId);
				if(imageBitmap==null) {
					contactImage.setImageResource(R.drawable.img_userdefaultimage_list);
				}else{
					Resources resources = context.getResources();
					RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(resources, imageBitmap);
					roundedBitmapDrawable.setCircular(true);
					contactImage.setImageDrawable(roundedBitmapDrawable);
				}
			}else {
				friend.setVisibility(View.GONE);
				contactImage.setImageResource(R.drawable.img_userdefaultimage_list);
			}
			// The checkbox follows selection mode only when rows are redrawn, since the adapter
			// reads the flag on each getView call.
			if (choiceCallback.inSelectionMode) {
				checkBox.setVisibility(View.VISIBLE);
			} else {
				checkBox.setVisibility(View.GONE);
			}
			return convertView;
		}
		@Override
		public boolean hasStableIds() {
			return true;
		}
		
		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}
	}

	/**
	 * Tracks the modal selection: inSelectionMode is read by the adapter's rows, and actionMode is
	 * kept so onDestroy and setUserVisibleHint can end the mode from outside.
	 */
	public class MultiChoiceCallback implements AbsListView.MultiChoiceModeListener {
		public final AddressBookPersonalFragment owner = AddressBookPersonalFragment.this;

		public boolean inSelectionMode = false;
		public ActionMode actionMode;

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuInflater inflater = getActivity().getMenuInflater();
			inflater.inflate(R.menu.select_delete, menu);
			inSelectionMode = true;
			updateSubtitle(mode);
			actionMode = mode;
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return true;
		}

		public final void updateSubtitle(ActionMode mode){
			// Callbacks can arrive after the view is destroyed, when getListView would fail.
			if(getView()==null){
				return;
			}
			int count = getListView().getCheckedItemCount();
			if(count!=0) {
				// The count is put directly in front of the resource text, e.g. 3 checked rows
				// gives "3" followed by that text.
				mode.setSubtitle((count) + getActivity().getString(R.string.action_bar_item_selected));
			}else{
				mode.setSubtitle(null);
			}
		}

		@Override
		public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
			updateSubtitle(mode);
		}
		
		@Override
		public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
			if(getView()==null){
				return false;
			}
			final ListView listView = getListView();
			switch(item.getItemId()){
			case R.id.action_delete:
				// These ids are row positions (see getItemId), handed to
				// DeleteSelectedClickListener only after the user confirms.
				final long[] ids = listView.getCheckedItemIds();

				if(ids!=null&&ids.length>0) {
					new AlertDialog.Builder(getActivity())
							.setIconAttribute(android.R.attr.alertDialogIcon)
							.setTitle(R.string.delete_confirm)
							.setPositiveButton(android.R.string.ok, new DeleteSelectedClickListener(this, mode, ids))
							.setNegativeButton(android.R.string.cancel, null).show();
				}else{
					// With nothing checked, a toast shows the delete-count text followed by "0",
					// and selection mode ends.
					String j = getActivity().getResources().getString(R.string.delete_count) +"0";
					Toast.makeText(getActivity(), j,Toast.LENGTH_LONG).show();
					mode.finish();
				}
				break;
			case R.id.action_selectall:
				// Checks every row currently in the list, which after a search means only the
				// filtered rows.
				for(int i = 0; i < listView.getCount(); i++) {
					listView.setItemChecked(i, true);
				}
				break;
			case R.id.action_clearselect:
				listView.clearChoices();
				listView.requestLayout();
				mode.finish();
			}
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Runs however the mode ends, clearing the flag the adapter reads and the stored mode.
			inSelectionMode = false;
			actionMode = null;
		}
	}

}
