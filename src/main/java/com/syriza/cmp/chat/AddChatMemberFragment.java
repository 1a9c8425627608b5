/*
 * Builds the screen for choosing chat members: a search field whose dropdown (MentionAdapter)
 * offers people, groups and section headers, above a list of chosen members (MemberListAdapter).
 * performSearch is the main path: depending on the ordinal ModeFlags gives for searchMode and on
 * network state, it sends a server request or filters local ContactTable data, showing a loading
 * row meanwhile. onItemClick then adds a person to the chosen list, rebuilds the group and member
 * sections when a header is tapped, or loads a group's members. memberResults and groupResults
 * hold the sections that header taps rebuild, and selectedAdapter, searchMode and existingRoomId
 * are read during creation, so they must be set before the fragment is created. finishWithResult
 * returns the room id to the hosting activity.
 */
package com.syriza.cmp.chat;

import app.ui.AppUtil;
import app.ui.LoadingDialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import com.syriza.cmp.freecall.R;
import com.syriza.cmp.library.InstantAutoCompleteTextView;

import app.contact.api.CompanyEmployeeListRequest;
import app.contact.api.MyFriendListRequest;
import app.contact.api.PartnerDirectoryRequest;
import app.contact.api.PartnerEmployeeRequest;
import app.chat.ChatRoomManager;
import app.chat.ui.ChatInputClickListener2;
import app.chat.ui.ChatRoomCreateCallback;
import app.chat.ui.EnterKeyListener;
import app.chat.ui.ListTextUtil;
import app.chat.ui.StringBuilderUtil;
import app.config.UserSession;
import app.contacts.ContactTable;
import app.event.CallbackRegistry;
import app.model.AddressBookContact;
import app.model.Member;
import app.model.UserImageCache;
import app.model.UserProfile;
import app.model.UserProfile2;
import api.OpenGroupChatRequest;
import flags.ModeFlags;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import java.util.ArrayList;
import java.util.Locale;

public class AddChatMemberFragment extends ListFragment implements AdapterView.OnItemClickListener {
    /**
     * Search input, assigned only in onCreateView, so it is null before the view exists; the
     * static helpers all reach it through the fragment passed in.
     */
    public InstantAutoCompleteTextView filterView;
    /**
     * Chosen members shown by this list fragment. It is not assigned in this class, so it has to
     * be set before onActivityCreated hands it to setListAdapter; onItemClick inserts new members
     * at its front.
     */
    public MemberListAdapter selectedAdapter;
    /**
     * Dropdown adapter, created in onCreate so that onCreateView, which runs later, can attach it
     * to filterView.
     */
    public MentionAdapter suggestionAdapter;
    /**
     * Person results behind the member section. Both lists are cleared when a group search starts,
     * and they are read when a header row is tapped to rebuild the two sections.
     */
    public ArrayList<UserProfile> memberResults;
    public ArrayList<UserProfile> groupResults;

    /**
     * At most one spinner is held here; showProgress dismisses the previous one before creating
     * another, and dismissProgress and onDestroy dismiss it and clear the field.
     */
    public Dialog progressDialog;
    /**
     * When non-null, the start button shows the "done" label instead of "start chat".
     */
    public String existingRoomId;
    public int extraCount;
    /**
     * The raw value 2 is tested directly in the lifecycle methods, while the hint, the search
     * branch and buildSuggestions switch on the ordinal that ModeFlags.ordinal returns for it.
     */
    public int searchMode = 1;
    /**
     * Clear-text button; the TextWatcher keeps it visible only while the field holds text.
     */
    public View deleteButton;

    @Override
    public void onActivityCreated(Bundle intentExtras) {
        super.onActivityCreated(intentExtras);
        // Only in mode 2 does the fragment contribute options menu items.
        if (searchMode == 2) {
            setHasOptionsMenu(true);
        }
        setListAdapter(selectedAdapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        suggestionAdapter = new MentionAdapter(getActivity());
        if (searchMode == 2) {
            // The listener is registered under this fragment's hashCode, and onDestroy passes the
            // same hashCode to onError, so the two calls are paired by that key.
            CallbackRegistry.getInstance().requestWithCallback(
                    hashCode(), new UserStatusListener(this));
        }
    }

    @Override
    public void onDestroy() {
        // The spinner is dismissed before super.onDestroy so it does not remain on screen after
        // the fragment is gone.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (searchMode == 2) {
            CallbackRegistry.getInstance().onError(hashCode());
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View rootView = inflater.inflate(R.layout.add_chatmember, container, false);
        filterView = (InstantAutoCompleteTextView) rootView.findViewById(R.id.filter_view);

        filterView.setAdapter(suggestionAdapter);
        // Taps on dropdown rows go to onItemClick below, which decides by the row's account type
        // what to do.
        filterView.setOnItemClickListener(this);
        filterView.setOnKeyListener(new EnterKeyListener(this));

        Button searchButton = (Button) rootView.findViewById(R.id.btn_startSearch);
        searchButton.setOnClickListener(new ChatInputClickListener2(this));
        Button startChatButton = (Button) rootView.findViewById(R.id.btn_startchat);
        startChatButton.setOnClickListener(new ChatInviteClickListener(this));
        // The label tells the user whether they are adding to an existing room or opening a new
        // one.
        if (existingRoomId != null) {
            startChatButton.setText(R.string.done);
        } else {
            startChatButton.setText(R.string.startchat);
        }
        // Ordinals other than 0, 1 and 2 keep whatever hint the layout defines.
        switch (ModeFlags.ordinal(searchMode)) {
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
        // Setting empty text also fires the TextWatcher below, which hides this button again.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterView.setText("");
            }
        });
        filterView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // INVISIBLE rather than GONE keeps the button's space, so the field does not shift
                // when text appears or disappears.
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

    /**
     * A query that is empty after trimming does nothing at all. Otherwise the dropdown first shows
     * the loading row, then one branch chosen by the searchMode ordinal replaces it (local
     * filtering) or leaves it until a callback delivers results (server requests), and finally the
     * popup is forced open.
     */
    public static void performSearch(final AddChatMemberFragment fragment) {
        String query = fragment.filterView.getText().toString().trim();

        if (query.length() > 0) {
            // Clears any error still shown on the field from an earlier attempt.
            fragment.filterView.setError(null);

            // Show the loading row while the search runs
            MentionAdapter adapter = fragment.suggestionAdapter;
            // defaultItems holds only the type 1 row, which getView draws as a progress bar; it
            // stays visible until a branch below or a callback replaces displayedItems.
            adapter.displayedItems = adapter.defaultItems;
            adapter.notifyDataSetChanged();
            switch (ModeFlags.ordinal(fragment.searchMode)) {
                // Both result lists are cleared so that a header tap made while the new request is
                // pending cannot rebuild sections from the previous query. GroupSearchCallback
                // receives the query along with the fragment.
                case 2:
                    // Search chat group
                    AddChatMemberFragment owner = fragment;
                    owner.memberResults = null;

                    owner.groupResults = null;
                    FragmentActivity chActivity = owner.getActivity();
                    // A detached fragment sends no request, and the loading row stays in the
                    // dropdown.
                    if (chActivity != null) {
                        PartnerDirectoryRequest pdirRequest = new PartnerDirectoryRequest(
                                chActivity,
                                UserSession.companyId,
                                UserSession.userId, query, "1", "50", AppUtil.getDefaultLocale(), false);
                        pdirRequest.listener = new GroupSearchCallback(owner, query);
                        pdirRequest.buildParams();
                    }
                    break;
                case 1:
                    // Filter the locally known entries by name and id
                    ArrayList<UserProfile> existingEntries = adapter.buildSuggestions();
                    ArrayList<UserProfile> suggestions = new ArrayList<>();
                    for (UserProfile profile : existingEntries) {
                        if (profile.name != null &&
                                profile.name.toLowerCase(Locale.US)
                                        .contains(query.toLowerCase(Locale.US))) {
                            suggestions.add(profile);
                        } else if (profile.userKey != null &&
                                profile.userKey.toLowerCase(Locale.US)
                                        .contains(query.toLowerCase(Locale.US))) {
                            suggestions.add(profile);
                        }
                    }
                    if (suggestions.size() > 0) {
                        adapter.setItems(suggestions);
                    } else {
                        adapter.resetItems();
                    }
                    break;
                default:
                    FragmentActivity activity = fragment.getActivity();
                    if (activity != null) {
                        // With a connection, the server search runs and ContactSearchCallback
                        // handles the results; without one, employees are searched in the local
                        // ContactTable.
                        if (AppUtil.isNetworkConnected(activity)) {
                            // Server search
                            CompanyEmployeeListRequest companyRequest = new CompanyEmployeeListRequest(
                                    activity,
                                    UserSession.companyId,
                                    UserSession.userId,
                                    query, null, null, null, false);
                            companyRequest.listener = new ContactSearchCallback(fragment);
                            companyRequest.sendRequest();
                        } else {
                            // Local search
                            ContactTable table = new ContactTable(activity, 3);
                            // toChatMembers returns null when nothing qualifies, and resetItems
                            // then clears the loading row instead of leaving it spinning.
                            ArrayList<UserProfile> profiles = fragment.toChatMembers(
                                    table.searchEmployees(query));
                            if (profiles != null) {
                                fragment.suggestionAdapter.setItems(profiles);
                            } else {
                                fragment.suggestionAdapter.resetItems();
                            }
                        }
                    }
                    break;
            }

            // No Filter ran for this search, so a count of 1 is reported to onFilterComplete to
            // make the field treat the dropdown as non-empty; the popup is then opened if it is
            // not already showing.
            fragment.filterView.onFilterComplete(1);
            if (!fragment.filterView.isPopupShowing()) {
                fragment.filterView.showDropDown();
            }
        }
    }

    /**
     * Returns the room id under the "ChatRoomID" extra with RESULT_OK and closes the activity; a
     * detached fragment does nothing.
     */
    public static void finishWithResult(AddChatMemberFragment fragment, String chatroomId) {
        Activity activity = fragment.getActivity();
        if (activity != null) {
            activity.setResult(Activity.RESULT_OK,
                    new Intent()
                            .putExtra("ChatRoomID", chatroomId));
            activity.finish();
        }
    }

    public static void hideKeyboard(final AddChatMemberFragment fragment) {
        // The keyboard is hidden only while the field has focus and the fragment is attached;
        // HIDE_NOT_ALWAYS leaves a keyboard that the user opened explicitly.
        if (fragment.filterView.hasFocus() && fragment.getActivity() != null) {
            InputMethodManager imm = (InputMethodManager) fragment.getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(fragment.filterView.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Taps on chosen members do nothing; members are removed only through their delete button.
     */
    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
    }

    @Override
    public void onItemClick(AdapterView<?> aView, View view, int position, long id) {

        // The row comes from suggestionAdapter.displayedItems, which is the list the dropdown
        // shows.
        final UserProfile item = (UserProfile) aView.getItemAtPosition(position);
        int type = item.accountType;
        // These account types mark person rows that can be added; rows without a user id produce a
        // toast instead.
        if (type == 4 || type == 3 || type == 2 || type == 6
                || type == 8 || type == 10 ) {
            if (item.userId != null && item.userId.length() > 0) {
                MemberListAdapter adapter = selectedAdapter;

                // The third constructor argument is true only for account type 2.
                Member member = new Member(
                        item.displayName
                        , item.userId
                        , item.accountType == 2);
                boolean found = false;
                // Duplicates are found by case-insensitive user id, skipping members with a null
                // id; "ABC" and "abc" count as the same person.
                for (Member ch : adapter.members) {
                    if (ch.userId == null) continue;
                    if (ch.userId.equalsIgnoreCase(member.userId)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    member.isEnabled = true;
                    // New members go to the top and are marked enabled, which gives them a delete
                    // button in MemberListAdapter.getView.
                    adapter.members.add(0, member);
                    adapter.notifyDataSetChanged();
                }
                // The tapped row leaves the dropdown whether or not it was a duplicate, so it
                // cannot be offered twice.
                suggestionAdapter.displayedItems.remove(position);
                suggestionAdapter.notifyDataSetChanged();
            } else {
                Toast.makeText(getActivity(),
                        R.string.add_chatroom_addressbook_member_alert,
                        Toast.LENGTH_LONG).show();
            }
        } else if (item.isPrivileged()) {
            // Header row: expand or collapse the member and group sections
            MentionAdapter adapter = suggestionAdapter;
            // Codes 13 and 15 expand the member or group section and collapse the other one (12 or
            // 14), while 12 and 14 set only their own section. For example, code 15 gives
            // groupMode 15 and memberMode 12: the group header followed by every group, then the
            // member header alone.
            int accountType = item.getRoleCode();
            if (accountType == 12) {
                adapter.memberMode = accountType;
            } else if (accountType == 13) {
                adapter.memberMode = accountType;
                adapter.groupMode = 14;
            } else if (accountType == 14) {
                adapter.groupMode = accountType;
            } else if (accountType == 15) {
                adapter.groupMode = accountType;
                adapter.memberMode = 12;
            }
            int newMemberMode = adapter.memberMode;
            int newGroupMode = adapter.groupMode;
            ArrayList<UserProfile> nSuggestedGroups = new ArrayList<>();
            // The group header is built only when there are group results. Its title is the header
            // string, then " (", then what ListTextUtil.appendSizeAndSuffix adds from
            // groupResults, ending with ")".
            if (groupResults != null && groupResults.size() > 0) {
                StringBuilder groupBuilder = new StringBuilder();
                StringBuilderUtil.appendResourceString(
                        adapter.context
                        , R.string.suggestion_header_group
                        , groupBuilder, " ("
                );
                String groupTitle = ListTextUtil.appendSizeAndSuffix(
                        groupResults,
                        groupBuilder, ")");
                // The header carries the section mode as its type, so getView shows a down arrow
                // for 14 and an up arrow for 15.
                nSuggestedGroups.add(new UserProfile(groupTitle, "", newGroupMode));
                if (newGroupMode == 15) {
                    nSuggestedGroups.addAll(groupResults);

                }
            }
            ArrayList<UserProfile> nSuggestedMembers = new ArrayList<>();
            if (memberResults != null && memberResults.size() > 0) {
                StringBuilder memberBuilder = new StringBuilder();
                StringBuilderUtil.appendResourceString(
                        adapter.context
                        , R.string.suggestion_header_member
                        , memberBuilder, " ("
                );
                String memberTitle = ListTextUtil.appendSizeAndSuffix(
                        memberResults,
                        memberBuilder, ")");
                nSuggestedMembers.add(new UserProfile(memberTitle, "", newMemberMode));
                if (newMemberMode == 13) {
                    nSuggestedMembers.addAll(memberResults);

                }
            }

            // Groups come before members; if both result lists are null or empty, setItems
            // receives an empty list and invalidates the dropdown.
            nSuggestedGroups.addAll(nSuggestedMembers);

            adapter.setItems(nSuggestedGroups);

            // Posting runs this after the current click has been handled, since the item click
            // itself can close the dropdown; the popup is then reopened with the rebuilt sections.
            filterView.post(new Runnable() {
                @Override
                public void run() {
                    hideKeyboard(AddChatMemberFragment.this);
                    filterView.showDropDown();
                }
            });
        } else if (type == 11) {
            // Load the members of the selected group
            MentionAdapter adapter = suggestionAdapter;
            adapter.displayedItems = adapter.defaultItems;
            adapter.notifyDataSetChanged();
            filterView.post(new Runnable() {
                @Override
                public void run() {
                    hideKeyboard(AddChatMemberFragment.this);
                    filterView.showDropDown();
                }
            });

            // For type 11 rows extra must hold a UserProfile2, whose position and companyId select
            // the group to request.
            UserProfile2 mentionInfo = (UserProfile2) item.extra;
            FragmentActivity activity = getActivity();
            if (activity != null) {
                PartnerEmployeeRequest request;
                request = new PartnerEmployeeRequest(
                        activity,
                        UserSession.companyId,
                        "",
                        UserSession.userId,
                        mentionInfo.position,
                        mentionInfo.companyId,
                        "", "", "1", "50", AppUtil.getDefaultLocale(), false);
                request.listener = new MemberSearchCallback(this);
                request.buildParams();
            }
        }
    }

    /**
     * Static form of the cleanup in onDestroy; safe to call when no spinner exists.
     */
    public static void dismissProgress(AddChatMemberFragment fragment) {
        if (fragment.progressDialog != null) {
            fragment.progressDialog.dismiss();
            fragment.progressDialog = null;
        }
    }

    /**
     * Any earlier spinner is dismissed first; a new one is created only while the fragment is
     * attached.
     */
    public final void showProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (getActivity() != null) {
            progressDialog = LoadingDialog.createSpinnerDialog(getActivity());
        }
    }

    /**
     * The request is sent only when the fragment is attached and ChatRoomManager.ensureConnected
     * succeeds; the spinner is shown first, and the room is opened with the current connection id
     * and the given members. Otherwise a "fail to start chat" toast is shown.
     */
    public static void startChat(AddChatMemberFragment fragment, ArrayList<Member> members) {
        FragmentActivity activity = fragment.getActivity();
        if (activity != null && ChatRoomManager.ensureConnected(activity)) {
            fragment.showProgress();
            OpenGroupChatRequest request = new OpenGroupChatRequest(
                    fragment.getActivity(),
                    ChatRoomManager.getInstance(activity).getConnectionId(),
                    UserSession.userId,
                    members);
            request.titleResId = R.string.fail_startchat;
            request.callback = new ChatRoomCreateCallback(fragment);
            request.sendOpenGroupChat();
        } else {
            Toast.makeText(activity, R.string.fail_startchat, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Keeps only employees whose dataType is "E" (compared ignoring case); it must not be null.
     * Returns null for a null or empty input list or when nothing qualifies, so callers must check
     * for null. The display name falls back to the English name when the Chinese name is null.
     */
    public final ArrayList<UserProfile> toChatMembers(ArrayList<UserProfile2> employees) {
        ArrayList<UserProfile> unionMembers = null;
        if (employees != null && employees.size() > 0) {
            unionMembers = new ArrayList<>();
            for (UserProfile2 employee : employees) {
                if (employee.dataType.equalsIgnoreCase("E")) {
                    // Each kept employee becomes a type 6 row, one of the addable types in
                    // onItemClick; the third field joins both names with a space.
                    unionMembers.add(new UserProfile(
                            employee.chineseName == null ? employee.englishName : employee.chineseName,
                            employee.accountId,
                            (new StringBuilder())
                                    .append(employee.chineseName).append(' ')
                                    .append(employee.englishName)
                                    .toString(),
                            employee.groupName, 6));
                }
            }
        }
        return unionMembers;
    }

    /**
     * Static adapter for chosen members; rows with isEnabled set get a delete button that removes
     * the member at the row's position.
     */
    public static class MemberListAdapter extends BaseAdapter {
        public ArrayList<Member> members;
        public Context context;
        public MemberListAdapter(Context context) {
            this.context = context;
            members = new ArrayList<>();
            // One listener is shared by every row; the row position travels in the button's tag.
            // The bounds check skips a tag that points past the end of a list that has since
            // shrunk.
            removeClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MemberListAdapter adapter = MemberListAdapter.this;
                    int position = (Integer) view.getTag();
                    if (position < adapter.members.size()) {
                        adapter.members.remove(position);
                        adapter.notifyDataSetChanged();
                    }
                }
            };

        }

        public View.OnClickListener removeClickListener;

        @Override
        public int getCount() {
            return members.size();
        }

        @Override
        public Object getItem(int pos) {
            return members.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            // A single row layout is used, so any recycled view can be rebound as it is.
            if (view == null) {
                LayoutInflater vi = LayoutInflater.from(context);
                view = vi.inflate(R.layout.chatmember_list_item, parent, false);
            }
            ImageView imgchatPeople = (ImageView) view.findViewById(R.id.imgchatPeople);
            TextView txtMemberName = (TextView) view.findViewById(R.id.txtChatMemberName);
            TextView txtMemberID = (TextView) view.findViewById(R.id.txtChatMemberId);
            ImageView btnDelete = (ImageView) view.findViewById(R.id.btn_removeMember);

            Member item = members.get(position);
            // Uses the cached picture for the user id, drawn as a circle, or the default image
            // when none is cached.
            Bitmap bitmap = UserImageCache.getBitmap(item.userId);
            if (bitmap == null) {
                imgchatPeople.setImageResource(R.drawable.img_userdefaultimage_list);
            } else {
                Resources res = context.getResources();
                RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(res, bitmap);
                drawable.setCircular(true);
                imgchatPeople.setImageDrawable(drawable);
            }
            txtMemberName.setText(item.name);
            txtMemberID.setText(item.userId);

            // Only removable members get a delete button
            if (item.isEnabled) {
                btnDelete.setVisibility(View.VISIBLE);
                // The tag is rewritten on every bind because recycled views still carry the
                // position of the row they showed before.
                btnDelete.setTag(Integer.valueOf(position));
                btnDelete.setOnClickListener(removeClickListener);
            } else {
                btnDelete.setVisibility(View.GONE);
            }
            return view;
        }
    }

    /**
     * Inner class because it reads searchMode and getActivity from the fragment. displayedItems
     * points at defaultItems (loading row), emptyItems, or a result list handed in through
     * setItems or the filter.
     */
    public class MentionAdapter extends BaseAdapter implements Filterable {
        public final ArrayList<UserProfile> defaultItems;
        public ArrayList<UserProfile> displayedItems;
        public final ArrayList<UserProfile> emptyItems;
        public Context context;
        public SuggestionFilter filter;

        /**
         * Section modes start expanded: 13 for members and 15 for groups.
         */
        public int memberMode = 13;
        public int groupMode = 15;

        public MentionAdapter(Context context) {
            this.context = context;
            defaultItems = new ArrayList<>();
            // The single type 1 row with null fields is the loading row that getView draws as a
            // progress bar.
            defaultItems.add(new UserProfile(null, null, 1));
            emptyItems = new ArrayList<>();
            displayedItems = emptyItems;
        }

        @Override
        public int getCount() {
            // A null list counts as empty, which setItems and publishResults can produce.
            return displayedItems == null ? 0 : displayedItems.size();
        }

        @Override
        public Filter getFilter() {
            if (filter == null) {
                filter = new SuggestionFilter();
            }
            return filter;
        }

        @Override
        public Object getItem(int i) {
            return displayedItems.get(i);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            UserProfile item = displayedItems.get(position);

            // Headers and ordinary rows use different layouts. A recycled view is checked by its
            // root id and inflated again when its layout does not fit the current row.
            if (view == null) {
                if (item.isPrivileged()) {
                    view = LayoutInflater.from(context).inflate(
                            R.layout.chatmember_suggestion_list_header, parent, false);
                } else {
                    view = LayoutInflater.from(context).inflate(
                            R.layout.chatmember_suggestion_list, parent, false);
                }
            } else {
                if (item.isPrivileged()) {
                    if (view.getId() != R.id.suggestion_list_header) {
                        view = LayoutInflater.from(context).inflate(
                                R.layout.chatmember_suggestion_list_header, parent, false);
                    }
                } else {
                    if (view.getId() != R.id.suggestion_list) {
                        view = LayoutInflater.from(context).inflate(
                                R.layout.chatmember_suggestion_list, parent, false);
                    }
                }
            }

            // Header rows show the title and an arrow: 12 and 14 mean collapsed, and any other
            // value means expanded.
            if (item.isPrivileged()) {
                TextView txtHeaderName = (TextView) view.findViewById(R.id.txtHeaderName);
                txtHeaderName.setText(item.name);
                ImageView imgHeader = (ImageView) view.findViewById(R.id.imgHeader);
                switch (item.accountType) {
                    case 12:
                    case 14:
                        // Collapsed section
                        imgHeader.setImageResource(R.drawable.img_sectionlabelarrow_down);
                        break;
                    default:
                        imgHeader.setImageResource(R.drawable.img_sectionlabelarrow_up);
                        break;
                }

                return view;
            }
            View container = view.findViewById(R.id.membercontainer);
            View progressbar = view.findViewById(R.id.progressbar);
            // The type 1 loading row hides the member content and shows only the progress bar.
            switch (item.accountType) {
                case 1:
                    // Loading row
                    container.setVisibility(View.GONE);
                    progressbar.setVisibility(View.VISIBLE);
                    break;
                default:
                    container.setVisibility(View.VISIBLE);
                    progressbar.setVisibility(View.GONE);
                    ImageView imgchatPeople = (ImageView) view.findViewById(R.id.imgchatPeople);
                    TextView txtMemberName = (TextView) view.findViewById(R.id.txtChatMemberName);
                    TextView txtMemberID = (TextView) view.findViewById(R.id.txtChatMemberId);
                    TextView txtCourseCount = (TextView) view.findViewById(R.id.txtChatMemberCount);
                    // The friend badge and count text are reset first because a recycled row may
                    // still show them from a previous item.
                    final View friend = view.findViewById(R.id.tv_friend);
                    friend.setVisibility(View.GONE);

                    txtMemberName.setText(item.name);
                    txtMemberID.setText(item.userKey);
                    txtCourseCount.setText("");
                    // Group types 11, 9, 7 and 5 show the group image and put the address in the
                    // count field. Type 4 shows the friend badge and falls through to 3 and 2,
                    // which use the cached user picture; every other type gets the default image.
                    switch (item.accountType) {
                        default:
                            imgchatPeople.setImageResource(R.drawable.img_userdefaultimage_list);
                            break;
                        case 11:
                            imgchatPeople.setImageResource(R.drawable.img_group_new);
                            txtCourseCount.setText(item.address);
                            break;
                        case 9:
                            imgchatPeople.setImageResource(R.drawable.img_group_new);
                            txtCourseCount.setText(item.address);
                            break;
                        case 7:
                            imgchatPeople.setImageResource(R.drawable.img_group_new);
                            txtCourseCount.setText(item.address);
                            break;
                        case 5:
                            imgchatPeople.setImageResource(R.drawable.img_group_new);
                            txtCourseCount.setText(item.address);
                            break;
                        case 4:
                            // Friends also show the friend badge
                            friend.setVisibility(View.VISIBLE);
                        case 3:
                        case 2:
                            // Fall back to the default image until the user image is cached
                            Bitmap bitmap = UserImageCache.getBitmap(item.userId);
                            if (bitmap == null) {
                                imgchatPeople.setImageResource(R.drawable.img_userdefaultimage_list);
                            } else {
                                Resources res = context.getResources();
                                RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(res, bitmap);
                                drawable.setCircular(true);
                                imgchatPeople.setImageDrawable(drawable);
                            }
                            break;
                    }
                    break;
            }
            return view;
        }

        /**
         * Keeps the given list itself, not a copy. A null or empty list invalidates the adapter
         * instead of reporting a change.
         */
        public void setItems(ArrayList<UserProfile> items) {
            displayedItems = items;
            if (items != null && items.size() > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }

        /**
         * Clears the dropdown only while it still shows the loading row; any real results already
         * displayed stay in place.
         */
        public void resetItems() {
            if (displayedItems == defaultItems) {
                setItems(emptyItems);
            }
        }

        /**
         * Ordinal 1 reads the phone book, ordinal 2 offers nothing before a search, and every
         * other ordinal lists employees from the local table.
         */
        public final ArrayList<UserProfile> buildSuggestions() {
            switch (ModeFlags.ordinal(searchMode)) {
                case 1: {
                    return buildPersonalSuggestions();
                }
                case 2: {
                    return emptyItems;
                }
                default:
                    return buildEmployeeSuggestions();
            }
        }

        /**
         * Reads employees whose parentLevel is empty and whose DataType is "E", turning each into
         * an addable type 6 row; an empty table gives an empty list.
         */
        private ArrayList<UserProfile> buildEmployeeSuggestions() {
            ArrayList<UserProfile> suggestions = new ArrayList<>();
            ArrayList<UserProfile2> employees = (new ContactTable(context, 4))
                    .queryEmployees("parentLevel = '' and DataType =?", new String[]{"E"});
            if (employees.size() > 0) {
                ArrayList<UserProfile> members = new ArrayList<>();
                for (UserProfile2 employee : employees) {
                    members.add(new UserProfile(
                            employee.chineseName == null ? employee.englishName : employee.chineseName,
                            employee.accountId,
                            employee.chineseName + " " + employee.englishName,
                            employee.groupName, 6));
                }
                suggestions.addAll(members);
            }
            return suggestions;
        }

        /**
         * Phone book contacts with dataType "F" become type 4 rows, which carry the friend badge;
         * all others become type 8. The name falls back to the English name when the Chinese one
         * is null.
         */
        private ArrayList<UserProfile> buildPersonalSuggestions() {
            ArrayList<UserProfile> suggestions = new ArrayList<>();
            ArrayList<AddressBookContact> contacts =
                    (new ContactTable(getActivity(), 6)).getPhonebookList();
            if (contacts != null && contacts.size() > 0) {
                for (AddressBookContact contact : contacts) {
                    String name = contact.nameCh == null ? contact.nameEng : contact.nameCh;
                    int role = "F".equals(contact.dataType) ?
                            4 : 8;
                    suggestions.add(new UserProfile(name, contact.campId,
                            (new StringBuilder())
                                    .append(contact.nameCh).append("  ")
                                    .append(contact.nameEng)
                                    .toString(),
                            contact.comName, role));
                }
            }
            // With no stored contacts, the loading row is returned and the friend list is
            // requested from the server through MyFriendListRequest; MessageSearchCallback
            // receives the reply.
            if (suggestions.size() == 0) {
                suggestions = defaultItems;
                // Nothing stored locally, so load the list from the server
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    MyFriendListRequest request = new MyFriendListRequest(
                            activity, UserSession.companyId, UserSession.userId, null, false);
                    request.listener = new MessageSearchCallback(AddChatMemberFragment.this, null);
                    request.sendRequest();
                }
            }
            return suggestions;
        }

        /**
         * Filter that the text field runs as the user types. Empty text brings back the default
         * suggestions, while any typed text empties the dropdown until a search is started
         * explicitly.
         */
        public class SuggestionFilter extends Filter {
            @Override
            public FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                if (constraint.length() == 0) {
                    ArrayList<UserProfile> values = buildSuggestions();
                    results.values = values;
                    results.count = values.size();
                } else {
                    results.values = emptyItems;
                    results.count = 0;
                }
                return results;
            }

            @SuppressWarnings("unchecked")
            @Override
            public void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the main thread, replacing the displayed list; a count of zero or a null
                // list invalidates the adapter.
                displayedItems = (ArrayList<UserProfile>) results.values;
                MentionAdapter adapter = MentionAdapter.this;
                if (adapter.displayedItems != null && results.count > 0) {
                    adapter.notifyDataSetChanged();
                } else {
                    adapter.notifyDataSetInvalidated();
                }
            }
        }
    }
}
