/*
 * Shows the company address book as a list and lets the user search it, save entries locally and
 * sync it. When idle, the list shows top-level entries read from the local ContactTable. A search
 * goes to the server page by page when online, and each page is written back to the table;
 * offline, the table is searched after a short delay. Taps open detail or group screens, and
 * long-press starts a multi-select delete that is refused in search mode. The fields searchMode,
 * searchFinished, noMoreData and the lazily loaded userCampId/companyId are shared by all these
 * paths. onCreateView must run before onActivityCreated, and searches need both.
 */
package com.syriza.cmp.addressbook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.ActionMode;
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
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import com.syriza.cmp.freecall.R;

import com.syriza.cmp.library.SwipeTouchListener;

import app.contact.api.AddContactApi;
import app.contact.api.CompanySettingRequest;
import app.contact.api.EmployeeListRequest;
import app.contact.api.OffAddressBookListRequest;
import app.contact.api.PersonalSettingQuery;
import app.contact.api.UpdatePersonalSettingRequest;
import app.contacts.ContactTable;
import app.model.UserProfile2;
import freecall.api.QueryPersonRequest;
import app.model.ContactRecord;
import app.addressbook.ui.PartnerSaveCallback;
import app.addressbook.ui.PartnerSearchStateListener;
import app.addressbook.ui.PartnerStateListener;
import app.addressbook.ui.SyncCompleteListener;
import app.ui.AnalyticsLogger;
import app.ui.AppUtil;
import app.ui.PermissionUtils;
import app.ui.UserPreferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most state is kept in public fields, and several listeners are constructed with this fragment.
 * Anything changed here can therefore be touched from outside the class.
 */
public class AddressBookSearchFragment extends ListFragment {
    public static final int DUMMY_INDEX = 0;
    /**
     * Progress dialog shared by confirmSync and syncAddressBook. dismissSyncDialog sets it back to
     * null, so the next sync creates a fresh one.
     */
    public ProgressDialog syncDialog = null;
    public TextView emptyView;
    public EditText searchEdit;
    public View clearButton;
    public View searchContainer;
    public ListView listView;

    public ContactListAdapter contactAdapter;
    /**
     * Latest server search. It is cancelled only while searchFinished is false: when a new search
     * starts, when the text is emptied, or in onDestroy.
     */
    public EmployeeListRequest searchTask = null;
    public MultiChoiceCallback multiChoiceCallback;
    public boolean searchMode = false;//查詢模式下不要刪除多筆按鈕
    /**
     * Time of the last accepted list tap, used by the 500 ms debounce in onListItemClick; 0 means
     * no tap yet.
     */
    public long lastClickTime = 0L;

    public ProgressBar reloadProgress;
    /**
     * Set to false by searchContacts and back to true by its callback or a cancel. It tells the
     * cancel paths whether searchTask is still running.
     */
    public boolean searchFinished;

    /**
     * Loading-more footer, inflated in onActivityCreated. It is added for page 1 of a search and
     * removed after a short page, an offline search or resetSearchView.
     */
    public View footerView;
    /**
     * True once a page returned fewer than 10 rows or an offline search finished. It is reset only
     * when page 1 is requested.
     */
    public boolean noMoreData = false;

    /**
     * Filled lazily from AddressBookTabHostActivity at several entry points, because any of them
     * may run first.
     */
    public String userCampId;
    public String companyId;
    public boolean pendingRefresh = false;

    /**
     * Static entry point used by both the IME search action and the search button. It validates
     * the text, cancels any running search, enters search mode, clears the list and always asks
     * for page 1 with a page size of 10.
     */
    public static void startSearch(AddressBookSearchFragment fragment,
        EditText editText) {
        // Trimming makes text made only of spaces count as empty.
        final String queryCriteria = editText.getText().toString().trim();
        if (queryCriteria.length() == 0) {
            editText.setError(fragment.getString(R.string.search_error));
            return;
        } else if(queryCriteria.length() == 1 && queryCriteria.charAt(0) < 256) {
        	editText.setError(fragment.getString(R.string.search_error_one_char));
        	return;
        } else {
            editText.setError(null);
        }
        // Only a request that has not yet called back is cancelled; a finished one is left alone.
        if(fragment.searchTask != null && !fragment.searchFinished) {
            fragment.searchTask.cancelRequest();
        }
        fragment.searchMode = true;
        // showLoading(true) empties the adapter, so old results vanish and the empty view shows
        // the loading text until the callback arrives.
        fragment.showLoading(true);
        fragment.searchContacts(1, 10, queryCriteria);
        // The keyboard is hidden only when some view has focus, because getCurrentFocus can return
        // null.
        final InputMethodManager inputMethodManager = (InputMethodManager)fragment.getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        final View view = fragment.getActivity().getCurrentFocus();
        if(view != null) {
            inputMethodManager.hideSoftInputFromWindow(
                    view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        AnalyticsLogger.logEvent(fragment.getActivity(), fragment.userCampId, "AddressBook", "CompanySearch", queryCriteria);
    }
    
    /**
     * Handles a tap on a list row. Employee rows ("E") open the detail screen; any other type is
     * treated as a group and opens the member list. The debounce compares against the last
     * accepted tap only: taps at 1000, 1300 and 1600 ms give accept, ignore (300 < 500), accept
     * (600).
     */
    @Override
    public void onListItemClick(ListView listView, View v, int position, long id) {
        long currentClickTime = System.currentTimeMillis();
        if(lastClickTime > 0 && currentClickTime - lastClickTime < 500L) {
            return;
        }
        lastClickTime = currentClickTime;

        if(userCampId == null) {
            userCampId = AddressBookTabHostActivity.getCurrentUserId(getActivity());
            companyId = AddressBookTabHostActivity.getCompanyId(getActivity());
        }
        final UserProfile2 item = (UserProfile2)listView.getItemAtPosition(position);

        // Only the user's own entry (accountId equal to userCampId, ignoring case) fetches a fresh
        // personal setting before opening detail. If that fetch returns null, the list item itself
        // is shown.
        if(item.dataType.equals("E")) {
            if(item.accountId.equalsIgnoreCase(userCampId)) {
                PersonalSettingQuery request = new PersonalSettingQuery(
                        getActivity(), item.companyId, item.accountId, true);
                request.listener = new PersonalSettingQuery.PersonalSettingListener() {
                    @Override
                    public void onSettingReceived(Context context, UserProfile2 profile) {
                        if(profile != null) {
                            openDetail(profile);
                        } else {
                            // Open detail with the original data item
                            openDetail(item);
                        }
                    }
                };
                // openDetail runs later, from the listener, not before this call returns.
                request.fetchPersonalSetting();
            } else {
                openDetail(item);
            }
        } else {
            // Group
            if(userCampId == null) {
                userCampId = AddressBookTabHostActivity.getCurrentUserId(getActivity());
                companyId = AddressBookTabHostActivity.getCompanyId(getActivity());
            }
            // The group screen gets saved status N while in search mode and Y otherwise, the same
            // rule openDetail uses.
            Bundle args = new Bundle();
            args.putSerializable("AddressBookSource", AddressBookDetailActivity.AddressBookSource.COMPANY);
    	    args.putString("DataType", item.dataType);
            args.putString("PartnerCompanyId", item.companyId);
            args.putString("GroupCode", item.groupCod);
            args.putString("CompanyId", companyId);
            args.putString("UserCampId", userCampId);
            if(searchMode) {
                args.putSerializable("AddressBookSavedStatus", AddressBookDetailActivity.AddressBookSavedStatus.N);
            } else {
                args.putSerializable("AddressBookSavedStatus", AddressBookDetailActivity.AddressBookSavedStatus.Y);
            }
    	    Intent i = new Intent(this.getActivity(), AddressGroupMemberActivity.class);
    	    i.putExtras(args);
    	    startActivity(i);
        }
    }

    /**
     * Loads one page of results for queryCriteria. page is 1-based, and page 1 resets the footer
     * and noMoreData. listView and footerView must already be set by onActivityCreated. Online,
     * the server is asked and each result is also stored in the local table. Offline, the whole
     * local match list is shown at once, with no paging.
     */
    public void searchContacts(final int page, final int pageSize, final String queryCriteria) {
        searchFinished = false;
        // The footer is added only when none is present, so repeated page-1 searches do not stack
        // footers; resetListAdapter is called after each addition.
        if(page == 1 && listView.getFooterViewsCount() == 0) {
            listView.addFooterView(footerView, null, false);
            AppUtil.resetListAdapter(listView);
        }
        if(page == 1) {
        	noMoreData = false;
        }

        final Activity activity = getActivity();
        // One table handle is created before the branch and captured by both the server callback
        // and the delayed offline search.
        final ContactTable table = new ContactTable(activity, 4);
        if(AppUtil.isNetworkConnected(activity)) {
            // While the request is in flight, the empty view shows title2 in red; the callback
            // switches it to query_no_data in black.
            emptyView.setText(R.string.addressbook_offline_search_title2);
            emptyView.setTextColor(Color.RED);

            if(userCampId == null) {
                userCampId = AddressBookTabHostActivity.getCurrentUserId(getActivity());
                companyId = AddressBookTabHostActivity.getCompanyId(getActivity());
            }

            searchTask = new EmployeeListRequest(activity,
                    companyId, userCampId,
                    queryCriteria, null, null,
                    null, null, page, pageSize, null, false);
            searchTask.task.showProgress = true;
            searchTask.callback = new EmployeeListRequest.EmployeeListCallback() {
                @Override
                public void onEmployeesLoaded(Context context, ArrayList<UserProfile2> result, String errorCode) {
                    // searchFinished is set first, so a cancel arriving after this point is
                    // skipped.
                    searchFinished = true;
                    if(reloadProgress != null) {
                        reloadProgress.setVisibility(View.GONE);
                    }
                    if(emptyView == null) {
                        emptyView = (TextView)(getView().findViewById(android.R.id.empty));
                    }
                    emptyView.setText(R.string.query_no_data);
                    emptyView.setTextColor(Color.BLACK);
                    // The page size 10 from startSearch is assumed here. A page of 7 rows sets
                    // noMoreData and drops the footer; a full page of 10 keeps it. A null result
                    // changes neither.
                    if(result != null && result.size() < 10) {
		                noMoreData = true;
		                if(listView.getFooterViewsCount() > 0) {
		                    listView.removeFooterView(footerView);
		                }
                    }
                    // Adapter updates happen only while the fragment still has a view.
                    if(getView() != null && contactAdapter != null) {
                        // Page 1 replaces the list, and a null or empty result clears it. Later
                        // pages append to adapter.items and then notify.
                        if(page == 1) {
                            if(result != null && result.size() > 0) {
                                contactAdapter.setItems(result);
                            } else {
                                contactAdapter.setItems(null);
                            }
                        } else {
                            if(result != null) { contactAdapter.items.addAll(result); }
                            contactAdapter.notifyDataSetChanged();
                        }

                        // A non-null errorCode is shown to the user as a long toast.
                        if(errorCode != null) {
                            Toast.makeText(context, errorCode, Toast.LENGTH_LONG).show();
                        }
                    }
                    // The result is handed to updateEmployeeList even when the view is gone.
                    if(table != null) { table.updateEmployeeList(result); }
                }
            };
            searchTask.loadEmployees();
        } else {
            emptyView.setText(R.string.addressbook_offline_search_title3);
            emptyView.setTextColor(Color.RED);
            // Offline: the red title3 message stays for 500 ms, then the local table is searched
            // on the UI thread.
            emptyView.postDelayed(new Runnable() {
            	@Override
                public void run() {
	            	emptyView.setText(R.string.addressbook_offline_search_title1);
	                emptyView.setTextColor(Color.BLACK);
	                // The full set of local matches replaces the list, so there is nothing more to
	                // page: noMoreData is set and the footer removed.
	                ArrayList<UserProfile2> employees = table.searchEmployees(queryCriteria);
                    contactAdapter.items = employees;
                    contactAdapter.notifyDataSetChanged();
                    noMoreData = true;
                    if(listView.getFooterViewsCount() > 0) {
                        listView.removeFooterView(footerView);
                    }
                    if(reloadProgress != null) {
                        reloadProgress.setVisibility(View.GONE);
                    }
            	}
            }, 500/* 0.5 seconds */);
        }
    }

    /**
     * Action-mode callback for multi-select delete. Its active flag makes the adapter show
     * checkboxes instead of row buttons, and actionMode is kept so onDestroy and
     * setUserVisibleHint can finish the mode.
     */
    public class MultiChoiceCallback implements AbsListView.MultiChoiceModeListener {
        public final AddressBookSearchFragment searchFragment = AddressBookSearchFragment.this;
        public ActionMode actionMode;
        public boolean active = false;

        /**
         * Shows the checked count followed by the action_bar_item_selected text, for example 3
         * checked rows give "3" plus that text. A count of 0 clears the subtitle.
         */
        public final void updateSubtitle(ActionMode mode) {
            if(getView() == null) { return; }
            int count = getListView().getCheckedItemCount();
            if(count != 0) {
                mode.setSubtitle(count + getActivity().
                        getString(R.string.action_bar_item_selected));
            } else {
                mode.setSubtitle(null);
            }
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            View contentView = getView();
            if(contentView == null) { return false; }
            switch(item.getItemId()) {
            case R.id.action_delete:
                ListView listView = getListView();
                // The adapter's ids are positions with stable ids, so each checked id is an
                // adapter position. The inner scan finds the ListView position whose id matches;
                // ids with no match are skipped. Checked ids {2, 5} collect the rows whose id is 2
                // and 5.
                long[] lArray = listView.getCheckedItemIds();
                if(lArray != null && lArray.length > 0) {
                    ArrayList<UserProfile2> deleteList = new ArrayList<UserProfile2>();
                    // The long ids are narrowed to int before matching, since they come from int
                    // positions.
                    int[] iArray = new int[lArray.length];
                    for(int i = 0; i < lArray.length; i++) {
                        iArray[i] = (int)lArray[i];
                    }
                    for(int i = 0; i < iArray.length; i++) {
                        int position = -1;
                        // Get the (actual) position of the ListView
                        for(int j = 0; j < listView.getCount(); j++) {
                            if(listView.getItemIdAtPosition(j) == iArray[i]) {
                                position = j;
                                break;
                            }
                        }
                        if(position != -1) {
                            deleteList.add((UserProfile2)listView.getItemAtPosition(position));
                        }
                    }

                    // Deletion runs only in DeleteContactsClickListener when OK is pressed. Cancel
                    // closes the dialog but leaves the selection and the action mode open.
                    new AlertDialog.Builder(getActivity())
                        .setIconAttribute(android.R.attr.alertDialogIcon)
                        .setTitle(R.string.delete_confirm)
                        .setPositiveButton(android.R.string.ok, new DeleteContactsClickListener(this, deleteList, mode))
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
                } else {
                    // With nothing checked, the delete_count text is shown followed by 0, and the
                    // mode is closed.
                    String message = getActivity().getResources().getString(
                            R.string.delete_count) + 0;
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                    mode.finish();
                }
                break;
            case R.id.action_selectall:
                // Checks every position from 0 to getCount()-1 and stays in action mode.
                for(int i = 0; i < getListView().getCount(); i++) {
                    getListView().setItemChecked(i, true);
                }
                break;
            case R.id.action_clearselect:
                getListView().clearChoices();
                getListView().requestLayout();
                mode.finish();
                break;
            }
            return true;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        	if(searchMode) {
        		return false;
        	}
            getActivity().getMenuInflater().inflate(R.menu.select_delete, menu);
            // active is set before updateSubtitle, and the mode is stored so other lifecycle code
            // can finish it.
            this.active = true;
            updateSubtitle(mode);
            actionMode = mode;
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing active makes rows bound afterwards hide their checkboxes again.
            this.active = false;
            actionMode = null;
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode,
                int position, long id, boolean checked) {
            updateSubtitle(mode);
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return true;
        }
    }

    /**
     * Backs the list with an ArrayList of UserProfile2. Row ids equal positions and are declared
     * stable, which the delete flow relies on to map checked ids back to rows. Row appearance
     * depends on searchMode, the entry's dataType and whether action mode is active.
     */
    public class ContactListAdapter extends BaseAdapter {
    	public Context context;
        /**
         * Public and changed directly by searchContacts (addAll, reassignment). Callers must call
         * notifyDataSetChanged themselves in those cases.
         */
        public ArrayList<UserProfile2> items = new ArrayList<UserProfile2>();

        public ContactListAdapter(Context context) {
            this.context = context;
        }

        /**
         * A null result clears the current list in place. A non-null one is adopted as the same
         * list object, so later addAll calls on items grow the caller's list too.
         */
        public void setItems(ArrayList<UserProfile2> result) {
            if(result == null) {
                items.clear();
            } else {
                items = result;
            }
            notifyDataSetChanged();
        }

        /**
         * The accountId match ignores case, and only the first matching row changes. A null or empty
         * id changes nothing.
         */
        public void updateItemNote(String userCampId, String note) {
            if(userCampId == null || userCampId.length() <= 0) {
                return;
            }

            for(UserProfile2 item : items) {
                if(userCampId.equalsIgnoreCase(item.accountId)) {
                    // Only the note field of the entry is changed; no redraw is requested here.
                    item.contactInfoString = note;
                    return;
                }
            }
        }

        @Override
        public int getCount() {return items.size();}

        @Override
        public Object getItem(int position) {return items.get(position);}

        /**
         * The id is the position itself, for example the third row has id 2.
         */
        @Override
        public long getItemId(int position) {return position;}

        @Override
        public boolean hasStableIds() { return true; }

        @Override
        public boolean areAllItemsEnabled() { return false; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if(convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.fragment_addressbook_list, parent,
                        false);
            }

            TextView m_statusName = (TextView)convertView.findViewById(R.id.txtNameCht);
            TextView m_statement = (TextView)convertView.findViewById(R.id.txtDepartment);
            ImageView contactImage = (ImageView)convertView.findViewById(R.id.imageContact);
            ImageView val_status = (ImageView)convertView.findViewById(R.id.btn_action);
            CheckBox checkBox = (CheckBox)convertView.findViewById(R.id.checkBox1);

            UserProfile2 item = items.get(position);
            // The first line joins the two names with two spaces; the second shows the group name.
            m_statusName.setText(item.chineseName + "  " + item.englishName);
            m_statement.setText(item.groupName);

            val_status.setVisibility(View.VISIBLE);
            // The position tag lets ItemActionClickListener read the entry from the adapter at
            // click time.
            val_status.setTag(Integer.valueOf(position));
            // In search mode, every row gets the add button with the action dialog. Otherwise "E"
            // rows hide the button, and other rows get an info button that opens the detail
            // screen.
            if(searchMode) {
                val_status.setImageResource(R.drawable.img_addhead);
                val_status.setVisibility(View.VISIBLE);
                val_status.setOnClickListener(new ItemActionClickListener(this, item, val_status));
        	} else {
	        	if(item.dataType.equals("E")) {
	        		val_status.setVisibility(View.GONE);
	        	} else {
	        		val_status.setImageResource(R.drawable.img_actions_info);
	        		val_status.setVisibility(View.VISIBLE);
	                val_status.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							openDetail(item);
						}
					});
	        	}
        	}

            // Action mode overrides the choices above: the checkbox shows and the row button is
            // hidden for every row.
            if(multiChoiceCallback.active) {
                checkBox.setVisibility(View.VISIBLE);
                val_status.setVisibility(View.GONE);
            } else {
                checkBox.setVisibility(View.GONE);
            }

            // For "E" rows, the third line shows the trimmed content of the first description
            // attachment, or stays empty in gray if there is none. Other rows hide it.
            TextView attachView = (TextView)convertView.findViewById(R.id.txtEditable);
            if(item.dataType.equals("E")) {
                attachView.setText("");
                attachView.setTextColor(Color.GRAY);
                attachView.setVisibility(View.VISIBLE);
                UserProfile2.Attachment[] attachments = item.getAttachments();
                if(attachments != null) {
                    for(UserProfile2.Attachment attachment : attachments) {
                        if(attachment.isDescription()) {
                            attachView.setText(attachment.content.trim());
                            break;
                        }
                    }
                }
            } else {
                attachView.setVisibility(View.GONE);
            }

            // The image choice compares the type ignoring case, unlike the equals checks above.
            if(item.dataType.equalsIgnoreCase("E")) {
                contactImage.setImageResource(R.drawable.img_userdefaultimage_list);
            } else {
                contactImage.setImageResource(R.drawable.img_group_new);
            }
            return convertView;
        }
    }

    /**
     * Click handler for the row button in search mode. It shows a single-choice dialog whose
     * entries come from one of three array resources. Choice 0 saves the entry to the local table;
     * choice 1 either adds it as a contact or opens its detail.
     */
    public class ItemActionClickListener implements View.OnClickListener {
    	public final UserProfile2 item;
    	public final ContactListAdapter adapter;
    	public final ImageView imageView;
    	
    	public ItemActionClickListener(final ContactListAdapter adapter, final UserProfile2 item,
    			final ImageView imageView) {
    		this.adapter = adapter;
    		this.item = item;
    		this.imageView = imageView;
    	}
    	
    	@Override
        public void onClick(final View v) {
    		// "E" entries with isVisible() true get the _isContact array, other "E" entries get
    		// the employee array, and every other type gets the group array.
    		final int actions;
    		if(item.dataType.equals("E")) {
                if(item.isVisible()) {
                    actions = R.array.addressbook_offline_action_employee_isContact;
                } else {
                    actions = R.array.addressbook_offline_action_employee;
                }
            } else {
	        	actions = R.array.addressbook_offline_action_group;
        	}
            new AlertDialog.Builder(adapter.context)
                .setSingleChoiceItems(actions, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                        case 0: {
                        	final ContactTable table = new ContactTable(adapter.context, 4);
                            final int result;
                            final boolean flag;
                            // The entry is read again from the adapter using the position stored
                            // in the button's tag.
                            UserProfile2 employee = adapter.items.get((Integer)imageView.getTag());
                            // An existing row (looked up by employeeId with "") is updated,
                            // otherwise a new one is inserted; flag records which branch ran. An
                            // update returning 1 shows saved_already, and an insert returning 0
                            // shows save_failed.
                            if(table.getEmployee(employee.employeeId, "") != null) {
                                result = table.updateByEmployeeAndParentLevel(employee, "");
                                flag = true;
                            } else {
                                result = table.insertEmployee(employee, "");
                                flag = false;
                            }

                            if(result > 0) {
                            	// Clearing the text fires the TextWatcher in onCreateView. That
                            	// leaves search mode and reloads the top-level list through
                            	// resetSearchView.
                            	searchEdit.setText("");
                                if(flag) {
                                    Toast.makeText(getActivity(), getString(
                                            R.string.addressbook_offline_saved_already), Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(adapter.context, getString(
                                            R.string.addressbook_offline_saved), Toast.LENGTH_SHORT).show();
                                }
                                // Non-"E" entries request their member list, with page and size 0,
                                // and pass it to GroupListRefresher. "E" entries instead fetch the
                                // person's details, with updateOnly false so the account row is
                                // inserted or updated.
                                if(!employee.dataType.equals("E")) { //群組成員
                	            	final EmployeeListRequest request = new EmployeeListRequest(
                	            			getActivity(),
                                            companyId,
                                            userCampId,
                                            null, null, null,
                                            employee.employeeId, employee.companyId,
                                            0, 0, employee.dataType, false);
                	                request.callback = new GroupListRefresher(adapter, table, employee);
                	                request.loadEmployees();
                                } else {
                                    syncContactDetails(employee.companyId, employee.accountId, false);
                                }
                            } else {
                                // When the row already existed, the message is saved_already even
                                // though the update returned 0.
                                if(flag) {
                                    Toast.makeText(getActivity(), getString(
                                            R.string.addressbook_offline_saved_already), Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(adapter.context, getString(
                                            R.string.addressbook_offline_save_failed), Toast.LENGTH_SHORT).show();
                                }
                            }
                            break;
                        }
                        case 1: {
                        	// Only the plain employee array adds a contact here; for the isContact
                        	// and group arrays, choice 1 opens the detail screen. This branch uses
                        	// the item field, not the tag.
                        	if(actions == R.array.addressbook_offline_action_employee) {
                                addContact(item);
                            } else {
                                openDetail(item);
                            }
                        }
                        break;
                        }
                        // Any other index only dismisses the dialog.
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
        }
    }

    /**
     * Sends a one-element list to AddContactApi, with PartnerSaveCallback handling the reply. It
     * then starts the detail sync right away, without waiting for that reply.
     */
    private void addContact(final UserProfile2 contact) {
        ArrayList<UserProfile2> contactInfoArgs = new ArrayList<UserProfile2>();
        contactInfoArgs.add(contact);
        AddContactApi api = new AddContactApi(getActivity(),
            companyId, userCampId, contactInfoArgs);
        api.listener = new PartnerSaveCallback(this);
        api.addContacts();

        syncContactDetails(contact.companyId, contact.accountId, false);
    }

    /**
     * Fetches a person's record and writes it to ContactTable(…, 9). partnerId is used only for
     * the local lookup; the request itself uses the fragment's companyId. With updateOnly true, an
     * account not already stored is skipped, so openDetail only refreshes known rows while
     * addContact (false) can insert.
     */
    public final void syncContactDetails(String partnerId, String empId,
        boolean updateOnly) {
        ContactTable table = new ContactTable(
                getActivity(), 9);
        // hasUser is captured before the request, so the callback chooses update or insert from
        // the state at call time.
        boolean hasUser = table.getAccount(partnerId, empId) != null;
        if(updateOnly && !hasUser) {
            return;
        }
        QueryPersonRequest request = new QueryPersonRequest(getActivity(),
            empId, companyId, userCampId, false);
        request.task.showProgress = false;
        request.listener = new QueryPersonRequest.PersonListener() {
            @Override
            public void onPerson(Context context, ContactRecord record) {
                if(record != null) {
                    ContactTable table = new ContactTable(context, 9);
                    if(hasUser) {
                        table.updateAccountInfo(record);
                    } else {
                        table.insertAccount(record);
                    }
                }
            }
        };
        request.queryPerson();
    }

    /**
     * Returns the screen to its idle state: title1 in black, the top-level entries from the local
     * table, no footer, and the reload progress hidden one second later if it was showing.
     */
    public final void resetSearchView() {
        if(emptyView == null) {
            emptyView = (TextView)(getView().findViewById(android.R.id.empty));
        }
        if(emptyView != null) {
	        // To clear the empty list view.
	        emptyView.setText(R.string.addressbook_offline_search_title1);
	        emptyView.setTextColor(Color.BLACK);
        }

        final ContactTable table = new ContactTable(
                getActivity(), 4);
        // setItems clears the list when the table returns null.
        this.contactAdapter.setItems(table.getTopLevelEmployees());

        // To clear the load more view
        if(listView != null && listView.getFooterViewsCount() > 0) {
            listView.removeFooterView(footerView);
        }

        if(reloadProgress != null && reloadProgress.getVisibility() == View.VISIBLE) {
            reloadProgress.postDelayed(new Runnable() {
                @Override
                public void run() {
                    reloadProgress.setVisibility(View.GONE);
                }
            }, 1000/* 1 second */);
        }
    }

    /**
     * Opens the detail screen for one entry. In search mode it passes saved status N and first
     * refreshes the stored row if one exists; otherwise it passes Y. "E" entries also refresh
     * account details, but only for accounts already stored.
     */
    public final void openDetail(final UserProfile2 item) {
        Intent i = new Intent(getActivity(), AddressBookDetailActivity.class);
        i.putExtra("UserCampId", userCampId);
        i.putExtra("CompanyId", companyId);
        i.putExtra("AddressBookSource", AddressBookDetailActivity.AddressBookSource.COMPANY);
        i.putExtra("AddressBookType", item.dataType);
        if(searchMode) {
            i.putExtra("AddressBookSavedStatus", AddressBookDetailActivity.AddressBookSavedStatus.N);
            final ContactTable table = new ContactTable(this.getActivity(), 4);
            if(table.getEmployee(item.employeeId, "") != null) {
            	table.updateByEmployeeAndParentLevel(item, "");
            }
        } else {
            i.putExtra("AddressBookSavedStatus", AddressBookDetailActivity.AddressBookSavedStatus.Y);
        }
        if(item.dataType.equals("E")) {
            syncContactDetails(item.companyId, item.accountId, true);
        }
        ContactTable contactsTable = new ContactTable(this.getActivity(), 6);
		// inContactList is set on the item itself before it is passed in the intent.
		if (contactsTable.hasCampaignEntry(item)) {
			item.inContactList = "Y";
		} else {
			item.inContactList = "N";
		}
        i.putExtra(UserProfile2.class.getName(), item);
        // Request code 10 is handled in onActivityResult, which writes the returned note into the
        // matching list row.
        startActivityForResult(i, 10);
    }

	/**
	 * The empty view shows the loading text. With clear set, the list is emptied so that text is
	 * what the user sees.
	 */
	public final void showLoading(boolean clear) {
		if (emptyView == null) {
			emptyView = (TextView) (getView().findViewById(android.R.id.empty));
		}
		emptyView.setText(R.string.loading_data);
		emptyView.setTextColor(Color.BLACK);
		if(clear) contactAdapter.setItems(null);
	}

    /**
     * Finishes setup after onCreateView. It ensures the ids, creates the adapter once (and resets
     * the list that first time), attaches it, finds the views, inflates the footer, and installs
     * the touch and paging listeners.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if(userCampId == null) {
            userCampId = AddressBookTabHostActivity.getCurrentUserId(getActivity());
            companyId = AddressBookTabHostActivity.getCompanyId(getActivity());
        }
        AnalyticsLogger.logOpenView(getActivity(), userCampId, "Company");

        // The adapter is built only on the first call. On a later view creation, the existing
        // adapter and its items are attached again.
        if(contactAdapter == null){
            contactAdapter = new ContactListAdapter(getActivity());
            resetSearchView();
        }
        setListAdapter(contactAdapter);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        searchContainer = getView().findViewById(R.id.container_search);
        listView = (ListView)getView().findViewById(android.R.id.list);
        reloadProgress = (ProgressBar)getView().findViewById(R.id.addressbook_reload_search);
        // A new footer is inflated on each call. It is added straight away only when a search was
        // active and the list has none.
        footerView = View.inflate(getActivity(), R.layout.listview_loadingmore_footer, null);
        if(listView.getFooterViewsCount() == 0 && searchMode) {
            listView.addFooterView(footerView, null, false);
            AppUtil.resetListAdapter(listView);
        }

        // The search container's listener is marked consumed and reports to PartnerStateListener.
        // The list gets a second SwipeTouchListener reporting to PartnerSearchStateListener.
        SwipeTouchListener scrollTouchListener = new SwipeTouchListener();
        scrollTouchListener.listener = new PartnerStateListener(this);
        scrollTouchListener.consumed = true;
        searchContainer.setOnTouchListener(scrollTouchListener);

        scrollTouchListener = new SwipeTouchListener();
        scrollTouchListener.listener = new PartnerSearchStateListener(this);
        listView.setOnTouchListener(scrollTouchListener);
        // PagingScrollListener receives the fragment itself.
        listView.setOnScrollListener(new PagingScrollListener(this));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 0 && resultCode == android.app.Activity.RESULT_OK){
            if(data != null){
                String returnedNote = data.getStringExtra("ContactInfoString");
                if(returnedNote != null){

                    if(userCampId == null) {
                        userCampId = AddressBookTabHostActivity.getCurrentUserId(getActivity());
                        companyId = AddressBookTabHostActivity.getCompanyId(getActivity());
                    }

                    final String contactInfo = returnedNote;// 因為要給inner class用
                    UpdatePersonalSettingRequest upReq = new UpdatePersonalSettingRequest(getActivity(),
                            companyId, userCampId, UserProfile2.parseAttachments(returnedNote), true);
                            upReq.listener = new UpdatePersonalSettingRequest.UpdatePersonalSettingCallback() {
						@Override
						public void onUpdated(Context context, boolean result) {
							if(result){
                                // The same note is written to two tables, ContactTable(…, 3) and
                                // ContactTable(…, 4), keyed by the user's own id.
                                ContactTable table = new ContactTable(context, 3);
                                table.updateContactInfo(userCampId, contactInfo);

                                table = new ContactTable(context, 4);
                                table.updateContactInfo(userCampId, contactInfo);

								if(contactAdapter != null){
									contactAdapter.updateItemNote(userCampId, contactInfo);
								}
                            } else {
                                // On failure, local data is left unchanged and only a toast is
                                // shown.
                                Toast.makeText(context, R.string.update_fail, Toast.LENGTH_SHORT).show();
                            }
						}
					};
                    upReq.sendRequest();
                }
            }
        } else if(requestCode == 10 && resultCode == android.app.Activity.RESULT_OK){
            if(data != null){
                String profile = data.getStringExtra("ContactInfoString");
                if(profile != null){
                    if(contactAdapter != null) {
                    	// Only userCampId is needed here, so companyId is not loaded.
                    	if(userCampId == null) {
                            userCampId = AddressBookTabHostActivity.getCurrentUserId(getActivity());
                        }
                        contactAdapter.updateItemNote(userCampId, profile);
                    }
                }
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if(this.getArguments() != null){
        	this.getArguments().getBoolean("IsFirstEnterAddressBook", false);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removing every item leaves the menu empty while this fragment is shown.
        menu.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(
            R.layout.fragment_addressbook_search, container, false);
        emptyView = (TextView)(view.findViewById(android.R.id.empty));
        emptyView.setText(R.string.addressbook_offline_search_title1);
        emptyView.setTextColor(Color.BLACK);
        ListView listView = (ListView)view.findViewById(android.R.id.list);
        // Modal multiple choice starts the action mode on long-press, which onCreateActionMode
        // refuses in search mode.
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(
                multiChoiceCallback = new MultiChoiceCallback());
        listView.setEmptyView(view.findViewById(android.R.id.empty));
        searchEdit = (EditText)(view.findViewById(R.id.search_edit_text));
        searchEdit.setHint(R.string.addressbook_personal_search_hint0);
        // Gaining focus shows title2 when online or title3 when offline, in red; losing focus
        // restores title1 in black.
        searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            	if(hasFocus){
                	if(AppUtil.isNetworkConnected(AddressBookSearchFragment.this.getActivity())){
	                	emptyView.setText(R.string.addressbook_offline_search_title2);
	                }else{
	                	emptyView.setText(R.string.addressbook_offline_search_title3);
	                }
                	emptyView.setTextColor(Color.RED);
                } else{
                	emptyView.setText(R.string.addressbook_offline_search_title1);
                	emptyView.setTextColor(Color.BLACK);
                }
            }
        });
        searchEdit.clearFocus();
        // Only the IME search action starts a search; any other action returns false and is left
        // to the system.
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                    KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    AddressBookSearchFragment.startSearch(AddressBookSearchFragment.this, (EditText)v);
                    handled = true;
                }
                return handled;
            }
        });
        Button searchButton = (Button)(view.findViewById(R.id.search_btn));
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	AddressBookSearchFragment.startSearch(AddressBookSearchFragment.this, searchEdit);
            }
        });

        clearButton = view.findViewById(R.id.delete_button);
        clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchEdit.setText("");
			}
		});

        // Typing never starts a search. Emptying the text cancels a running search, leaves search
        // mode and restores the idle list; INVISIBLE keeps the clear button's space in the layout.
        searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}
			@Override
			public void afterTextChanged(Editable arg0) {
				if(arg0.length() == 0){
					if(searchTask != null && !searchFinished) {
						searchTask.cancelRequest();
						searchFinished = true;
					}
					searchMode = false;
					resetSearchView();
					clearButton.setVisibility(View.INVISIBLE);
				} else {
					clearButton.setVisibility(View.VISIBLE);
				}
			}
		});
        return view;
    }

    @Override
    public void onDestroy() {
        if(multiChoiceCallback != null && multiChoiceCallback.actionMode != null) {
            multiChoiceCallback.actionMode.finish();
        }
        super.onDestroy();

        if(searchTask != null) {
            if(!searchFinished) {
                searchTask.cancelRequest();
                searchFinished = true;
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
        case R.id.action_sync_contact:
            confirmSync();
            return true;
        case R.id.action_edit_contact:
        	if(userCampId == null) {
                userCampId = AddressBookTabHostActivity.getCurrentUserId(getActivity());
                companyId = AddressBookTabHostActivity.getCompanyId(getActivity());
            }

        	Bundle args = new Bundle();
        	args.putString("UserCampId", userCampId);
        	args.putString("CompanyId", companyId);
        	// SearchKeyWord and CampId both carry the user's own id.
        	args.putString("SearchKeyWord", userCampId);
        	args.putString("CampId", userCampId);
        	args.putString("Action", "loadEmployee");
        	args.putBoolean("ReadOnly", true);
        	args.putBoolean("EditContactInfoMode", true);
            args.putSerializable("AddressBookSource", AddressBookDetailActivity.AddressBookSource.COMPANY);
        	args.putString("AddressBookType", "E");
        	Intent intent = new Intent(this.getActivity(), AddressBookDetailActivity.class);
        	intent.putExtras(args);
        	startActivityForResult(intent, 0);
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] perms, int[] grantResults) {
        if(requestCode == 190) {
        	if(!PermissionUtils.allGranted(grantResults)) {
        		Toast.makeText(getActivity(), R.string.alert_no_permission_location, Toast.LENGTH_SHORT).show();
        	}
        } else {
        	super.onRequestPermissionsResult(requestCode, perms, grantResults);
        }
    }

    /**
     * Asks before syncing; cancel does nothing. If the preference samllcompany_download_ok is
     * true, it shows a fresh sync dialog and loads the company setting, with SyncCompleteListener
     * handling the reply. Otherwise it starts the two-level sync at level "1".
     */
    public final void confirmSync() {
        /*
         * 產生詢問使用者是否同步的dialog
         */
        new AlertDialog.Builder(getActivity())
        .setIconAttribute(android.R.attr.alertDialogIcon)
        .setTitle(R.string.addressbook_offline_sync_confirm)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            	final UserPreferences up = new UserPreferences(getActivity());
            	if(up.preferences.getBoolean("samllcompany_download_ok", false)){
            		if(syncDialog == null) {
            			syncDialog = ProgressDialog.show(getActivity(), null, getString(R.string.process_message_sync));
                	} else {
                		dismissSyncDialog();
                		syncDialog = ProgressDialog.show(getActivity(), null, getString(R.string.process_message_sync));
                	}

            		final CompanySettingRequest request =
            			new CompanySettingRequest(getActivity(), companyId, false);
            		request.callback = new SyncCompleteListener(AddressBookSearchFragment.this);
            		request.task.showProgress = true;
            		request.loadCompanySetting();
            	}else{
            		syncAddressBook("1");
            	}
            }
        })
        .setNegativeButton(android.R.string.cancel, null)
        .show();
    }

    /**
     * Safe to call repeatedly: it returns at once once the field is null.
     */
    public final void dismissSyncDialog() {
        if(syncDialog != null){
            syncDialog.dismiss();
            syncDialog = null;
        }
    }

    /**
     * When the panel is hidden, close the action mode.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if(!isVisibleToUser &&
                multiChoiceCallback != null &&
                multiChoiceCallback.actionMode != null) {
            multiChoiceCallback.actionMode.finish();
        }
    }
    
    /**
     * Two-pass sync. Level "1" sends the stored top-level entries, replaces them with the returned
     * list and then runs level "2". Level "2" sends the stored rows whose parentLevel is not empty
     * and replaces those. Any other dataLevel value follows the level-2 path for selection, but
     * the callback neither recurses nor dismisses the dialog.
     */
    public final void syncAddressBook(final String dataLevel){
    	// A dialog is created when none exists. At level 1 a new one is shown if the old one was
    	// hidden, while level 2 keeps the dialog from level 1.
    	if(syncDialog == null) {
			syncDialog = ProgressDialog.show(getActivity(), null, getString(R.string.process_message_sync));
    	} else if(dataLevel.equals("1")){
    		if(!syncDialog.isShowing()){
    			syncDialog = ProgressDialog.show(getActivity(), null, getString(R.string.process_message_sync));
    		}
    	}
    	
    	final ArrayList<UserProfile2> contacts;
    	final ContactTable table = new ContactTable(getActivity(), 4);
    	if(dataLevel.equals("1")){
    		contacts = table.getTopLevelEmployees();
    	} else {
    		contacts = table.queryEmployees("parentLevel != '' ", null);
    	}
		// With nothing to send, the dialog is closed. Only level 1 shows a no-data toast, so an
		// empty level 2 ends silently.
		if(contacts == null || contacts.size() == 0){
			dismissSyncDialog();
			if(dataLevel.equals("1")){
				Toast.makeText(getActivity(), getString(R.string.addressbook_offline_no_data), Toast.LENGTH_LONG).show();
			}
    		return;
    	}

		// The body holds the ids plus one object per entry, with its company, employee id, type,
		// level and locale. A JSONException is only printed, and the request is still sent with
		// whatever was filled in.
		JSONObject contactDetails = new JSONObject();
        try {
        	contactDetails.put("CompanyId", companyId);
            contactDetails.put("UserCampId", userCampId);
            
            JSONArray contactDetail = new JSONArray();
            for(final UserProfile2 contact : contacts) {
            	JSONObject contactdetail = new JSONObject();
                contactdetail.put("ContactCompanyId", contact.companyId);
                contactdetail.put("ContactEmployeeId", contact.employeeId);
                contactdetail.put("DataType", contact.dataType);
                contactdetail.put("DataLevel", dataLevel);
                contactdetail.put("Language", AppUtil.getDefaultLocale());
                contactDetail.put(contactdetail);
            }
            contactDetails.put("ListOffAddressBook", contactDetail);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        final OffAddressBookListRequest request = 
            	new OffAddressBookListRequest(getActivity(), companyId, userCampId, 
            		contactDetails, dataLevel, false);
        request.listener = new OffAddressBookListRequest.OffAddressBookCallback(){

			@Override
			public void onListLoaded(Context context, ArrayList<UserProfile2> partners) {
				// A non-null reply deletes exactly the entries that were sent and inserts the
				// returned ones. For example, sending 3 top-level rows and getting 5 back leaves
				// those 5 in their place before level 2 starts. A null reply closes the dialog and
				// stops the chain.
				if(partners != null) {
					table.deleteEmployees(contacts, false);
					
					table.insertEmployees(partners, null);
					if(dataLevel.equals("1")){
        				syncAddressBook("2");
        			}
				}else{
					dismissSyncDialog();
				}
				
				// Level 2 closes the dialog after any reply, null or not.
				if(dataLevel.equals("2")){
					dismissSyncDialog();
				}
			}
		};
        // The form parameters are taken from the request's own fields, and the loading text is
        // shown while the request runs.
        ArrayList parameters = new ArrayList<>();
        parameters.add(new Pair("CompanyId", request.companyId));
        parameters.add(new Pair("UserCampId", request.campId));
        parameters.add(new Pair("ListOffAddressBook", request.searchParams));
        parameters.add(new Pair("Language", AppUtil.getDefaultLocale()));
        request.sendJsonRequest(parameters, request.context.getResources()
                .getString(R.string.loading_data), null);
        
    }
}
