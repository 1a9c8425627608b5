/*
 * Runs an employee search screen. The search box checks the keyword, then search() either sends a
 * paged remote request or, when offline, searches the local ContactTable after half a second, and
 * the rows fill SearchResultAdapter. The fields currentTask, exhausted, searching and reachedEnd
 * are shared by the UI listeners, the request callback and onDestroy, so a new search can cancel a
 * request that has not finished. onActivityCreated must run before any search, because search()
 * uses the listView, footerView and resultAdapter it sets up. A loading footer stays on the list
 * until a page comes back with fewer than ten entries. Tapping an addable row, or its action
 * button, calls addContact.
 */
package app.addressbook.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import app.contact.api.AddContactApi;
import app.contact.api.EmployeeListRequest;
import app.contact.api.MyFriendListRequest;
import app.contacts.ContactTable;
import app.model.UserProfile2;
import app.ui.AppUtil;
import com.syriza.cmp.addressbook.AddressBookTabHostActivity;
import com.syriza.cmp.freecall.R;
import freecall.api.QueryPersonRequest;

import java.util.ArrayList;

public class AddressBookSearchFragment extends ListFragment
{
	public static final int DUMMY_INDEX = 0;

	public TextView statusView;
	public SearchResultAdapter resultAdapter;
	/**
	 * Latest remote request, kept so a newer search or onDestroy can cancel it while exhausted is
	 * still false.
	 */
	public EmployeeListRequest currentTask = null;
	/**
	 * Only ever set to true in this class; onActivityCreated reads it to put the loading footer
	 * back on a rebuilt list.
	 */
	public boolean searching = false;
	/**
	 * False while a remote request is outstanding and true once its callback runs; performSearch
	 * and onDestroy cancel currentTask only while it is false.
	 */
	public boolean exhausted;
	/**
	 * Set once no further pages are expected, and reset whenever page 1 is requested.
	 */
	public boolean reachedEnd = false;
	public EditText searchEdit;
	public View searchContainer;
	public View clearButton;
	public View footerView;
	public ListView listView;

	// Access API
	public String accountName, serverUrl;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_addressbook_search, container, false);

		// The list's empty view doubles as the status line, so its text shows only while the
		// adapter has no rows.
		View emptyView = rootView.findViewById(android.R.id.empty);
		statusView = (TextView) emptyView;
		statusView.setText(R.string.addressbook_offline_search_title2);
		statusView.setTextColor(Color.BLACK);

		ListView lv = (ListView) rootView.findViewById(android.R.id.list);
		lv.setEmptyView(rootView.findViewById(android.R.id.empty));

		// Check the search box
		searchEdit = (EditText) rootView.findViewById(R.id.search_edit_text);
		searchEdit.setHint(R.string.addressbook_personal_search_hint0);
		searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				// Gaining focus only switches the status to the online or offline message in red;
				// losing focus changes nothing.
				if (hasFocus)
				{
					// Set the status view to alert the user
					if (AppUtil.isNetworkConnected(getActivity()))
					{
						statusView.setText(R.string.addressbook_offline_search_title2);
					}
					else
					{
						statusView.setText(R.string.addressbook_offline_search_title3);
					}
					statusView.setTextColor(Color.RED);
				}
			}
		});
		searchEdit.clearFocus();

		searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				boolean handled = false;
				// Only the keyboard's search action is consumed; returning false for other actions
				// lets the default handling run.
				if (actionId == EditorInfo.IME_ACTION_SEARCH)
				{
					performSearch(AddressBookSearchFragment.this, (EditText) v);
					handled = true;
				}
				return handled;
			}
		});

		// Add listeners
		Button btn = (Button) rootView.findViewById(R.id.search_btn);
		btn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				performSearch(AddressBookSearchFragment.this, searchEdit);
			}
		});

		clearButton = rootView.findViewById(R.id.delete_button);
		clearButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				searchEdit.setText("");
			}
		});

		searchEdit.addTextChangedListener(new TextWatcher()
		{

			@Override
			public void afterTextChanged(Editable s)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence text, int arg1, int arg2, int arg3)
			{

			}

			@Override
			public void onTextChanged(CharSequence text, int arg1, int arg2, int arg3)
			{
				// INVISIBLE rather than GONE keeps the button's space, so the layout does not
				// shift when typing starts.
				if (text.length() == 0)
				{
					clearButton.setVisibility(View.INVISIBLE);
				}
				else
				{
					clearButton.setVisibility(View.VISIBLE);
				}
			}
		});

		return rootView;
	}

	/**
	 * Static helper shared by the keyboard action and the search button. An empty trimmed key gets
	 * search_error. A single character whose code is below 256, such as 'a' or '7', gets
	 * search_error_one_char, while a single character at or above 256, such as a CJK ideograph,
	 * passes. A valid key cancels any outstanding request, clears the old rows, asks for page 1 of
	 * ten entries and hides the keyboard.
	 */
	public static void performSearch(AddressBookSearchFragment fragment, EditText search)
	{
		String key = search.getText().toString().trim();
		if (key.length() == 0)
		{
			search.setError(fragment.getString(R.string.search_error));
		}
		else if (key.length() == 1 && key.charAt(0) < 256)
		{
			search.setError(fragment.getString(R.string.search_error_one_char));
		}
		else
		{
			search.setError(null);

			// Interrupt any connections now
			if (fragment.currentTask != null && !fragment.exhausted)
			{
				// Cancels the previous keyword's request only while it is still outstanding.
				fragment.currentTask.cancelRequest();
			}

			// Trigger the search
			fragment.searching = true;

			// Update the status and clear the previous data
			if (fragment.statusView == null)
			{
				// Falls back to the empty view of the fragment's layout, which requires getView()
				// to be non-null at this point.
				fragment.statusView = (TextView) fragment.getView().findViewById(android.R.id.empty);
			}

			fragment.statusView.setText(R.string.loading_data);
			fragment.statusView.setTextColor(Color.BLACK);

			// Clearing the rows before the request lets the empty view show the loading text
			// meanwhile.
			fragment.resultAdapter.clearItems(null);

			// Perform a search with the given keyword
			fragment.search(1, 10, key);

			InputMethodManager imm = (InputMethodManager) fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			View view = fragment.getActivity().getCurrentFocus();
			if (view != null)
			{
				// Hides the keyboard from whichever view holds focus; HIDE_NOT_ALWAYS leaves it
				// open if the user explicitly forced it open.
				imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		// Add the contact to the ContactPage
		final UserProfile2 item = (UserProfile2) l.getItemAtPosition(position);
		// Same condition that shows the add button: dataType "E" and not yet in the contacts.
		if (!item.isVisible() && item.dataType.equals("E"))
		{
			addContact(item);
		}
	}

	/**
	 * Loads one page of results; pageOffset is 1-based, page 1 replaces the adapter rows and later
	 * pages append to them. Online, it sends an EmployeeListRequest and caches each page in
	 * ContactTable. Offline, it searches ContactTable once and treats that as the whole result
	 * set.
	 */
	public void search(int pageOffset, int pageSize, final String key)
	{
		exhausted = false;

		if (pageOffset == 1 && listView.getFooterViewsCount() == 0)
		{
			// Only a page-1 search adds the footer, and only when the list has none, so repeated
			// searches never stack footers.
			listView.addFooterView(footerView, null, false);

			AppUtil.resetListAdapter(listView);
		}

		if (pageOffset == 1)
		{
			reachedEnd = false;
		}

		FragmentActivity activity = getActivity();
		// Created before the branch because both the request callback and the offline runnable
		// capture it.
		final ContactTable table = new ContactTable(activity, 4);

		if (AppUtil.isNetworkConnected(activity))
		{
			statusView.setText(R.string.addressbook_offline_search_title2);
			statusView.setTextColor(Color.RED);

			// Same lazy credential lookup as onActivityCreated, skipped once accountName is set.
			if (accountName == null)
			{
				accountName = AddressBookTabHostActivity.getCurrentUserId(getActivity());
				serverUrl = AddressBookTabHostActivity.getCompanyId(getActivity());
			}

			// Async retrieve the employee list
			currentTask = new EmployeeListRequest(activity, serverUrl, accountName, key, null, null, null, null, pageOffset,
					pageSize, null, false);
			currentTask.dataTypeIndex = 1;
			currentTask.task.showProgress = true;
			currentTask.callback = new EmployeeListRequest.EmployeeListCallback()
			{
				// exhausted is set before anything else, so after this point a later search or
				// onDestroy no longer tries to cancel the request.
				@Override
				public void onEmployeesLoaded(Context context, ArrayList<UserProfile2> result, String message)
				{
					// OK, the search is complete
					exhausted = true;

					// Make sure the status view exists
					if (statusView == null)
					{
						statusView = (TextView) getView().findViewById(android.R.id.empty);
					}

					// Shown as "no data" whatever the result; it is only visible if the adapter
					// ends up empty.
					statusView.setText(R.string.query_no_data);
					statusView.setTextColor(Color.BLACK);

					// A page shorter than ten means there are no further pages. A page of 7 sets
					// reachedEnd and drops the footer, while a page of exactly 10 keeps it. A null
					// result changes neither.
					if (result != null && result.size() < 10)
					{
						reachedEnd = true;

						if (listView.getFooterViewsCount() > 0)
						{
							listView.removeFooterView(footerView);
						}
					}

					// Make sure the view still exists
					if (getView() != null && resultAdapter != null)
					{
						// Adapter updates are skipped when the fragment's view is gone. Page 1
						// installs the result, while an empty or null first page clears the rows
						// so the status text shows. Later pages append, and a null later page only
						// refreshes.
						if (pageOffset == 1)
						{
							if (result != null && result.size() > 0)
							{
								// The adapter now holds the result list object itself, so later
								// pages' addAll and clearItems act on that same list.
								resultAdapter.items = result;
								resultAdapter.notifyDataSetChanged();
							}
							else
							{
								resultAdapter.clearItems(null);
							}
						}
						else
						{
							if (result != null)
							{
								resultAdapter.items.addAll(result);
							}
							resultAdapter.notifyDataSetChanged();
						}

						if (message != null)
						{
							Toast.makeText(context, message, Toast.LENGTH_LONG).show();
						}
					}

					// Caching runs even when the view is gone, and it is given the result as is,
					// including null.
					if (table != null)
					{
						// Cache the new contacts in the database.
						table.updateEmployeeList(result);
					}
				}
			};

			// The request is sent only after its callback is attached.
			currentTask.loadEmployees();
		}
		else
		{
			statusView.setText(R.string.addressbook_offline_search_title3);
			statusView.setTextColor(Color.RED);

			// Search within the local database
			statusView.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					ArrayList<UserProfile2> result = table.searchEmployees(key);

					resultAdapter.items = result;
					resultAdapter.notifyDataSetChanged();

					reachedEnd = true;

					if (listView.getFooterViewsCount() > 0)
					{
						listView.removeFooterView(footerView);
					}

					statusView.setText(R.string.query_no_data);
					statusView.setTextColor(Color.BLACK);
				}
			}, 500L);
		}
	}

	/**
	 * Sends an add request for this one user. On success it sets inContactList to "Y", refreshes
	 * the list and reloads the friend list with a PartnerAddCallback; on failure it shows
	 * add_fail. Whatever that outcome, it also looks the user up in ContactTable and starts a
	 * QueryPersonRequest, whose ContactSaveCallback2 is told whether a local account was found.
	 */
	public final void addContact(final UserProfile2 user)
	{
		// Call the contact API to add the user to contact list.
		ArrayList<UserProfile2> contacts = new ArrayList<UserProfile2>();
		contacts.add(user);
		AddContactApi request = new AddContactApi(getActivity(), serverUrl, accountName, contacts);
		request.listener = new AddContactApi.AddContactListener()
		{
			@Override
			public void onAddResult(Context context, boolean success)
			{
				if (success)
				{
					user.inContactList = "Y";
					resultAdapter.notifyDataSetChanged();

					// Force reload the contact list asynchronously
					MyFriendListRequest request = new MyFriendListRequest(context, serverUrl, accountName, null, true);
					request.listener = new PartnerAddCallback(AddressBookSearchFragment.this);
					request.sendRequest();
				}
				else
				{
					Toast.makeText(context, R.string.add_fail, Toast.LENGTH_SHORT).show();
				}
			}
		};
		request.addContacts();

		// Check if the user account exists
		ContactTable table = new ContactTable(getActivity(), 9);
		// The local lookup pairs companyId with accountId, and accountId is also the value sent to
		// QueryPersonRequest.
		String key = user.companyId;
		String phone = user.accountId;
		boolean localUser = table.getAccount(key, phone) != null; // The user already exists?

		// Asynchronously check if the user account exists.
		QueryPersonRequest query = new QueryPersonRequest(getActivity(), phone, serverUrl, accountName, false);
		query.task.showProgress = false;
		query.listener = new ContactSaveCallback2(AddressBookSearchFragment.this, localUser);
		query.queryPerson();
	};

	/**
	 * Backs the list with a plain ArrayList that search() replaces or appends to directly, so any
	 * change to items must be followed by notifyDataSetChanged.
	 */
	public class SearchResultAdapter extends BaseAdapter
	{
		public ArrayList<UserProfile2> items = new ArrayList<UserProfile2>();
		public Context context;

		public SearchResultAdapter(Context context)
		{
			this.context = context;
		}

		/**
		 * Empties the current list in place, so a list object that search() assigned from a result
		 * is emptied as well, then refreshes.
		 */
		public void clearItems(ArrayList<UserProfile2> items)
		{
			this.items.clear();
			notifyDataSetChanged();
		}

		@Override
		public int getCount()
		{
			return items.size();
		}

		@Override
		public Object getItem(int position)
		{
			return items.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent)
		{
			// Row views are recycled, so every field below, including visibility and the click
			// listener, is set again on each call.
			if (v == null)
			{
				LayoutInflater li = LayoutInflater.from(context);
				v = li.inflate(R.layout.fragment_addressbook_list, parent, false);
			}

			TextView txtNameCht = (TextView) v.findViewById(R.id.txtNameCht);
			TextView txtDepartment = (TextView) v.findViewById(R.id.txtDepartment);
			ImageView contactImage = (ImageView) v.findViewById(R.id.imageContact);
			final ImageView actionBtn = (ImageView) v.findViewById(R.id.btn_action);

			final UserProfile2 item = items.get(position);
			// The two names are joined with two spaces.
			txtNameCht.setText(item.chineseName + "  " + item.englishName);
			txtDepartment.setText(item.groupName);

			// Hide the action button in case where the user is already in contact list
			if (!item.isVisible() && item.dataType.equals("E"))
			{
				actionBtn.setVisibility(View.VISIBLE);
			}
			else
			{
				actionBtn.setVisibility(View.GONE);
			}
			actionBtn.setTag(position); // Use the index position in tag

			actionBtn.setImageResource(R.drawable.img_addhead);
			// The listener captures this row's item instead of reading the tag, so a recycled view
			// always adds the item it currently shows.
			actionBtn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					addContact(item);
				}
			});

			TextView txtEditable = (TextView) v.findViewById(R.id.txtEditable);
			if (item.dataType.equals("E")) // employee or group
			{
				// The text starts blank so a recycled row does not keep another item's text. The
				// first attachment marked as a description fills it, trimmed.
				txtEditable.setText("");
				txtEditable.setTextColor(-8355712);
				txtEditable.setVisibility(View.VISIBLE);

				UserProfile2.Attachment[] attachments = item.getAttachments();
				if (attachments != null)
				{
					for (UserProfile2.Attachment entry : attachments)
					{
						if (entry.isDescription())
						{
							txtEditable.setText(entry.content.trim());
							break;
						}
					}
				}
			}
			else
			{
				txtEditable.setVisibility(View.GONE);
			}

			// This comparison ignores case, so "e" gets the user icon here while the exact-match
			// checks above treat it as not "E".
			if (item.dataType.equalsIgnoreCase("E"))
			{
				contactImage.setImageResource(R.drawable.img_userdefaultimage_list);
			}
			else
			{
				contactImage.setImageResource(R.drawable.img_group_new);
			}

			return v;
		}

		@Override
		public boolean areAllItemsEnabled()
		{
			// Returning false makes ListView ask isEnabled for each position; BaseAdapter's
			// default isEnabled returns true, so rows stay clickable.
			return false;
		}

		@Override
		public boolean hasStableIds()
		{
			return true;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Cancels only an outstanding request and marks it finished, so nothing tries to cancel it
		// again.
		if (currentTask != null && !exhausted)
		{
			currentTask.cancelRequest();
			exhausted = true;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// The adapter is kept in a field and created only once, so it and its rows survive view
		// recreation.
		if (resultAdapter == null)
		{
			resultAdapter = new SearchResultAdapter(getActivity());
		}
		setListAdapter(resultAdapter);

		if (accountName == null)
		{
			accountName = AddressBookTabHostActivity.getCurrentUserId(getActivity());
			serverUrl = AddressBookTabHostActivity.getCompanyId(getActivity());
		}

		searchContainer = getView().findViewById(R.id.container_search);

		// The identity comparison detects a recreated view whose ListView is a new object.
		if (listView != getView().findViewById(android.R.id.list))
		{
			listView = (ListView) getView().findViewById(android.R.id.list);
			// A new list needs its own footer view.
			footerView = null;
		}

		if (footerView == null)
		{
			footerView = View.inflate(getActivity(), R.layout.listview_loadingmore_footer, null);
		}

		// In case where we are in middle of a search when the view was loaded
		if (listView.getFooterViewsCount() == 0 && searching)
		{
			listView.addFooterView(footerView, null, false);

			AppUtil.resetListAdapter(listView);

		}

		// Add a listener if the page reached end
		listView.setOnScrollListener(new InfiniteScrollListener(this));
	}

}
