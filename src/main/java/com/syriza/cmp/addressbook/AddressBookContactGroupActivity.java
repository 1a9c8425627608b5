/*
 * Shows the user's address-book groups with a text search, and opens group details or a
 * create-group screen. loadGroups fetches the list from the server into groups, the unfiltered
 * master list, and hands it to GroupListAdapter. The search button shows a filtered copy without
 * changing the master list. A result from the create screen (request 1) inserts the new group at
 * the top, and a result from the detail screen (request 2) triggers a full reload when marked
 * updated. Swipe, scroll and long-click listeners are attached to the layout and the list.
 */
package com.syriza.cmp.addressbook;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.contact.api.QueryGroupListApi;
import app.model.Registration;
import app.addressbook.ui.ContactGroupLongClickListener;
import app.addressbook.ui.ContactGroupScrollListener;
import app.addressbook.ui.ContactGroupStateListener;
import app.addressbook.ui.ContactGroupTabListener;

import com.syriza.cmp.freecall.R;
import com.syriza.cmp.library.SwipeTouchListener;

import java.util.ArrayList;
import java.util.Locale;
import java.util.stream.Collectors;

/**
 * Activity for group search
 */
public class AddressBookContactGroupActivity extends ListActivity {
    /**
     * Read from the launching Intent and forwarded to the group query and to every screen started
     * from here.
     */
    public String companyId;
    public String userCampId;
    public LinearLayout contactLayout;
    public ProgressBar progressBar;

    public boolean isLoading = false;
    public boolean atTop;
    /**
     * Master list of all loaded groups; the adapter holds either this same list or a filtered
     * copy.
     */
    public ArrayList<Registration> groups = new ArrayList<Registration>();
    public EditText searchText;
    public ListView listView;
    public TextView emptyView;
    public GroupListAdapter adapter;

    /**
     * Initializes the UI.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        Intent intent = getIntent();
        companyId = intent.getStringExtra("CompanyId");
        userCampId = intent.getStringExtra("UserCampId");

        setContentView(R.layout.fragment_addressbook_contact_search);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowHomeEnabled(false);

        contactLayout = (LinearLayout) findViewById(R.id.addressbookcontactLayout);
        progressBar = (ProgressBar) findViewById(R.id.addressbook_contact_reload);
        searchText = (EditText) findViewById(R.id.addressbook_contact_search_text);
        Button searchBtn = (Button) findViewById(R.id.addressbook_contact_search_btn);
        listView = (ListView) findViewById(android.R.id.list);
        emptyView = (TextView) findViewById(android.R.id.empty);

        // Change text for this query
        searchText.setHint(R.string.addressbook_personal_group_search_hint);
        emptyView.setText(R.string.title_emptydata_group);
        listView.setEmptyView(emptyView);
        listView.setOnItemLongClickListener(new ContactGroupLongClickListener(this));

        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String keyword = searchText.getText().toString();

                // Filtering runs only once groups are loaded. The keyword is trimmed only to test
                // for emptiness; the match uses it as typed, lowercased in Locale.US.
                if (adapter != null && groups != null && groups.size() > 0) {
                    if (keyword.trim().length() != 0) {
                        // A group is kept when its name or its code contains the keyword. Example:
                        // "sal" matches the name "Sales Team" and the code "SAL01". Null names and
                        // codes never match.
                        ArrayList<Registration> selectedGroups = groups.stream().filter(g-> (g.name!=null && g.name.toLowerCase(Locale.US).contains(keyword.toLowerCase(Locale.US))) || (g.code!=null && g.code.toLowerCase(Locale.US).contains(keyword.toLowerCase(Locale.US)))).collect(Collectors.toCollection(ArrayList::new));

                        adapter.setGroups(selectedGroups);
                    } else {
                        adapter.setGroups(groups);
                    }
                }
                // The keyboard is hidden only when some view has focus, because its window token
                // is needed.
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

                if(getCurrentFocus()!=null){
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });

        // The search listener checks adapter for null because it is set up before this line.
        adapter = new GroupListAdapter(this);
        setListAdapter(adapter);

        SwipeTouchListener touchListener2 = new SwipeTouchListener();
        touchListener2.consumed = true;
        touchListener2.listener = new ContactGroupTabListener(this);
        contactLayout.setOnTouchListener(touchListener2);

        SwipeTouchListener touchListener = new SwipeTouchListener();
        touchListener.listener = new ContactGroupStateListener(this);
        listView.setOnTouchListener(touchListener);
        listView.setOnScrollListener(new ContactGroupScrollListener(this));
        // Loads at once so the list is filled on first display.
        loadGroups();
    }

    /**
     * Queries all groups of the user from the server
     */
    public final void loadGroups(){
        // Clearing the search first keeps the shown list in step with the unfiltered list about to
        // arrive.
        searchText.setText("");
        // The views are looked up again if null, so this public method does not depend on onCreate
        // having assigned them.
        if (listView == null) listView = (ListView) findViewById(android.R.id.list);
        if(emptyView == null ) emptyView = (TextView) findViewById(android.R.id.empty);
        //--||Show loading message
        emptyView.setText(R.string.loading_data);
        listView.setEmptyView(emptyView);

        //--||Call api to query
        QueryGroupListApi fetchGroupsApi = new QueryGroupListApi(this, "Phonebook/QueryMyGroupList", companyId, userCampId, false);
        fetchGroupsApi.task.showProgress = true;
        fetchGroupsApi.listener = new QueryGroupListApi.GroupListListener() {
            @Override
            public void onGroupListReceived(Context context, ArrayList<Registration> grouplist) {
                // On success the adapter and groups share the same list instance, so later changes
                // to groups, such as the insert in onActivityResult, apply to both. A null list
                // means the query failed: the error text is shown and both lists are emptied.
                if (grouplist != null) {
                    emptyView.setText(R.string.title_emptydata_group);
                    adapter.setGroups(grouplist);
                    groups = grouplist;
                } else {
                    emptyView.setText(R.string.title_emptydata_error);
                    adapter.setGroups(null);
                    groups.clear();
                }
                // The progress bar is hidden in both cases.
                progressBar.setVisibility(View.GONE);
            }
        };
        fetchGroupsApi.fetchGroupList();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent idata) {
        // Only RESULT_OK results are handled. Request code 1 is the create screen and 2 is the
        // detail screen.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1: // Create group
                    if(idata!=null) {
                        String groupid = idata.getStringExtra("GroupId");
                        String group_ch = idata.getStringExtra("GroupNameCh");
                        String group_eng = idata.getStringExtra("GroupNameEng");
                        // Built from the returned id and the two names. The group is put first in
                        // the master list, and the search box is cleared because the adapter is
                        // given the full list again.
                        Registration created = new Registration(groupid,group_ch,group_eng, userCampId);
                        created.flag = "Y";
                        searchText.setText(""); // reset the search field
                        groups.add(0, created);
                        adapter.setGroups(groups);
                    }
                    break;
                case 2: // Reload the groups when the group was updated
                    if(idata!=null){
                        // Reloads only when the detail screen reports an update, which avoids a
                        // server round trip otherwise.
                        if(idata.getBooleanExtra("update",false)){
                            loadGroups();
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Inflates the options menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.addressbook_contact_add, menu);
        // Reuses the add-contact menu and relabels its add action for groups.
        menu.findItem(R.id.action_add_contact).setTitle(R.string.action_add_contact_group);
        return true;
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);
        // The item is taken from the list view, so a filtered list still opens the group that was
        // tapped. Editable comes from the group's flag, and the result returns under request code
        // 2.
        Registration group = (Registration) listView.getItemAtPosition(position);
        Intent intent = new Intent(this, AddressBookDetailActivity.class);
        intent.putExtra("CompanyId", companyId);
        intent.putExtra("UserCampId", userCampId);
        intent.putExtra("AddressBookSource", AddressBookDetailActivity.AddressBookSource.PERSONAL);
        intent.putExtra("AddressBookType", "G");
        intent.putExtra("GroupId", group.id);
        intent.putExtra("Editable", group.isFlagged());
        startActivityForResult(intent, 2);
    }


    /**
     * Actionbar listener
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                super.onBackPressed();
                return true;
            case R.id.action_add_contact:
                // Add contact group
                Intent intent = new Intent(this, AddressBookEditContactGroupActivity.class);
                intent.putExtra("CompanyId", companyId);
                intent.putExtra("UserCampId", userCampId);
                startActivityForResult(intent, 1);
                return true;
        }
        // Other items are reported as not handled.
        return false;
    }

    public static final int DEFAULT_FLAG = 0;


    /**
     * Adapter for group list view
     */
    public class GroupListAdapter extends BaseAdapter {

        public Context context;
        public ArrayList<Registration> groups = new ArrayList<Registration>();

        public GroupListAdapter(Context context) {
            this.context = context;
        }

        /**
         * Stores the given list by reference, not as a copy. Null instead empties the current
         * list, which may be the activity's master list when the two are shared.
         */
        public void setGroups(ArrayList<Registration> groups) {
            if (groups != null) {
                this.groups = groups;
                notifyDataSetChanged();
            } else {
                this.groups.clear();
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return groups.size();
        }

        @Override
        public Object getItem(int position) {
            return groups.get(position);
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

            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                view =  inflater.inflate(R.layout.fragment_addressbook_list, parent, false);
            }

            final Registration group = groups.get(position);

            ImageView img = (ImageView) view.findViewById(R.id.imageContact);
            img.setImageResource(R.drawable.img_group_new);

            TextView contactNameCht = (TextView) view.findViewById(R.id.txtNameCht);
            // Name and code are joined by two spaces; a null part appears as "null".
            contactNameCht.setText(group.name + "  " + group.code);

            TextView contactDepartment = (TextView) view.findViewById(R.id.txtDepartment);
            // The category is hidden when it is null or equals the current user's camp id,
            // ignoring case. Other values are shown with a share icon in blue.
            if (group.category==null || group.category.equalsIgnoreCase(userCampId)) {
                contactDepartment.setText("");
                contactDepartment.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            } else {
                contactDepartment.setText(group.category);
                contactDepartment.setCompoundDrawablesWithIntrinsicBounds(R.drawable.img_share, 0, 0, 0);
                contactDepartment.setTextColor(0xFF3FA9F5);
            }

            return view;
        }
    }


}
