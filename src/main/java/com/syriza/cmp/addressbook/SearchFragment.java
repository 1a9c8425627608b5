/*
 * Searches the partner directory and lists the results, which are people (dataType "E") and
 * companies (dataType "C"). Results are fetched ten at a time through loadSearchResults and held
 * in resultAdapter. ListScrollListener reads the fragment's state to page further down or to
 * reload from the top. Company rows carry a heart icon that sends add-favorite or remove-favorite
 * requests, and their callbacks rewrite the row. In personal-contact mode, favorites and the
 * options menu are disabled, and tapping a person adds them as a contact. The order of setup
 * matters: onCreate reads the ids, onCreateView wires the search box, and onActivityCreated builds
 * the adapter, footer and scroll listener before the first load starts.
 */
package com.syriza.cmp.addressbook;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import com.syriza.cmp.freecall.R;

import app.contact.api.AddContactApi;
import app.contact.api.AddPartnerFavoriteApi;
import app.contact.api.MyFriendListRequest;
import app.contact.api.PartnerDirectoryRequest;
import app.contact.api.RemovePartnerFavoriteApi;
import app.contacts.ContactTable;
import app.contacts.PersonalInfoDao;
import app.model.Group;
import app.model.UserProfile2;
import freecall.api.QueryPersonRequest;
import app.report.ApiRequest;
import app.addressbook.ui.AddPersonalContactCallback;
import app.addressbook.ui.EditTextUtil;
import app.addressbook.ui.PersonalInfoCallback;
import app.ui.AnalyticsLogger;
import app.ui.AppUtil;

import java.util.ArrayList;

public class SearchFragment extends ListFragment {

	public static final int INITIAL_INDEX = 0;
	/**
	 * This is the number of rows requested per page. A reply with fewer rows than this means the
	 * directory has no more pages.
	 */
	static final int DEFAULT_PAGE_SIZE = 10;

	public EditText searchEdit;
	public View searchContainer;
	public View deleteButton;
	public TextView emptyView;
	public ListView listView;
	public ProgressBar reloadProgress;

	public ContactResultAdapter resultAdapter;

	public String companyId;
	public String userCampId;
	public String companyCode;

	/**
	 * This holds the latest directory request. It is cancelled by a new search, by clearing the
	 * text while loading, or in onDestroy, but only while dataLoaded is false.
	 */
	public PartnerDirectoryRequest searchRequest = null;

	public boolean personalContactMode = false;

	/**
	 * This is the time of the last handled list click, in milliseconds, used to ignore double
	 * taps.
	 */
	public long lastClickTime = 0L;

	// pull to refresh
	public boolean refreshArmed = false;

	/**
	 * This is a "loading more" row. It is added for every first-page load and removed once a short
	 * page shows that all rows are loaded.
	 */
	public View footerView;
	public boolean allLoaded = false;
	/**
	 * This is false from the start of a request until its reply arrives. Paging, refresh and
	 * cancellation all check it.
	 */
	public boolean dataLoaded;

	/**
	 * This is the top offset of the first visible row, as written by ListScrollListener.onScroll.
	 */
	public int scrollTop = 0;

	/**
	 * Holds rows for both people (dataType "E") and companies (dataType "C"). Row views are recycled,
	 * so each branch sets every view state it relies on.
	 */
	public class ContactResultAdapter extends BaseAdapter {

		/**
		 * A first-page reply replaces this list object with the one it receives, and later pages
		 * are appended to it. The favorite callbacks write into it by position.
		 */
		public ArrayList<UserProfile2> contacts = new ArrayList<UserProfile2>();
		public Context context;

		public ContactResultAdapter(Context context) {
			super();
			this.context = context;
		}

		@Override
		public int getCount() {
			return contacts.size();
		}

		@Override
		public Object getItem(int position) {
			return contacts.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				// A row view is only inflated when no recycled view is given. Otherwise the old
				// view is rebound below.
				v = LayoutInflater.from(context).inflate(
						R.layout.fragment_addressbook_list2, parent, false);
			}

			final UserProfile2 item = contacts.get(position);
			TextView txtNameCht = (TextView) v.findViewById(R.id.txtNameCht2);
			TextView txtDepartment = (TextView) v
					.findViewById(R.id.txtDepartment2);
			TextView txtCompany = (TextView) v.findViewById(R.id.txtCompany2);
			ImageView imageContact = (ImageView) v
					.findViewById(R.id.imageContact2);

			ImageView imageFavorite = (ImageView) v
					.findViewById(R.id.imageFavorite);

			// dataType is dereferenced directly, so every row needs a non-null dataType.
			if (item.dataType.equals("E")) {
				// Contact view
				imageContact.setImageResource(R.drawable.img_userdefaultimage_list);
				txtNameCht.setText(item.chineseName);
				txtDepartment.setText(item.officeLocation);
				txtCompany.setText(item.companyName);
				txtCompany.setVisibility(View.VISIBLE);
				// The favorite icon is hidden first so that a recycled row that showed it earlier
				// does not keep it. It is shown again only when the conditions below hold.
				imageFavorite.setVisibility(View.GONE);
				if (personalContactMode) {

					// In personal-contact mode, a person whose isVisible() is false gets an add
					// icon, and tapping that icon calls addContact.
					if (!item.isVisible()) {
						imageFavorite.setVisibility(View.VISIBLE);
						imageFavorite.setImageResource(R.drawable.img_addhead);
						imageFavorite.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								addContact(item);
							}
						});
					}
				}
			} else if (item.dataType.equals("C")) {
				// Company view
				imageContact.setImageResource(R.drawable.img_group_new);
				txtNameCht.setText(item.officeLocation);
				txtDepartment.setText(item.companyName);
				txtCompany.setVisibility(View.GONE);
				imageFavorite.setVisibility(View.VISIBLE);
				// The tag stores the row index on the heart view.
				imageFavorite.setTag(position);
				
				// A null avatarUrl is treated like an empty one and drawn as not a favorite. Only
				// the exact string "1" gives a red heart.
				String avatarUrl = item.avatarUrl != null ? item.avatarUrl : "";
				if (avatarUrl.equals("1")) {
					// my favorite
					// set favorite icon
					imageFavorite.setImageResource(R.drawable.img_heart_red);
				} else {
					// not my favorite
					// set no favorite icon
					imageFavorite.setImageResource(R.drawable.img_heart_gray);
				}

				if(personalContactMode){
					// The listener is cleared because a recycled view may still carry a click
					// listener from an earlier bind.
					imageFavorite.setOnClickListener(null);
				} else {
					imageFavorite.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The favorite state is read again at tap time, so a toggle that
							// succeeded after the row was drawn is respected.
							String favorite = item.avatarUrl != null ? item.avatarUrl : "";
							if (favorite.equals("1")) {
								// remove from favorites
								RemovePartnerFavoriteApi delFavJdoc = new RemovePartnerFavoriteApi(
										getActivity(), item.position,
										companyId, userCampId,
										item.companyId, AppUtil.getDefaultLocale(),
										true);
								// On success, FavoriteRemoveCallback sets avatarUrl to "" at this
								// position and redraws the list.
								delFavJdoc.listener = new FavoriteRemoveCallback(SearchFragment.this, item, position);
								// The request parameters are name/value pairs read back from the
								// fields of the request object that was just built.
								ArrayList params = new ArrayList();
								params.add(new Pair("CompanyGroupId", delFavJdoc.loginId));
								params.add(new Pair("CompanyId", delFavJdoc.loginKey));
								params.add(new Pair("UserCampId", delFavJdoc.companyId));
								params.add(new Pair("PartnerCompanyId", delFavJdoc.campId));
								params.add(new Pair("Language", delFavJdoc.partnerId));
								delFavJdoc.sendJsonRequest(params, delFavJdoc.context.getResources().getString(R.string.process_message_handle), null);
							} else {
								// add to favorites
								FragmentActivity activity = getActivity();
								String userId = AddressBookTabHostActivity
										.getCurrentUserId(activity);
								PersonalInfoDao personalInfoDao = new PersonalInfoDao(
										activity);
								Group group = personalInfoDao
										.findByUserId(userId);
								String[] userGroup = null;
								// When a personal-info group is stored for the current user, its
								// name becomes companyCode. Otherwise companyCode keeps whatever
								// value it held before.
								if (group != null) {
									userGroup = new String[] { group.userId, group.name };
								}
								if (userGroup != null) {
									companyCode = userGroup[1];
								}

								AddPartnerFavoriteApi addFavJdoc = new AddPartnerFavoriteApi(getActivity(), item.position, companyId, companyCode, userCampId, item.companyId, AppUtil.getDefaultLocale(), true);
								// On success, FavoriteAddCallback sets avatarUrl to "1" at this
								// position and redraws the list.
								addFavJdoc.listener = new FavoriteAddCallback(SearchFragment.this, item, position);
								ArrayList params = new ArrayList();
								params.add(new Pair("CompanyGroupId", addFavJdoc.loginId));
								params.add(new Pair("CompanyId", addFavJdoc.loginKey));
								params.add(new Pair("CompanyName", addFavJdoc.companyId));
								params.add(new Pair("UserCampId", addFavJdoc.campId));
								params.add(new Pair("PartnerCompanyId", addFavJdoc.partnerId));
								params.add(new Pair("Language", addFavJdoc.favoriteId));
								addFavJdoc.sendJsonRequest(params, addFavJdoc.context.getResources().getString(R.string.process_message_handle), null);
							}
						}
					});
				}
			}
			return v;
		}
	}

	/**
	 * Checks the network first and shows a short toast if there is none. It then checks the
	 * trimmed keyword: an empty keyword sets an error on the box. A single character with a code
	 * below 256 also sets an error; for example "&" (38) is rejected, while any single character
	 * at 256 or above is accepted. A valid keyword cancels a still-pending request, clears the
	 * list, loads page 1, hides the keyboard and logs the search.
	 */
	public static void searchContacts(SearchFragment f, EditText searchEdit) {
		if (!AppUtil.isNetworkConnected(f.getActivity())) {
			Toast.makeText(f.getActivity(),
					R.string.error_message_no_network, Toast.LENGTH_SHORT)
					.show();
			return;
		}

		String keyword = EditTextUtil.getTrimmedText(searchEdit);

		if (keyword.length() == 0) {
			searchEdit.setError(f.getString(R.string.search_error));
		} else if ((keyword.length() == 1) && (keyword.charAt(0) < 256)) {
			// something like &
			searchEdit.setError(f.getString(R.string.search_error_one_char));
		} else {
			searchEdit.setError(null);

			// if data not loaded yet, cancel the request
			ApiRequest searchRequest = f.searchRequest;
			// A request is cancelled only while it is still pending. A finished request has
			// nothing left to stop.
			if (searchRequest != null && !f.dataLoaded) {
				searchRequest.cancelRequest();
			}

			f.resetList();
			f.loadSearchResults(1, DEFAULT_PAGE_SIZE, keyword);

			// hide the keyboard
			InputMethodManager imm = (InputMethodManager) f.getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			View view = f.getActivity().getCurrentFocus();
			if (view != null) {
				imm.hideSoftInputFromWindow(view.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}

			// send message to analytics for recording
			AnalyticsLogger.logEvent(f.getActivity(), f.userCampId,
					"AddressBook",
					"PartnerSearch", keyword);
		}
	}

	/**
	 * Reacts only after the text has changed. If the text becomes empty after a load has finished,
	 * it reloads the unfiltered first page. If a load is still pending, it cancels that load
	 * whatever the text is. It also shows the delete button only while there is text.
	 */
	public class SearchTextWatcher implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (dataLoaded) {
				if (s.length() == 0) {
					ApiRequest searchRequest = SearchFragment.this.searchRequest;
					if (searchRequest != null && !dataLoaded) {
						searchRequest.cancelRequest();
					}

					resetList();

					// load initial list
					loadSearchResults(1, DEFAULT_PAGE_SIZE, "");
				}
			} else if (searchRequest != null) {
				// still loading, cancel the request
				searchRequest.cancelRequest();
			}
			// The delete button is kept INVISIBLE rather than GONE, so it still holds its space
			// and the box layout does not shift.
			if (s.length() == 0) {
				deleteButton.setVisibility(View.INVISIBLE);
			} else {
				deleteButton.setVisibility(View.VISIBLE);
			}
		}

	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Taps less than 500 ms after the last handled tap are ignored. Because lastClickTime is
		// only updated on handled taps, taps at 1000, 1300 and 1600 handle the first, ignore the
		// second, and handle the third (600 ms later).
		long now = System.currentTimeMillis();
		if (lastClickTime > 0L && (now - lastClickTime < 500L)) {
			return;
		}
		lastClickTime = now;
		UserProfile2 item = (UserProfile2) l.getItemAtPosition(position);
		Bundle bundle = new Bundle();
		// A company row opens its member list, passing on the personal-contact flag. A person row
		// either adds the contact, in personal-contact mode, or opens the detail screen.
		if (item.dataType.equals("C")) {
			bundle.putSerializable("AddressBookSource", AddressBookDetailActivity.AddressBookSource.COMPANY);
			bundle.putSerializable("AddressBookSavedStatus", AddressBookDetailActivity.AddressBookSavedStatus.N);
			bundle.putSerializable("GroupMemberType", AddressGroupMemberActivity.GroupMemberType.PartnerMember);
			bundle.putString("CompanyId", companyId);
			bundle.putString("PartnerGroupId", item.position);
			bundle.putString("PartnerCompanyId", item.companyId);
			bundle.putString("UserCampId", userCampId);

			if (personalContactMode) {
				bundle.putBoolean("isAddPersonalContactMode", true);
			}

			Intent intent = new Intent(getActivity(), AddressGroupMemberActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
		} else if (item.dataType.equals("E")) {
			if (personalContactMode) {
				// add user
				if (!item.isVisible()) {
					addContact(item);
				}
			} else {
				bundle.putString("UserCampId", userCampId);
				bundle.putString("CompanyId", companyId);
				bundle.putString("AddressBookType", "E");
				UserProfile2 user = (UserProfile2) l.getItemAtPosition(position);
				bundle.putSerializable(UserProfile2.class.getName(), user);
				bundle.putSerializable("AddressBookSource", AddressBookDetailActivity.AddressBookSource.PARTNER);

				bundle.putString("CompanyCode", user.siteCode);
				bundle.putString("EmployeeID", user.employeeId);
				bundle.putInt("Position", position);
				Intent intent = new Intent(getActivity(), AddressBookDetailActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		}
	}

	/**
	 * Starts a directory request for the given range and keyword. The reply replaces the rows when
	 * from is 1 and appends them otherwise. A first-page load also resets allLoaded and puts the
	 * footer back if a short page removed it earlier.
	 */
	public void loadSearchResults(final int from, final int size, String keyword) {
		// This is cleared before the request is built, so the scroll listener and text watcher
		// treat the fragment as busy until the reply arrives.
		dataLoaded = false;
		if (from == 1) {
			// The footer-count check stops the footer from being added a second time when it is
			// already present.
			if (listView.getFooterViewsCount() == 0) {
				listView.addFooterView(footerView, null, false);
				AppUtil.resetListAdapter(listView);
			}
		}
		if (from == 1) {
			allLoaded = false;
		}
		searchRequest = new PartnerDirectoryRequest(getActivity(), companyId,
				userCampId, keyword, String.valueOf(from),
				String.valueOf(size), AppUtil.getDefaultLocale(), false);

		// The listener is attached before buildParams() is called, so the reply has a target.
		searchRequest.listener = new PartnerDirectoryRequest.PartnerDirectoryListener() {
			@Override
			public void onPartnersLoaded(Context context,
					ArrayList<UserProfile2> partners) {
				// Any reply, including a null list, ends the busy state and hides the refresh
				// spinner.
				dataLoaded = true;
				reloadProgress.setVisibility(View.GONE);
				if (emptyView == null) {
					emptyView = (TextView) getView().findViewById(android.R.id.empty);
				}
				searchEdit.clearFocus();
				// A short page ends paging. For example, a reply of 7 rows sets allLoaded and
				// removes the footer, while a reply of exactly 10 keeps the footer so the next
				// scroll asks for more. A null reply leaves allLoaded unchanged.
				if (partners != null && partners.size() < DEFAULT_PAGE_SIZE) {
					// finish loading
					allLoaded = true;
					if (listView.getFooterViewsCount() > 0) {
						listView.removeFooterView(footerView);
					}
				}
				SearchFragment f = SearchFragment.this;
				// The list is only updated while the fragment still has its view.
				if (f.getView() != null) {
					ContactResultAdapter adapter = f.resultAdapter;
					if (adapter != null) {
						// On page 1 the adapter takes the received list itself, and a null reply
						// clears the existing rows instead.
						if (from == 1) {
							// empty the list
							if (partners == null) {
								adapter.contacts.clear();
							} else {
								adapter.contacts = partners;
							}
						} else {
							if (partners != null) {
								adapter.contacts.addAll(partners);
							}
						}
						adapter.notifyDataSetChanged();
					}
				}
			}
		};

		searchRequest.buildParams();
	}

	/**
	 * Shows the loading text in the empty view and removes every row. It needs resultAdapter,
	 * which is created in onActivityCreated, and it needs a view whenever emptyView has not been
	 * found yet.
	 */
	public final void resetList() {
		if (emptyView == null) {
			emptyView = (TextView) getView().findViewById(android.R.id.empty);
		}
		emptyView.setText(R.string.loading_data);
		emptyView.setTextColor(Color.BLACK);
		resultAdapter.contacts.clear();
		resultAdapter.notifyDataSetChanged();
	}

	/**
	 * Sends a one-item add-contact request. On success it sets inContactList to "Y", redraws the
	 * row and fetches the friend list again. A failure shows a short toast. Without waiting for
	 * that reply, it also looks up a local account by the contact's companyId and accountId, and
	 * starts a person query whose callback receives whether that account was found.
	 */
	public final void addContact(final UserProfile2 contact) {
		final ArrayList<UserProfile2> list = new ArrayList<UserProfile2>();
		list.add(contact);
		AddContactApi request = new AddContactApi(getActivity(), companyId, userCampId, list);
		request.listener = new AddContactApi.AddContactListener() {
			@Override
			public void onAddResult(Context context, boolean success) {
				if (success) {
					// On success the row is redrawn with inContactList "Y" and the friend list is
					// fetched again.
					contact.inContactList = "Y";
					resultAdapter.notifyDataSetChanged();
					MyFriendListRequest getMyFriend = new MyFriendListRequest(context, companyId, userCampId, null, true);
					getMyFriend.listener = new AddPersonalContactCallback(SearchFragment.this);
					getMyFriend.sendRequest();
				} else {
					Toast.makeText(context, R.string.add_fail, Toast.LENGTH_SHORT).show();
				}
			}
		};
		request.addContacts();

		String name = contact.companyId;
		String number = contact.accountId;

		ContactTable contactTable = new ContactTable(getActivity(), 9);
		// This is true when the local table already holds an account for this companyId and
		// accountId pair.
		boolean added = contactTable.getAccount(name, number) != null;

		// query personal information
		QueryPersonRequest qpr = new QueryPersonRequest(getActivity(), number, companyId, userCampId, false);
		// The person query runs without its own progress display.
		qpr.task.showProgress = false;
		qpr.listener = new PersonalInfoCallback(this, added);
		qpr.queryPerson();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		AnalyticsLogger.logOpenView(getActivity(), userCampId, "Partner");
		// The adapter is created before any load, because both resetList and the reply handler
		// dereference resultAdapter.
		resultAdapter = new ContactResultAdapter(getActivity());

		// keep the keyboard hidden when the screen opens
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Each of the view lookups below runs only when the field has not already been set.
		if (searchContainer == null) {
			searchContainer = getView().findViewById(R.id.container_search);
		}

		if (listView == null) {
			listView = (ListView) getView().findViewById(android.R.id.list);
		}

		if (reloadProgress == null) {
			reloadProgress = (ProgressBar) getView().findViewById(R.id.addressbook_reload_search);
		}

		// footer view
		if (footerView == null) {
			footerView = View.inflate(getActivity(), R.layout.listview_loadingmore_footer, null);
		}

		// The footer is added before the adapter is attached, and the count check avoids adding it
		// twice.
		if (listView.getFooterViewsCount() == 0) {
			listView.addFooterView(footerView, null, false);
			AppUtil.resetListAdapter(listView);
		}
		listView.setOnScrollListener(new ListScrollListener(this));

		// load initial list
		loadSearchResults(1, DEFAULT_PAGE_SIZE, "");

		setListAdapter(resultAdapter);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both ids come from the hosting tab activity and are sent with every request this
		// fragment makes.
		userCampId = AddressBookTabHostActivity.getCurrentUserId(getActivity());
		companyId = AddressBookTabHostActivity.getCompanyId(getActivity());
		setHasOptionsMenu(true);
		if (getArguments() != null) {
			// Personal-contact mode is off unless the arguments set it. In that mode the favorite
			// taps and the options menu are disabled.
			personalContactMode = getArguments().getBoolean("isAddPersonalContactMode", false);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The partner-settings menu is offered only outside personal-contact mode.
		if (!personalContactMode) {
			inflater.inflate(R.menu.addressbook_partner_setting, menu);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v0 = inflater.inflate(R.layout.fragment_addressbook_search, container, false);
		// The empty view's text follows the state of the search box. Focus gives title2 in red.
		// Losing focus gives title3 when there is text, or title1 when the box is empty, in black.
		emptyView = (TextView) v0.findViewById(android.R.id.empty);
		emptyView.setText(R.string.addressbook_partner_search_title1);
		emptyView.setTextColor(Color.BLACK);
		((ListView) v0.findViewById(android.R.id.list)).setEmptyView(emptyView);

		searchEdit = (EditText) v0.findViewById(R.id.search_edit_text);
		searchEdit.setHint(R.string.addressbook_personal_search_hint3);
		searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					emptyView.setText(R.string.addressbook_partner_search_title2);
					emptyView.setTextColor(Color.RED);
				} else {
					CharSequence contentText = ((EditText) v).getText();
					if (contentText.length() > 0) {
						emptyView.setText(R.string.addressbook_partner_search_title3);
					} else {
						emptyView.setText(R.string.addressbook_partner_search_title1);
					}
					emptyView.setTextColor(Color.BLACK);
				}
			}
		});

		// Focus is cleared so the box starts unfocused and the empty view keeps its initial title.
		searchEdit.clearFocus();

		searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the keyboard's search action starts a search and is consumed. Other actions
				// are passed on by returning false.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					searchContacts(SearchFragment.this, (EditText) v);
					return true;
				} else {
					return false;
				}
			}
		});

		deleteButton = v0.findViewById(R.id.delete_button);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the text triggers SearchTextWatcher, which hides this button and, once
				// data has loaded, reloads the unfiltered list.
				searchEdit.setText("");
			}
		});

		SearchTextWatcher placeListener = new SearchTextWatcher();
		searchEdit.addTextChangedListener(placeListener);

		Button searchButton = (Button) v0.findViewById(R.id.search_btn);
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchContacts(SearchFragment.this, searchEdit);
			}
		});

		return v0;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A pending request is cancelled when the fragment is destroyed, and dataLoaded is set so
		// the request is not treated as pending after that.
		if (searchRequest != null && !dataLoaded) {
			searchRequest.cancelRequest();
			dataLoaded = true;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// This item opens the partner settings screen. Any other item is left to the superclass.
		case R.id.action_set_partner:
			startActivity(new Intent(getActivity(), AddressBookPartnerSettingTabHostActivity.class));
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
