/*
 * Lets the user pick chat members through an auto-complete search field. SuggestionAdapter feeds
 * the drop-down and SelectedMemberAdapter backs the fragment's list of chosen members. The source
 * searched depends on the type CampFlags.resolveType gives for searchMode: the local phone book,
 * the company employee directory (online through CompanyEmployeeListRequest or offline through
 * ContactTable), or the partner directory. performSearch puts the loading row in the drop-down,
 * then either fills results directly or leaves them to the callback classes, which write back into
 * suggestionAdapter and the result fields. In onItemClick, a person row is added to the selection
 * unless its id is already there, while header and group rows reshape the drop-down.
 */
package com.syriza.cmp.freecall.pelronia;

import app.contact.api.CompanyEmployeeListRequest;
import app.contact.api.MyFriendListRequest;
import app.contact.api.PartnerDirectoryRequest;
import app.contact.api.PartnerEmployeeRequest;
import app.chat.ui.ListTextUtil;
import app.chat.ui.StringBuilderUtil;
import app.contacts.ContactTable;
import app.event.CallbackRegistry;
import app.model.AddressBookContact;
import app.model.UserImageCache;
import app.model.UserProfile;
import app.model.UserProfile2;
import app.pelronia.ui.ConfirmClickListener;
import app.pelronia.ui.EnterKeyListener;
import app.ui.AppUtil;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.syriza.cmp.freecall.R;
import com.syriza.cmp.library.InstantAutoCompleteTextView;

import parcel.ParcelData;

import flags.CampFlags;

import java.util.ArrayList;
import java.util.Locale;

public class TeamMemberListFragment extends ListFragment implements AdapterView.OnItemClickListener {

	/**
	 * The raw value 2 also turns on CallbackRegistry registration and the options menu. The
	 * resolved type chooses the search source and the hint.
	 */
	public int searchMode = 1;

	/**
	 * These two values are sent with every directory request. This class never assigns them.
	 */
	public String authToken;
	public String userAccount;

	public InstantAutoCompleteTextView filterView;
	public View deleteButton;
	public SuggestionAdapter suggestionAdapter;
	public SelectedMemberAdapter selectedAdapter;

	/**
	 * These hold the latest partner search results, which onItemClick uses to rebuild the
	 * collapsed or expanded sections.
	 */
	public ArrayList<UserProfile> memberResults;
	public ArrayList<UserProfile> groupResults;


	/**
	 * Adapter used to present the members that have been selected.
	 */
	public static class SelectedMemberAdapter extends BaseAdapter {

		/**
		 * For each entry, name holds the user id and value holds the display text, as onItemClick
		 * fills them.
		 */
		public ArrayList<ParcelData> members;
		public Context context;
		public View.OnClickListener removeListener;

		/**
		 * When this is true, every row shows the remove button, not only flagged ones.
		 */
		public boolean forceRemovable = false;

		/**
		 * Any add or remove sets this to true. Nothing here resets it.
		 */
		public boolean modified = false;


		/**
		 * Constructor starting with an empty member list.
		 *
		 * @param context the Context
		 */
		public SelectedMemberAdapter(Context context) {

			this.context = context;
			this.members = new ArrayList<ParcelData>();

			// A single listener serves all rows and reads the row position from the tag that
			// getView sets.
			removeListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int index = (Integer) v.getTag();
					// The bounds check skips a tag that points past the end after the list has
					// shrunk.
					if (index < members.size()) {
						modified = true;
						members.remove(index);
						notifyDataSetChanged();
					}
				}
			};
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getCount() {
			return members.size();
		}

		@Override
		public Object getItem(int position) {
			return members.get(position);
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view = convertView;
			if (view == null) {
				// We are given a template to build a record view.
				LayoutInflater inflater = LayoutInflater.from(context);
				view = inflater.inflate(R.layout.chatmember_list_item, parent, false);
			}

			ImageView imgView = (ImageView) view.findViewById(R.id.imgchatPeople);
			TextView txtNameView = (TextView) view.findViewById(R.id.txtChatMemberName);
			TextView txtUserIdView = (TextView) view.findViewById(R.id.txtChatMemberId);

			ImageView btnRemove = (ImageView) view.findViewById(R.id.btn_removeMember);

			ParcelData member = members.get(position);

			// Avatars are looked up by user id, which is stored in name.
			Bitmap avatar = UserImageCache.getBitmap(member.name);
			if (avatar == null) {
				imgView.setImageResource(R.drawable.img_userdefaultimage_list);
			} else {
				Resources resources = context.getResources();
				RoundedBitmapDrawable roundedBitmap = RoundedBitmapDrawableFactory.create(resources, avatar);
				roundedBitmap.setCircular(true);
				imgView.setImageDrawable(roundedBitmap);
			}

			txtNameView.setText(member.value);
			txtUserIdView.setText(member.name);

			// onItemClick sets flagged on the members it adds, so only those can be removed unless
			// forceRemovable is set.
			if (member.flagged || forceRemovable) {
				// Show remove button on list items
				btnRemove.setVisibility(View.VISIBLE);
				btnRemove.setTag(position);
				btnRemove.setOnClickListener(removeListener);
			} else {
				btnRemove.setVisibility(View.GONE);
			}
			return view;
		}

	}

	/**
	 * This is an inner class because loadSuggestions calls the fragment's loaders. currentItems
	 * points either at defaultItems, at emptyList, or at a result list. showEmptyResults relies on
	 * comparing these references.
	 */
	public class SuggestionAdapter extends BaseAdapter implements Filterable {

		public Context context;
		public SuggestionFilter suggestionFilter;

		/**
		 * Members are expanded at 13 and collapsed at 12. Groups are expanded at 15 and collapsed
		 * at 14. onItemClick adds a section's rows only when it holds the expanded value.
		 */
		public int memberSectionType = 13;
		public int groupSectionType = 15;

		/**
		 * This list holds one loading row of type 1. While currentItems is this exact list, a
		 * search is still pending.
		 */
		public final ArrayList<UserProfile> defaultItems;
		public final ArrayList<UserProfile> emptyList;
		public ArrayList<UserProfile> currentItems;


		public class SuggestionFilter extends Filter {

			@Override
			public FilterResults performFiltering(CharSequence prefix) {

				// User is typing in the AutoCompleteTextView, filter items accordingly
				FilterResults results = new FilterResults();
				// Only an empty prefix loads default suggestions. Any typed text filters to no
				// rows, because results for typed searches arrive through setItems.
				if (prefix.length() == 0) {
					ArrayList<UserProfile> list = loadSuggestions();
					results.values = list;
					results.count = list.size();
				} else {
					results.values = SuggestionAdapter.this.emptyList;
					results.count = 0;
				}
				return results;
			}

			@Override
			public void publishResults(CharSequence constraint, FilterResults results) {
				// A null or empty result invalidates the list so the drop-down shows nothing.
				currentItems = (ArrayList<UserProfile>) results.values;
				if (currentItems != null && results.count > 0) {
					notifyDataSetChanged();
				} else {
					notifyDataSetInvalidated();
				}
			}
		}


		public SuggestionAdapter(Context context) {
			this.context = context;
			defaultItems = new ArrayList<UserProfile>();
			// Type 1 is the loading row
			defaultItems.add(new UserProfile(null, null, 1));

			emptyList = new ArrayList<UserProfile>();
			currentItems = emptyList;
		}

		/**
		 * Type 1 reads the phone book, which may return the loading row and start a fetch. Type 2
		 * yields no defaults. Any other type lists top-level employees from the local database.
		 */
		public final ArrayList<UserProfile> loadSuggestions() {

			ArrayList<UserProfile> list;
			switch (CampFlags.resolveType(searchMode)) {
				case 1:
					list = TeamMemberListFragment.this.loadPhonebookSuggestions();
					break;
				default:
					list = TeamMemberListFragment.this.loadEmployeeSuggestions(context);
					break;
				case 2:
					list = emptyList;
					break;
			}
			return list;
		}

		/**
		 * The list is kept by reference, so removals in onItemClick change the caller's list.
		 */
		public void setItems(ArrayList<UserProfile> list) {

			currentItems = list;
			if (list != null && list.size() > 0) {
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}
		}

		/**
		 * Example: performSearch shows the loading row, and the callback then gets nothing, so
		 * emptyList replaces it. If real rows are already shown, they stay.
		 */
		public void showEmptyResults() {
			if (currentItems == defaultItems) {
				// We are dealing with the current list as the Loading header
				// And we already know there are no results.
				setItems(emptyList);
			}
		}

		@Override
		public int getCount() {
			return currentItems == null ? 0 : currentItems.size();
		}

		@Override
		public Object getItem(int position) {
			return currentItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view = convertView;
			UserProfile suggestion = currentItems.get(position);

			// Headers (isPrivileged) and rows use different layouts. A recycled view is reused
			// only when its root id matches the layout needed; otherwise a header could be drawn
			// into a row layout.
			if (view == null) {
				// We are given a template to build a record view.
				if (suggestion.isPrivileged()) {
					LayoutInflater inflater = LayoutInflater.from(context);
					view = inflater.inflate(R.layout.chatmember_suggestion_list_header, parent, false);
				} else {
					LayoutInflater inflater = LayoutInflater.from(context);
					view = inflater.inflate(R.layout.chatmember_suggestion_list, parent, false);
				}
			} else {

				if (suggestion.isPrivileged()) {
					// We have a header item
					if (view.getId() != R.id.suggestion_list_header) {
						LayoutInflater inflater = LayoutInflater.from(context);
						view = inflater.inflate(R.layout.chatmember_suggestion_list_header, parent, false);
					}
				} else {
					// We have a list item
					if (view.getId() != R.id.suggestion_list) {
						LayoutInflater inflater = LayoutInflater.from(context);
						view = inflater.inflate(R.layout.chatmember_suggestion_list, parent, false);
					}
				}
			}

			if (suggestion.isPrivileged()) {
				TextView title = (TextView) view.findViewById(R.id.txtHeaderName);
				title.setText(suggestion.name);

				ImageView arrow = (ImageView) view.findViewById(R.id.imgHeader);
				// A down arrow marks a collapsed section (12 or 14). Any other header gets the up
				// arrow.
				if (suggestion.accountType == 12 || suggestion.accountType == 14) {
					arrow.setImageResource(R.drawable.img_sectionlabelarrow_down);
				} else {
					arrow.setImageResource(R.drawable.img_sectionlabelarrow_up);
				}
			} else {
				// We have a list item
				View container = (View) view.findViewById(R.id.membercontainer);
				View progressContainer = (View) view.findViewById(R.id.progressbar);
				// Type 1 is the loading row, which hides the member fields and shows the progress
				// bar.
				if (suggestion.accountType == 1) {
					// Loading row
					container.setVisibility(View.GONE);
					progressContainer.setVisibility(View.VISIBLE);
				} else {
					container.setVisibility(View.VISIBLE);
					progressContainer.setVisibility(View.GONE);

					ImageView imgView = (ImageView) view.findViewById(R.id.imgchatPeople);

                    final TextView txtName = (TextView) view.findViewById(R.id.txtChatMemberName);
					TextView txtId = (TextView) view.findViewById(R.id.txtChatMemberId);
					TextView txtCount = (TextView) view.findViewById(R.id.txtChatMemberCount);
					View iconFriend = (View) view.findViewById(R.id.tv_friend);

					iconFriend.setVisibility(View.GONE);
					txtName.setText(suggestion.name);
					txtId.setText(suggestion.userKey);
					txtCount.setText("");


					// Group types 5, 7, 9 and 11 show the group image, with address in the count
					// field.
					if (suggestion.accountType == 5) {
						imgView.setImageResource(R.drawable.img_group_new);
						txtCount.setText(suggestion.address);
					} else if (suggestion.accountType == 7) {
						imgView.setImageResource(R.drawable.img_group_new);
						txtCount.setText(suggestion.address);
					} else if (suggestion.accountType == 9) {
						imgView.setImageResource(R.drawable.img_group_new);
						txtCount.setText(suggestion.address);
					} else if (suggestion.accountType == 11) {
						imgView.setImageResource(R.drawable.img_group_new);
						txtCount.setText(suggestion.address);
					} else if (suggestion.accountType == 4
							|| suggestion.accountType == 3
							|| suggestion.accountType == 2) {
						// Types 2, 3 and 4 get a circular avatar when one is cached. Other person
						// types, such as 6, 8 and 10, get the default image.
						Bitmap avatar = UserImageCache.getBitmap(suggestion.userId);
						if (avatar == null) {
							imgView.setImageResource(R.drawable.img_userdefaultimage_list);
						} else {
							Resources resources = context.getResources();
							RoundedBitmapDrawable roundedBitmap = RoundedBitmapDrawableFactory.create(resources, avatar);
							roundedBitmap.setCircular(true);
							imgView.setImageDrawable(roundedBitmap);
						}

						// Type 4 is what ContactSearchCallback gives contacts with dataType "F".
						if (suggestion.accountType == 4) {
							iconFriend.setVisibility(View.VISIBLE);
						}
					} else {
						imgView.setImageResource(R.drawable.img_userdefaultimage_list);
					}
				}
			}

			return view;
		}

		@Override
		public Filter getFilter() {
			// The actual Filter implementation
			// Used by AutoCompleteTextView to get the values for the dropdown list
			if (suggestionFilter == null) {
				// The filter is created once, on first request, and reused.
				suggestionFilter = new SuggestionFilter();
			}
			return suggestionFilter;
		}

	}

	@Override
	public void onDestroy() {
		// This pairs with the registration in onCreate and uses the same hashCode key.
		if (searchMode == 2) {
			CallbackRegistry.getInstance().onError(hashCode());
		}
		super.onDestroy();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (searchMode == 2) {
			setHasOptionsMenu(true);
		}
		// selectedAdapter is not created in this class, so it has to be assigned before this point
		// for the chosen members to appear.
		TeamMemberListFragment.this.setListAdapter(selectedAdapter);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The adapter must exist before onCreateView attaches it to filterView.
		suggestionAdapter = new SuggestionAdapter(TeamMemberListFragment.this.getActivity());

		if (searchMode == 2) {
			CallbackRegistry.getInstance().requestWithCallback(this.hashCode(), new MemberUpdateReceiver(TeamMemberListFragment.this));
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = (View) inflater.inflate(R.layout.add_chatmember, container, false);

		filterView = (InstantAutoCompleteTextView) rootView.findViewById(R.id.filter_view);
		// Item clicks, the Enter key and the start button all route back to this fragment.
		filterView.setAdapter(suggestionAdapter);
		filterView.setOnItemClickListener(this);
		filterView.setOnKeyListener(new EnterKeyListener(TeamMemberListFragment.this));

		Button btnStartSearch = (Button) rootView.findViewById(R.id.btn_startSearch);
		btnStartSearch.setOnClickListener(new ConfirmClickListener(TeamMemberListFragment.this));

		View buttons = rootView.findViewById(R.id.layoutButtonBar);
		buttons.setVisibility(View.GONE);

		// For any other resolved type, the hint from the layout stays.
		switch (CampFlags.resolveType(searchMode)) {
			case 0:
				filterView.setHint(R.string.addressbook_personal_search_hint0);
				break;
			case 1:
				filterView.setHint(R.string.addressbook_personal_search_hint2);
				break;
			case 2:
				filterView.setHint(R.string.addressbook_personal_search_hint3);
				break;
		}

		deleteButton = rootView.findViewById(R.id.delete_button);
		deleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				filterView.setText("");
			}
		});

		filterView.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The clear button is shown only while there is text to clear.
				if (s.length() == 0) {
					deleteButton.setVisibility(View.INVISIBLE);
				} else {
					deleteButton.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		return rootView;
	}

	public static void hideKeyboard(TeamMemberListFragment fragment) {
		// The keyboard is hidden only while the field has focus and the fragment is attached.
		if (fragment.filterView.hasFocus()) {
			if (fragment.getActivity() != null) {
				InputMethodManager keyboard = (InputMethodManager) fragment.getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				keyboard.hideSoftInputFromWindow(fragment.filterView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
	}

	public static void performSearch(TeamMemberListFragment fragment) {
		CharSequence term = fragment.filterView.getText();
		String text = term.toString().trim();
		// The text is trimmed first, so whitespace-only input starts no search. Example: "  ann "
		// is searched as "ann".
		if (text.length() > 0) {

			fragment.filterView.setError(null);

			// Show the loading row in the popup
			fragment.suggestionAdapter.currentItems = fragment.suggestionAdapter.defaultItems;
			// Pointing currentItems at defaultItems shows the loading row. The callbacks'
			// showEmptyResults depends on this reference to know the search is still pending.
			fragment.suggestionAdapter.notifyDataSetChanged();

			switch (CampFlags.resolveType(fragment.searchMode)) {
				case 1:

					// Do a local search of the Phone Book.
					ArrayList<UserProfile> list = fragment.suggestionAdapter.loadSuggestions();
					// The phone book is filtered locally with no request. A row is kept when name,
					// or failing that userKey, contains the text ignoring case under Locale.US;
					// for example "AN" matches "Ann".
					ArrayList<UserProfile> newList = new ArrayList<UserProfile>();
					for (UserProfile item : list) {
						if (item.name != null && item.name.toLowerCase(Locale.US).contains(text.toLowerCase(Locale.US))) {
							newList.add(item);
						} else if (item.userKey != null && item.userKey.toLowerCase(Locale.US).contains(text.toLowerCase(Locale.US))) {
							newList.add(item);
						}
					}
					// With no matches, the loading row is replaced by the empty list.
					if (newList.size() > 0) {
						fragment.suggestionAdapter.setItems(newList);
					} else {
						fragment.suggestionAdapter.showEmptyResults();
					}

					break;

				default:

					FragmentActivity activity = fragment.getActivity();
					if (activity != null) {
						String queryParams = text;

						// With a network connection, UserSearchCallback fills the list later.
						// Without one, the local employee table is searched right away.
						if (AppUtil.isNetworkConnected(activity)) {
							// We have Internet connection
							CompanyEmployeeListRequest listRequest = new CompanyEmployeeListRequest(activity,
									fragment.authToken,
									fragment.userAccount, queryParams, null, null, null, false);
							listRequest.showErrors = true;
							listRequest.listener = new UserSearchCallback(fragment);
							listRequest.sendRequest();
						} else {
							// No Internet. Do offline search
							ContactTable dbhelper = new ContactTable(activity, 3);
							// toSuggestions returns null only when the query found nothing at all.
							ArrayList<UserProfile> userProfiles = fragment.toSuggestions(dbhelper.searchEmployees(queryParams));
							if (userProfiles != null) {
								fragment.suggestionAdapter.setItems(userProfiles);
							} else {
								fragment.suggestionAdapter.showEmptyResults();
							}
						}
					}
					break;

				case 2:
					// Both fields are cleared so that header taps cannot rebuild sections from an
					// earlier search.
					fragment.memberResults = null;
					fragment.groupResults = null;

					activity = fragment.getActivity();
					if (activity != null) {
						PartnerDirectoryRequest partnerRequest = new PartnerDirectoryRequest(activity, fragment.authToken, fragment.userAccount, text, "1", "50", AppUtil.getDefaultLocale(), false);
						partnerRequest.showErrors = true;
						partnerRequest.listener = new MemberSearchCallback(fragment, text);
						partnerRequest.buildParams();
					}
					break;
			}
			// The drop-down is forced open because every callback ignores responses while the
			// popup is closed.
			fragment.filterView.onFilterComplete(1);
			if (!fragment.filterView.isPopupShowing()) {
				fragment.filterView.showDropDown();
			}
		}
	}


	/**
	 * Keeps only dataType "E" entries, as type 6 rows. Returns null for null or empty input, but an
	 * empty list when nothing qualifies. Example: Chinese name "Wang" and English name "Ann" give
	 * name "Wang" and text "Wang Ann". With no Chinese name, the English name becomes the name.
	 */
	public final ArrayList<UserProfile> toSuggestions(ArrayList<UserProfile2> userProfiles) {
		// Input with entries but none of dataType "E" returns an empty list, not null.
		ArrayList<UserProfile> items = null;
		if (userProfiles != null && userProfiles.size() > 0) {
			items = new ArrayList<UserProfile>();
			for (UserProfile2 profile : userProfiles) {
				if (profile.dataType.equalsIgnoreCase("E")) {
					String displayName = (profile.chineseName == null)
							? profile.englishName : profile.chineseName;

					items.add(new UserProfile(displayName, profile.accountId, (profile.chineseName == null
							? profile.englishName : profile.chineseName + " " + profile.englishName), profile.groupName,
							6));
				}
			}
		}
		return items;
	}

	protected ArrayList<UserProfile> loadPhonebookSuggestions() {
		ArrayList<UserProfile> items = new ArrayList<UserProfile>();

		// Try to open the Database
		ContactTable contactTable = new ContactTable(this.getActivity(), 6);
		// This reads the same store that ContactSearchCallback fills after a keyword-less fetch.
		ArrayList<AddressBookContact> contacts = contactTable.getPhonebookList();
		if (contacts != null && contacts.size() > 0) {
			int accountType;
			String dataType = null;
			for (AddressBookContact contact : contacts) {
				String userKey = contact.nameCh != null ? contact.nameCh : contact.nameEng;
				dataType = contact.dataType;
				if ("F".equals(dataType)) {
					accountType = 4;
				} else {
					accountType = 8;
				}
				// The display text joins both names with two spaces when both exist. Example:
				// "Wang" and "Ann" give "Wang  Ann". If only one exists, that name is used alone.
				items.add(new UserProfile(userKey, contact.campId, (contact.nameCh == null ? contact.nameEng
						: (contact.nameEng == null ? contact.nameCh : contact.nameCh + "  " + contact.nameEng)),
						contact.comName, accountType));
			}

		}
		// With an empty store, the method returns the loading row at once and asks the server for
		// the friend list. The callback then shows the list and caches it.
		if (items.size() == 0) {
			// Try to populate
			items = suggestionAdapter.defaultItems;
			TeamMemberListFragment outer = TeamMemberListFragment.this;

			FragmentActivity activity = outer.getActivity();
			if (activity != null) {
				// The null keyword is what makes ContactSearchCallback save the result to the
				// store.
				MyFriendListRequest friendRequest = new MyFriendListRequest(activity, authToken, userAccount, null, false);
				friendRequest.showErrors = true;
				friendRequest.listener = new ContactSearchCallback(outer, null);
				friendRequest.sendRequest();
			}
		}
		return items;
	}

	protected ArrayList<UserProfile> loadEmployeeSuggestions(Context context) {
		ArrayList<UserProfile> items = new ArrayList<UserProfile>();

		// Try to open the Database
		ContactTable dbhelper = new ContactTable(context, 4);
		// Only employees with an empty parentLevel and DataType "E" are loaded, each as a type 6
		// row.
		String selection = "parentLevel = '' and DataType =?";
		String[] selectionArgs = {"E"};
		ArrayList<UserProfile2> list = dbhelper.queryEmployees(selection, selectionArgs);
		if (list.size() > 0) {
			ArrayList<UserProfile> selectedList = null;
			selectedList = new ArrayList<UserProfile>();
			for (UserProfile2 profile : list) {
				String displayName = (profile.chineseName == null)
						? profile.englishName : profile.chineseName;

				selectedList.add(new UserProfile(displayName, profile.accountId, (profile.chineseName == null
						? profile.englishName : profile.chineseName + " " + profile.englishName), profile.groupName,
						6));
			}
			items.addAll(selectedList);
		}
		return items;
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// We need to see what has been clicked
		UserProfile item = (UserProfile) parent.getItemAtPosition(position);

		int type = item.accountType;
		// Types 3, 4, 6, 8 and 10 are person rows and go to the selection. Other types are
		// headers, groups or the loading row.
		if (type != 4 && type != 3 && type != 6 && type != 8 && type != 10) {
			// Header rows reach here only after a partner search, where groupResults and
			// memberResults are set.
			if (item.isPrivileged()) {
				// A section header: toggle which sections are expanded
				SuggestionAdapter adapter = suggestionAdapter;
				// Role 13 expands members and collapses groups (14). Role 15 expands groups and
				// collapses members (12). Roles 12 and 14 change only their own section.
				int role = item.getRoleCode();
				switch (role) {
					case 12:
						adapter.memberSectionType = role;
						break;
					case 13:
						adapter.memberSectionType = role;
						adapter.groupSectionType = 14;
						break;
					case 14:
						adapter.groupSectionType = role;
						break;
					case 15:
						adapter.groupSectionType = role;
						adapter.memberSectionType = 12;
						break;
				}

				int memberSectionType = adapter.memberSectionType;
				int groupSectionType = adapter.groupSectionType;

				// Sections are rebuilt groups first, as MemberSearchCallback builds them. Each
				// header keeps its count even while its section is collapsed.
				ArrayList<UserProfile> items = new ArrayList<UserProfile>();
				if (this.groupResults != null && this.groupResults.size() > 0) {
					StringBuilder builder = new StringBuilder();
					StringBuilderUtil.appendResourceString(adapter.context, R.string.suggestion_header_group, builder, " ("); //$NON-NLS-1$
					String title = ListTextUtil.appendSizeAndSuffix(this.groupResults, builder, ")"); //$NON-NLS-1$
					items.add(new UserProfile(title, "", groupSectionType));
					if (groupSectionType == 15) {
						items.addAll(this.groupResults);
					}
				}
				if (this.memberResults != null && this.memberResults.size() > 0) {
					StringBuilder builder = new StringBuilder();
					StringBuilderUtil.appendResourceString(adapter.context, R.string.suggestion_header_member, builder, " ("); //$NON-NLS-1$
					String title = ListTextUtil.appendSizeAndSuffix(this.memberResults, builder, ")"); //$NON-NLS-1$
					items.add(new UserProfile(title, "", memberSectionType));

					if (memberSectionType == 13) {
						items.addAll(this.memberResults);
					}
				}

				// onItemClick always builds a fresh list, so groupResults and memberResults are
				// never exposed to the removal in the person-row branch.
				adapter.setItems(items);

				// AutoCompleteTextView dismisses its drop-down after an item click. Posting the
				// reopen makes it run after that dismissal.
				filterView.post(new Runnable() {
					@Override
					public void run() {
						hideKeyboard(TeamMemberListFragment.this);
						filterView.showDropDown();
					}
				});
			} else if (type == 11) {
				// We need to force display of member by this group.
				suggestionAdapter.currentItems = suggestionAdapter.defaultItems;
				suggestionAdapter.notifyDataSetChanged();
				filterView.post(new Runnable() {
					@Override
					public void run() {
						hideKeyboard(TeamMemberListFragment.this);
						filterView.showDropDown();
					}
				});

				// MemberSearchCallback stores the source UserProfile2 in extra for type 11 rows.
				// Its position and companyId choose the group whose members are fetched.
				UserProfile2 profile = (UserProfile2) item.extra;
				FragmentActivity activity = getActivity();
				if (activity != null) {
					String providerCode = profile.position;
					String userNo = profile.companyId;
					String locale = AppUtil.getDefaultLocale();
					// PopupMemberCallback handles the reply while the loading row set above is
					// showing.
					PartnerEmployeeRequest responseRequest = new PartnerEmployeeRequest(activity, authToken, "", userAccount, providerCode, userNo, "", "", "1", "50", locale, false);
					responseRequest.showErrors = true;
					responseRequest.listener = new PopupMemberCallback(TeamMemberListFragment.this);
					responseRequest.buildParams();
				}
			}
		} else {
			// A row without a userId cannot be selected, and the toast below is shown instead.
			if (!TextUtils.isEmpty(item.userId)) {
				ParcelData parcelData = new ParcelData();
				parcelData.name = item.userId;
				parcelData.value = item.displayName;
				SelectedMemberAdapter selection = selectedAdapter;
				// We need to ensure that we do not add a user already in the list
				boolean alreadyAdded = false;
				// Duplicates are detected by user id, ignoring case.
				for (ParcelData contact : selection.members) {
					if (contact.name != null && contact.name.equalsIgnoreCase(parcelData.name)) {
						alreadyAdded = true;
						break;
					}
				}

				// New picks go to the top and are flagged, so their remove button shows.
				if (!alreadyAdded) {
					selection.modified = true;
					parcelData.flagged = true;
					selection.members.add(0, parcelData);
					selection.notifyDataSetChanged();


				}

				// Remove the selected item from the list
				suggestionAdapter.currentItems.remove(position);
				// The tapped row is removed from the drop-down even when the member was already
				// selected.
				suggestionAdapter.notifyDataSetChanged();
				return;
			}
			// This is reached only for person rows that have an empty userId.
			Toast.makeText(getActivity(), R.string.add_chatroom_addressbook_member_alert, Toast.LENGTH_LONG).show();
		}
	}


}
