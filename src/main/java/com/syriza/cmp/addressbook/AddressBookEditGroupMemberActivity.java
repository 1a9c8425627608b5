/*
 * Edits the member list of a personal group, or its share-member list, chosen by GroupMemberType.
 * The list adapter shows the current members with remove buttons. The search box fills a dropdown
 * of candidates through searchMembers, which shows a loading row and then sends a friend-list or
 * employee-list request with a callback. Picking a suggestion in onItemClick adds it to the top of
 * the member list unless its id is already there. memberAdapter.items is the shared member state
 * that the remove button and onItemClick change.
 */
package com.syriza.cmp.addressbook;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;

import com.syriza.cmp.addressbook.AddressGroupMemberActivity.GroupMemberAdapter;
import com.syriza.cmp.addressbook.AddressGroupMemberActivity.GroupMemberType;
import com.syriza.cmp.freecall.R;
import com.syriza.cmp.library.InstantAutoCompleteTextView;

import app.contact.api.CompanyEmployeeListRequest;
import app.contact.api.MyFriendListRequest;
import app.ui.ContactItem;
import app.model.UserInfo;
import app.model.UserProfile2;
import app.addressbook.ui.EditGroupMemberClickListener;
import app.addressbook.ui.EditGroupMemberKeyListener;

import java.util.ArrayList;

public class AddressBookEditGroupMemberActivity extends ListActivity implements AdapterView.OnItemClickListener
{
    /**
     * Member list adapter that adds a remove button to verified rows. One shared listener finds
     * the row through the position stored in the button's tag.
     */
    public class MemberRemoveAdapter extends GroupMemberAdapter
    {
        public View.OnClickListener removeClickListener = new View.OnClickListener() {
            @Override public void onClick(View v)
            {
                // The tag is set in getView. The bounds check ignores a tag left over from a row
                // beyond the current end of the list.
                int position = (int)v.getTag();
                
                if (position < items.size())
                {
                    items.remove(position);
                    notifyDataSetChanged();
                }
            }
        };


        public MemberRemoveAdapter(Context context)
        {
            super(context);
        }

        @Override
        public boolean hasStableIds()
        {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view = super.getView(position, convertView, parent);
            ImageView removeButton = (ImageView)view.findViewById(R.id.btn_action);

            // Entries added through onItemClick are always verified. Unverified entries, such as
            // ones passed in that are not marked verified, show no remove button. The tag and
            // listener are set again on every bind because row views are recycled.
            if (items.get(position).isVerified())
            {
                removeButton.setImageResource(R.drawable.btn_remove);
                removeButton.setContentDescription(context.getText(R.string.addressbook_remove_member));
                removeButton.setVisibility(View.VISIBLE);
                removeButton.setTag(position);
                removeButton.setOnClickListener(removeClickListener);
            }
            else
            {
                removeButton.setVisibility(View.GONE);
            }

            return view;
        }
    }

    /**
     * Static search entry point used by the listeners wired in onCreate. A blank keyword does
     * nothing.
     */
    public static void searchMembers(AddressBookEditGroupMemberActivity activity)
    {
        String keyword = activity.searchView.getText().toString().trim();
        if (keyword.length() > 0)
        {
            activity.searchView.setError(null);
            // show the loading row until the search result arrives
            SuggestionAdapter suggestionAdapter = activity.suggestionAdapter;
            // Swaps in the one-item placeholder list, which getView draws as a progress row, until
            // a callback delivers results.
            suggestionAdapter.setItems(suggestionAdapter.placeholderList);

            GroupMemberType groupMemberType = activity.groupMemberType;
            // Group members are searched among friends and handled by MemberListCallback. Share
            // members are searched among company employees with dataTypeFilter 1 and handled by
            // MemberUpdateCallback. Any other type sends no request, but the dropdown is still
            // opened.
            if (groupMemberType == GroupMemberType.PersonalGroupMember)
            {
                MyFriendListRequest request = new MyFriendListRequest(activity, activity.companyId, activity.userCampId, keyword, false);
                request.task.showProgress = true;
                request.listener = new MemberListCallback(activity);
                request.sendRequest();
            }
            else if (groupMemberType == GroupMemberType.PersonalAuthMember)
            {
                CompanyEmployeeListRequest request = new CompanyEmployeeListRequest(activity, activity.companyId, activity.userCampId, keyword, null, null, null, false);
                request.task.showProgress = true;
                request.listener = new MemberUpdateCallback(activity);
                request.dataTypeFilter = 1;
                request.sendRequest();
            }

            // Reports one result so the dropdown can show the loading row, then opens it if it is
            // not already showing.
            activity.searchView.onFilterComplete(1);
            if (!activity.searchView.isPopupShowing())
                activity.searchView.showDropDown();
        }
    }

    public InstantAutoCompleteTextView searchView;

    /**
     * Set in onCreate only for the personal source. For any other source it stays null and
     * searchMembers sends no request.
     */
    public GroupMemberType groupMemberType = null;
    public String companyId;
    public String userCampId;
    public String groupCode;
    public MemberRemoveAdapter memberAdapter;
    public SuggestionAdapter suggestionAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_chatmember);
        
        searchView = findViewById(R.id.filter_view);
        suggestionAdapter = new SuggestionAdapter(this);
        searchView.setAdapter(suggestionAdapter); 
        searchView.setOnItemClickListener(this);
        searchView.setOnKeyListener(new EditGroupMemberKeyListener(this));
        
        Button btn_addContactGroup = (Button)findViewById(R.id.btn_startSearch);
        btn_addContactGroup.setOnClickListener(new EditGroupMemberClickListener(this));

        Button btn_startchat = (Button)findViewById(R.id.btn_startchat);
        btn_startchat.setOnClickListener(new SaveMembersClickListener(this));
        btn_startchat.setText(R.string.done);

        memberAdapter = new MemberRemoveAdapter(this);
        setListAdapter(memberAdapter);
        
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowHomeEnabled(false);

        Intent intent = getIntent();
        companyId = intent.getStringExtra("CompanyId");
        userCampId = intent.getStringExtra("UserCampId");
        // The "AddressBookSource" extra must be present, because equals is called on it.
        AddressBookDetailActivity.AddressBookSource addressBookSource = (AddressBookDetailActivity.AddressBookSource)intent.getSerializableExtra("AddressBookSource");

        if (addressBookSource.equals(AddressBookDetailActivity.AddressBookSource.PERSONAL))
        {
            groupCode = intent.getStringExtra("GroupCode");
            // The starting members come from "OriMemberList" and become the list adapter's items.
            ArrayList members = intent.getParcelableArrayListExtra("OriMemberList");
            groupMemberType = (GroupMemberType)intent.getSerializableExtra("GroupMemberType");
            
            // Any type other than PersonalGroupMember gets the share-member title and hint.
            if (groupMemberType == GroupMemberType.PersonalGroupMember)
            {
                getActionBar().setTitle(R.string.addressbook_add_group_member);
                searchView.setHint(Html.fromHtml("<small><small>" + getString(R.string.addressbook_personal_group_member_search_hint) + "</small></small>"));
            }
            else
            {
                getActionBar().setTitle(R.string.addressbook_add_share_member);
                searchView.setHint(Html.fromHtml("<small><small>" + getString(R.string.addressbook_personal_group_sharemember_search_hint) + "</small></small>"));
            }

            memberAdapter.setItems(members);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Suggestions without an id, such as the loading row, are skipped; isEnabled also blocks
        // them from being clicked.
        ContactItem contactItem = (ContactItem)parent.getItemAtPosition(position);
        if (contactItem != null && contactItem.getId() != null)
        {
            UserInfo user = new UserInfo(contactItem);
            user.setVerified(true);

            { // add group member
                ArrayList<? extends ContactItem> members = memberAdapter.items;
                boolean addMember = true;
                
                // Ids are compared without case, so "ab1" and "AB1" are the same member and no
                // second copy is added.
                for (ContactItem member : members)
                {
                    if (member.getId() != null && member.getId().equalsIgnoreCase(user.getId()))
                    {
                        addMember = false;
                        break;
                    }
                }
                
                if (addMember)
                {
                    ((ArrayList)members).add(0, user);
                    memberAdapter.notifyDataSetChanged();
                }
            }
        }
        
        // The search text is cleared after every pick, whether or not a member was added.
        searchView.setText("");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int res = item.getItemId();
        if (res == android.R.id.home)
        {
            onBackPressed();
            return true;
        }
        return false;
    }

    /**
     * Dropdown adapter for the search box. Its items are either the suggestions list or the
     * one-item placeholder list.
     */
    public class SuggestionAdapter extends GroupMemberAdapter implements Filterable
    {
        public final ArrayList<ContactItem> placeholderList = new ArrayList<>();
        /**
         * The adapter's items list right after construction. publishResults switches back to it
         * when the text is empty.
         */
        public final ArrayList<ContactItem> suggestions;
        public SuggestionFilter filter;

        public class SuggestionFilter extends Filter
        {
            /**
             * Returning null means typing never filters locally; candidates arrive only through
             * the requests sent by searchMembers.
             */
            @Override public FilterResults performFiltering(CharSequence constraint)
            {
                return null;
            }

            @Override public void publishResults(CharSequence constraint, FilterResults results)
            {
                // An empty constraint replaces the placeholder with the suggestions list again.
                // Any other constraint leaves the items unchanged.
                if (constraint == null || constraint.length() == 0)
                    setItems(suggestions);
            }
        }

        @Override public Filter getFilter()
        {
            if (filter == null)
                filter = new SuggestionFilter();

            return filter;
        }

        /**
         * The placeholder row and rows without an id cannot be selected.
         */
        @Override public boolean isEnabled(int position)
        {
            ContactItem item = items.get(position);
            return item != null && item.getId() != null;
        }

        @Override public View getView(int position, View convertView, ViewGroup parent)
        {
            ContactItem item = items.get(position);
            View view;

            // an item without id is the placeholder shown while searching
            if (item == null || item.getId() == null)
            {
                view = LayoutInflater.from(context).inflate(R.layout.chatmember_suggestion_list, parent, false);
                view.findViewById(R.id.membercontainer).setVisibility(View.GONE);
                view.findViewById(R.id.progressbar).setVisibility(View.VISIBLE);
            }
            else
            {
                // A recycled view whose id is suggestion_list is not passed to the base adapter,
                // so the base adapter builds its own row instead.
                if (convertView != null && R.id.suggestion_list == convertView.getId())
                    convertView = null;

                view = super.getView(position, convertView, parent);
            }

            return view;
        }

        public SuggestionAdapter(Context context)
        {
            super(context);
            // The placeholder list holds exactly one fresh UserProfile2. searchMembers swaps it in
            // while a search is running.
            placeholderList.add(new UserProfile2());
            suggestions = new ArrayList<>();

            items = suggestions;
            notifyDataSetChanged();
        }
    }
}
