/*
 * Lets the user pick a person or a group, then either opens a one-to-one or department chat
 * through a server request or hands an existing chat room id back to the calling activity.
 * onCreate creates a SuggestionAdapter, which backs the fragment's list, and a SearchAdapter,
 * which computes rows and pushes them into it. SearchAdapter.loadItems builds the default list
 * from local contact and chat tables according to the mode, while performSearch filters that list
 * or sends a directory request. The member and group sections are kept in memberResults and
 * groupResults so header taps can rebuild the list with sections shown or hidden. Every row's icon
 * and click action follow from ListItem.type.
 */
package app.chat.ui;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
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

import app.addressbook.ui.ListPairUtil;
import app.chat.ChatRoomManager;
import app.chat.ChatListLoader;
import app.chat.db.ChatTable2;
import app.config.UserSession;
import app.contact.api.CompanyEmployeeListRequest;
import app.contact.api.GroupInfoRequest;
import app.contact.api.MyFriendListRequest;
import app.contact.api.PartnerDirectoryRequest;
import app.contact.api.PartnerEmployeeRequest;
import app.contacts.ContactTable;
import app.contacts.PersonalInfoDao;
import app.contacts.SecretaryResumeDao;
import app.event.CallbackRegistry;
import app.model.ChatGroup;
import app.model.Member;
import app.model.ContactItem;
import app.model.AddressBookContact;
import app.model.Group;
import app.model.KeyValuePair;
import app.model.ListItem;
import app.model.UserProfile2;
import app.model.RecordSummary;
import app.model.UserImageCache;
import app.ui.AppUtil;
import app.ui.CmpSignatureHolder;
import app.ui.LoadingDialog;
import database.CallDatabaseHelper;
import flags.CampFlags;
import api.OpenDeptChatRequest;
import api.OpenSingleChatRequest;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

public class AddChatMemberFragment extends ListFragment implements AdapterView.OnItemClickListener{
	/**
	 * Read in three ways: through CampFlags.getModeType to choose list content, hint and search
	 * path, compared directly with 2 for the extra setup in onCreate, onActivityCreated and
	 * onDestroy, and with 3 for section order when a header is tapped.
	 */
	public int mode = 1;

	public InstantAutoCompleteTextView searchView;
	public SearchAdapter searchAdapter;
	public SuggestionAdapter suggestionAdapter;
	public Dialog progressDialog;
	public View clearButton;
	/**
	 * Hold the member rows and the group rows shown under the two headers. A new load sets them
	 * back to null, and a null field means the header click rebuild leaves that section out.
	 */
	public ArrayList<ListItem> memberResults;
	public ArrayList<ListItem> groupResults;
	/**
	 * Set in onCreate only when mode is 2, and only from the first local group; the phonebook
	 * branch of loadItems puts it at the top of the list when local records exist.
	 */
	public ListItem firstChatRoom;
	
	/**
	 * Acts as the auto-complete view's adapter and filter but shows nothing itself: getCount
	 * returns 0 and getView returns null, so the dropdown stays empty and every computed list is
	 * forwarded to suggestionAdapter.
	 */
	public class SearchAdapter extends BaseAdapter implements Filterable {
		public Context context;
		public final ArrayList<ListItem> defaultItems;
		/**
		 * defaultItems and emptyItems are fixed instances that resetItems compares by identity, so
		 * they must never be replaced or copied.
		 */
		public final ArrayList<ListItem> emptyItems;
		public ArrayList<ListItem> currentItems;
		
		/**
		 * Expand state of the two sections: 13 and 15 show their rows, 12 and 14 show only the
		 * header. loadItems and performSearch reset both to shown.
		 */
		public int memberHeaderType = 13;
		public int groupHeaderType  = 15;
		
		public SuggestionAdapter suggestionAdapter;
		
		public SearchAdapter(final Context context, final SuggestionAdapter adapter) {
			this.context = context;
			defaultItems = new ArrayList<ListItem>();
			// single progress row shown while loading
			defaultItems.add(new ListItem(null, null, 1));
			emptyItems   = new ArrayList<ListItem>();
			currentItems = emptyItems;
			suggestionAdapter = adapter;
		}

		public Object getItem(int position) {
			return currentItems.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Builds the list shown without a keyword. It runs on the filter's worker thread when
		 * called from performFiltering, and directly on the calling thread from performSearch. It
		 * rewrites the fragment's memberResults and groupResults as a side effect.
		 */
		public final ArrayList<ListItem> loadItems() {
			final ArrayList<ListItem> result;
			switch(CampFlags.getModeType(AddChatMemberFragment.this.mode)){
			case 1:
				memberHeaderType = 13;
				groupHeaderType = 15;
				
				AddChatMemberFragment fragmentA = AddChatMemberFragment.this;
				fragmentA.memberResults = null;
				fragmentA.groupResults = null;
				
				ArrayList<ListItem> items1 = new ArrayList<ListItem>();
				
				// Phonebook branch: local address book rows become person rows, preceded by
				// firstChatRoom if it was set.
				ContactTable dbHelper = new ContactTable(fragmentA.getActivity(), 6);
				ArrayList<AddressBookContact> friendRecords = dbHelper.getPhonebookList();
				if(friendRecords != null && friendRecords.size() > 0) {
					if(fragmentA.firstChatRoom != null){
						items1.add(fragmentA.firstChatRoom);
					}
					
					for(AddressBookContact fRecord : friendRecords) {
						String displayName = fRecord.nameCh != null ? fRecord.nameCh : fRecord.nameEng;
						// "F" rows get type 4, which getView marks with the friend sign; all other
						// rows get type 8 and the default icon. Tapping either type opens a
						// one-to-one chat.
						int type = "F".equals(fRecord.dataType) ? 4 : 8;
						// The subtitle joins both names with two spaces, e.g. nameCh "A" and
						// nameEng "B" give "A  B"; if only one name is set, that name is used
						// alone.
						ListItem cDetails = new ListItem(displayName, fRecord.campId, (fRecord.nameCh == null ? fRecord.nameEng
								: (fRecord.nameEng == null ? fRecord.nameCh : fRecord.nameCh + "  " + fRecord.nameEng)), fRecord.comName, type);

						items1.add(cDetails);
					}
				}
				
				// items1 can only be empty when there are no local records, since firstChatRoom is
				// added only alongside them. In that case the progress row is shown and the friend
				// list is requested from the server, with the reply going to MemberListCallback.
				if(items1.size() == 0) {
					items1 = defaultItems;
					
					AddChatMemberFragment fragmentB = AddChatMemberFragment.this;
					FragmentActivity act = fragmentB.getActivity();
					if(act != null) {
						MyFriendListRequest friendsRequest = new MyFriendListRequest(act, UserSession.companyId, UserSession.userId, null, false);
						friendsRequest.showErrors = true;
						friendsRequest.listener = new MemberListCallback(fragmentB, null);
						friendsRequest.sendRequest();
					}
				}
				
				result = items1;
				break;
				
			case 2:
				// No default content in this mode; rows only appear after a keyword search.
				result = emptyItems;
				break;
				
			default:
				memberHeaderType = 13;
				groupHeaderType  = 15;
				
				AddChatMemberFragment fragment = AddChatMemberFragment.this;
				Context c = context;
				fragment.memberResults = null;
				fragment.groupResults  = null;
				
				ArrayList<ListItem> items = new ArrayList<ListItem>();
				ArrayList<ListItem> tmpListItems  = new ArrayList<ListItem>();
				
				// Top-level entries from the local table: "E" rows become type 6 member rows, and
				// the rest become type 7 rows carrying the profile as extra, which onItemClick
				// uses to query group info.
				ArrayList<UserProfile2> tmpMemberItems = new ContactTable(c, 4).getTopLevelEmployees();
				if(tmpMemberItems != null && tmpMemberItems.size() > 0) {
					ArrayList<ListItem> tmpMemberListItems = new ArrayList<ListItem>();
					
					Iterator<UserProfile2> iter = tmpMemberItems.iterator();
					while(iter.hasNext()) {
						UserProfile2 cd = iter.next();
						// "E" entries are members, the rest are groups
						if(cd.dataType.equalsIgnoreCase("E")){
							String displayName = cd.chineseName != null ? cd.chineseName : cd.englishName;
							tmpMemberListItems.add(new ListItem(displayName, cd.accountId, (cd.chineseName == null ? cd.englishName : cd.chineseName + " " + cd.englishName), cd.groupName, 6));
						}
						else{
							String displayName = cd.chineseName != null ? cd.chineseName : cd.englishName;
							tmpListItems. add(new ListItem(displayName, cd.accountId, (cd.chineseName == null ? cd.englishName : cd.chineseName + " " + cd.englishName), cd.groupName, 7, cd));
						}
					}
					// The header carries the section size, e.g. three members give the member
					// header text followed by " (3)".
					if(tmpMemberListItems.size() > 0){
						items.add(new ListItem(c.getString(R.string.suggestion_header_member)
								+ " (" + tmpMemberListItems.size() + ")", "", 13));

						fragment.memberResults = tmpMemberListItems;
						
						items.addAll(tmpMemberListItems);
					}
				}
				
				ArrayList<ListItem> tmpGroupItems = new ArrayList<ListItem>();
				// Flag 7 selects "D", otherwise flag 9 selects "P", otherwise null, which lists
				// rooms by group name instead of by room type.
				String roomType = CampFlags.hasFlag(7, 7) ? "D"
								: CampFlags.hasFlag(9, 7) ? "P"
								: null;
				// Only open, chat-enabled rooms with a non-empty group name are listed. They
				// become type 5 rows, and tapping one returns its room id directly.
				if(roomType == null) {
					tmpGroupItems = new ArrayList<ListItem>();
					ChatTable2 helper = new ChatTable2(0);
					String selection = "canchat = '1' and (sysmsgtype is null or sysmsgtype <> 'closed') and groupname is not null and groupname <>'' ";
					ArrayList<ContactItem> chatRoomItems = helper.loadConversations(selection);
					
					if(chatRoomItems.size() > 0){
						Iterator<ContactItem> iter = chatRoomItems.iterator();
						while(iter.hasNext()){
							ContactItem crm = iter.next();
							tmpGroupItems.add(new ListItem(crm.displayName, crm.defaultName, 5, crm.groupId, crm.countLabel));
						}
					}
				}
				else{
					// Rooms listed here are type 7 without a UserProfile2, so tapping one also just
					// returns its room id.
					ChatTable2 helper = new ChatTable2(0);
					String selection = "canchat = '1' and (sysmsgtype is null or sysmsgtype <> 'closed') and roomtype = '"
							         + roomType + "'";
					ArrayList<ContactItem> chatRoomItems = helper.loadConversations(selection);
					
					if(chatRoomItems.size() > 0 ){
						Iterator<ContactItem> iter = chatRoomItems.iterator();
						while(iter.hasNext()){
							ContactItem crm = iter.next();
							tmpGroupItems.add(new ListItem(crm.getDisplayName(), crm.defaultName, 7, crm.groupId, crm.countLabel));
						}
					}
				}
				
				// The group section holds the non-"E" profiles first, then the rooms, and its
				// header counts both, e.g. 2 profiles and 3 rooms give " (5)".
				if(tmpGroupItems.size() > 0){
					tmpListItems.addAll(tmpGroupItems);
				}
				
				if(tmpListItems.size() > 0){
					items.add(new ListItem(c.getString(R.string.suggestion_header_group)
							+ " (" + tmpListItems.size() + ")", "", 15));
					items.addAll(tmpListItems);
					
					fragment.groupResults = tmpListItems;
				}
				
				result = items;
			}
			
			return result;
		}
		
		/**
		 * Updates the list behind both adapters; SuggestionAdapter notifies the ListView.
		 */
		public void showItems(final ArrayList<ListItem> items) {
			this.currentItems = items;
			suggestionAdapter.setItems(items);
		}
		
		/**
		 * Clears the list only while the progress row is showing, so a list with content stays in
		 * place.
		 */
		public void resetItems() {
			if(currentItems == defaultItems) {
				showItems(emptyItems);
			}
		}
		
		public int getCount() {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			return null;
		}
		
		public SearchFilter filter;
		
		public Filter getFilter() {
			if(filter == null) {
				filter = new SearchFilter();
			}
			return filter;
		}
		
		/**
		 * Runs whenever the auto-complete view filters. An empty constraint loads the default
		 * list, and any typed text yields an empty list, because keyword searches go through
		 * performSearch instead.
		 */
		public class SearchFilter extends Filter {
			@Override
			public FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();

				if(constraint.length() == 0) {
					ArrayList<ListItem> loadedItems = loadItems();
					results.values = loadedItems;
				    results.count  = loadedItems.size();
					
				}
				else {
					results.values = emptyItems;
					results.count  = 0;
				}
				return results;
			}
			
			@Override
			public void publishResults(CharSequence constraint, FilterResults results) {
				// publishResults runs on the UI thread, so the list update happens there even
				// though loadItems ran on a worker thread.
				currentItems = (ArrayList<ListItem>) results.values;
				suggestionAdapter.setItems(currentItems);
				
			}
		}
	}	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.add_chatmember, container, false);
		
		searchView = (InstantAutoCompleteTextView)view.findViewById(R.id.filter_view);
		searchView.setAdapter(searchAdapter);
		searchView.setOnKeyListener(new EnterKeyListener2(this));

		Button searchButton = (Button)view.findViewById(R.id.btn_startSearch);
		searchButton.setOnClickListener(new ChatInputClickListener(this));
		
		View listBottomButtons = view.findViewById(R.id.layoutButtonBar);
		listBottomButtons.setVisibility(View.GONE);
		
		// Mode types without a case keep the hint from the layout.
		switch(CampFlags.getModeType(mode)){
		case 0:
			searchView.setHint(R.string.addressbook_personal_search_hint0);
			break;
		case 1:
			searchView.setHint(R.string.addressbook_personal_search_hint2);
			break;
		case 2:
			searchView.setHint(R.string.addressbook_personal_search_hint3);
			break;
		}
		
		clearButton = view.findViewById(R.id.delete_button);
		clearButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				searchView.setText("");
			}
		});
		
		searchView.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			// The clear button is shown only while there is text; clearing the text through it
			// hides the button again by this same callback.
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(s.length() == 0) {
					clearButton.setVisibility(View.INVISIBLE);
				}
				else {
					clearButton.setVisibility(View.VISIBLE);
				}
			}
		});
		
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(mode == 2){
			setHasOptionsMenu(true);
		}
		// The list shows suggestionAdapter's rows, so every SearchAdapter update reaches the
		// screen through it.
		this.setListAdapter(suggestionAdapter);
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// SuggestionAdapter must be built first, because SearchAdapter keeps the reference passed
		// here.
		suggestionAdapter = new SuggestionAdapter(getActivity());
		searchAdapter = new SearchAdapter(getActivity(), suggestionAdapter);
		
		if(mode == 2){
			// Registered under this fragment's hashCode; onDestroy calls onError with the same
			// key.
			CallbackRegistry.getInstance().requestWithCallback(hashCode(), new UserStatusCallback(this));
			CallDatabaseHelper dao = new SecretaryResumeDao(getActivity());
			String companyId = UserSession.companyId;
			String userId = UserSession.userId;
			String lastHelperId = null;
			// Rows come sorted by helperId, and consecutive rows for one helper fold into one
			// ChatGroup with its trees. For example, rows (h1,t1), (h1,t2), (h2,no tree) give h1
			// with trees [t1,t2] and h2 with no tree list.
			Cursor cursor = dao.query(null, null, null, "helperId asc");
			ArrayList<ChatGroup> groups;
			if(cursor != null) {
				if(cursor.moveToFirst()) {
					// Tree column indexes are looked up once before the loop; helper columns are
					// looked up per row, but they are only read when a group is created.
					int treeIdIndex = cursor.getColumnIndexOrThrow("treeId");
					int eventStatusIndex = cursor.getColumnIndexOrThrow("eventStatus");
					int treeTypeIdIndex = cursor.getColumnIndexOrThrow("treeTypeId");
					int treeTypeNameIndex = cursor.getColumnIndexOrThrow("treeTypeName");
					int treeGroupIdIndex = cursor.getColumnIndexOrThrow("treeGroupId");
					int treeGroupNameIndex = cursor.getColumnIndexOrThrow("treeGroupName");
					int treeDescriptionIndex = cursor.getColumnIndexOrThrow("treeDescription");
					groups = new ArrayList<ChatGroup>();
					ChatGroup current = null;
					do {
						String helperId = cursor.getString(cursor.getColumnIndexOrThrow("helperId"));
						// rows are sorted by helper, a new helper id starts a new group
						if(lastHelperId == null || !lastHelperId.equals(helperId)) {
							current = null;
							lastHelperId = helperId;
						}
						if(current == null) {
							ChatGroup group = new ChatGroup(companyId, userId, helperId,
									cursor.getString(cursor.getColumnIndexOrThrow("helperName")),
									cursor.getString(cursor.getColumnIndexOrThrow("helperNickName")),
									cursor.getString(cursor.getColumnIndexOrThrow("helperPic")),
									cursor.getString(cursor.getColumnIndexOrThrow("helperDescription")),
									cursor.getString(cursor.getColumnIndexOrThrow("ModifyDate")));
							groups.add(group);
							String treeId = cursor.getString(treeIdIndex);
							// A first row with no treeId creates the group without assigning a
							// tree list.
							if(treeId != null) {
								ArrayList<ChatGroup.Tree> trees = new ArrayList<ChatGroup.Tree>();
								trees.add(group.new Tree(treeId, cursor.getString(eventStatusIndex),
										cursor.getString(treeTypeIdIndex), cursor.getString(treeTypeNameIndex),
										cursor.getString(treeGroupIdIndex), cursor.getString(treeGroupNameIndex),
										cursor.getString(treeDescriptionIndex)));
								group.trees = trees;
							}
							current = group;
						}
						else {
							String treeId = cursor.getString(treeIdIndex);
							if(treeId != null) {
								current.trees.add(current.new Tree(treeId, cursor.getString(eventStatusIndex),
										cursor.getString(treeTypeIdIndex), cursor.getString(treeTypeNameIndex),
										cursor.getString(treeGroupIdIndex), cursor.getString(treeGroupNameIndex),
										cursor.getString(treeDescriptionIndex)));
							}
						}
					} while(cursor.moveToNext());
				}
				else {
					groups = null;
				}
				cursor.close();
			}
			else {
				groups = null;
			}
			
			ListItem firstItem;
			// Only the first group is used. It becomes a type 2 row, so tapping it opens a
			// one-to-one chat with extraUserId "H".
			if(groups != null && groups.size() > 0) {
				ChatGroup group = groups.get(0);
				firstItem = new ListItem(group.name, group.groupId, group.name, group.nickName, 2);
			}
			else{
				// No local groups: the chat list is requested instead, firstChatRoom stays null,
				// and the reply goes to ChatListLoaderCallback.
				ChatListLoader chatLoader = new ChatListLoader(getActivity(), UserSession.userId, UserSession.companyId, false);
				chatLoader.listener = new ChatListLoaderCallback(this);
				ArrayList<KeyValuePair> entries = new ArrayList<KeyValuePair>();
				entries.add(new KeyValuePair("ContainerName", "0004"));
				ArrayList params = ListPairUtil.addEntryPair(entries, new KeyValuePair("AuthenticationCode", CmpSignatureHolder.cmpSignature), "Roles", "CMP");
				params.add(new Pair("UserId", chatLoader.userId));
				params.add(new Pair("CompanyId", chatLoader.companyId));
				firstItem = null;
				chatLoader.sendJsonRequest(params, null, entries);
			}
			firstChatRoom = firstItem;
		}
	}
	
	@Override
	public void onDestroy() {
		// Dismisses any dialog left by showProgress so it does not outlive the fragment.
		if(progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		
		if(mode == 2){
			CallbackRegistry.getInstance().onError(hashCode());
		}
		
		super.onDestroy();
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		onItemClick(l, v, position, id);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final ListItem item = (ListItem)parent.getItemAtPosition(position);

		// Person rows of types 2, 3, 4, 6, 8 and 10 open a one-to-one chat with the row's uId.
		switch(item.type) {
		case 4:
		case 3:
		case 2:
		case 6:
		case 8:
		case 10:
			String userId = item.uId;
			if(userId == null || userId.length() <= 0){
				Toast.makeText(getActivity(), R.string.chat_chatroom_addressbook_member_alert, Toast.LENGTH_LONG).show();
				return;
			}
			
			String displayName = item.displayName;
			boolean addByUserId  = item.type == 2;
			
			FragmentActivity actG = getActivity();
			
			// The user's own id is compared case-insensitively, so choosing oneself shows a
			// message instead of sending a request.
			if(UserSession.userId != null && UserSession.userId.equalsIgnoreCase(userId)){
				if (actG != null){
					Toast.makeText(actG, R.string.fail_startchat_yourself, Toast.LENGTH_SHORT).show();
				}
			}
			else{
				// The request is sent only when an activity is attached and
				// ChatRoomManager.ensureConnected reports a connection; otherwise a failure toast
				// is shown.
				if (actG != null && ChatRoomManager.ensureConnected(actG)) {
					// The spinner stays until replaced by a later showProgress or dismissed in
					// onDestroy.
					showProgress();
					
					String connectionId = ChatRoomManager.getInstance(actG).getConnectionId();
					String userId1 = UserSession.userId;
					String userName = UserSession.userName;
					String h  = addByUserId ? "H" : null;
					OpenSingleChatRequest chatRequest = new OpenSingleChatRequest(actG, connectionId, userId1, userName, userId, displayName);
					chatRequest.extraUserId  = h;
					chatRequest.titleResId   = R.string.fail_startchat;
					chatRequest.callback     = new CreateChatRoomCallback(this);
					chatRequest.sendOpenSingleChat();
				}
				else{
					Toast.makeText(actG, R.string.fail_startchat, Toast.LENGTH_SHORT).show();
				}
			}
			
			break;
		case 5:
			finishWithChatRoom(item.id);
			break;
		case 7:
			
			// A type 7 row without a profile is a chat room and returns its id; with a profile,
			// group info is fetched first, then a department chat is opened.
			final UserProfile2 extra = (UserProfile2) item.extra;
			if(extra == null){
				finishWithChatRoom(item.id);
			}
			else{
				final FragmentActivity actM = getActivity();								
				GroupInfoRequest phonebookOpenGroupChatRequest = new GroupInfoRequest(actM, extra.dataType, extra.companyId, extra.groupCod, UserSession.userId, 2, true);
				phonebookOpenGroupChatRequest.showErrors = true;
				phonebookOpenGroupChatRequest.listener = new GroupInfoRequest.GroupInfoListener(){
					@Override
					public void onResult(Context context, RecordSummary record) {
		                // The reply can arrive after the fragment's view is gone; it is ignored
		                // then, as is a null record.
		                if(getView() == null || record == null) {
			     			return;
			     		}
			     		
			     		String member = record.title;
			     		// record.title holds the member count as text; null or empty counts as 0,
			     		// which leads to the addressbook_group_alert1 message.
			     		int totalMembers = 0;
			     		if(member != null && !member.isEmpty()){
			     			totalMembers = Integer.parseInt(record.title);
			     		}
			     		if (totalMembers > 0){
			     			String endH = record.summary;
			     			// Only a summary of "Y" continues; any other value shows
			     			// addressbook_group_alert2.
			     			if(endH.equalsIgnoreCase("Y")){
			     				getActivity();
			     				
			                     String groupId = record.id;
			                     String status  = record.subtitle;
			                     // When the user is not in the group (subtitle "N"), the user's
			                     // condition is prefixed, e.g. "X" and "G1" give "X AND G1".
			                     if(status != null && status.equalsIgnoreCase("N")){
			                    	 Group phonebookData = new PersonalInfoDao(getActivity()).findByUserId(UserSession.userId);
			                    	 if(phonebookData != null && phonebookData.condition != null){
			                    		 groupId = phonebookData.condition + " AND " + groupId;
			                    	 }
			                     }
			     				
			                     // The group's chat room id (the reply's CRGuid).
			                     String userGroupType = record.status;
			                     ArrayList<Member> members = record.items;
			                     FragmentActivity actD = getActivity();
			                     if(actD != null && ChatRoomManager.ensureConnected(actD)) {
			                    	 showProgress();
			                    	 OpenDeptChatRequest chatRequest = new OpenDeptChatRequest(actD, ChatRoomManager.getInstance(actD).getConnectionId(), UserSession.userId,
			                    			 UserSession.userName, userGroupType, groupId, members);
			                    	 chatRequest.titleResId = R.string.fail_startchat;
			                    	 chatRequest.callback   = new ChatCreateCallback(AddChatMemberFragment.this);
			                    	 chatRequest.sendOpenDeptChat();
			                     }
			                     else{
			                    	 Toast.makeText(actD, R.string.fail_startchat, Toast.LENGTH_SHORT).show();
			                     }
			     			}
			     			else{
			     				Toast.makeText(getActivity(), R.string.addressbook_group_alert2, Toast.LENGTH_LONG).show();
			     			}
			     		}
			     		else{
			     			Toast.makeText(getActivity(), R.string.addressbook_group_alert1, Toast.LENGTH_LONG).show();
			     		}
					}
				};
				phonebookOpenGroupChatRequest.submitGroupQuery();
			}
			break;
		default:
			// Header tap. When getHeaderType returns 13, members use 13 and groups 14, so members
			// are listed and groups collapsed; 15 does the reverse; 12 or 14 set only their own
			// section.
			if(item.isHeader()) {
				int itemHeaderType = item.getHeaderType();
				if(itemHeaderType==12){
					searchAdapter.memberHeaderType = itemHeaderType;
				}
				else if(itemHeaderType==13){
					searchAdapter.memberHeaderType = itemHeaderType;
					searchAdapter.groupHeaderType  = 14;
				}
				else if(itemHeaderType==14){
					searchAdapter.groupHeaderType  = itemHeaderType;
				}
				else if(itemHeaderType==15){
					searchAdapter.groupHeaderType  = itemHeaderType;
					searchAdapter.memberHeaderType = 12;
				}
				int memberHeaderType = searchAdapter.memberHeaderType;
				int groupHeaderType  = searchAdapter.groupHeaderType;

				final ArrayList<ListItem> items = new ArrayList<ListItem>();
				// Mode 3 puts the group section first; other modes put members first.
				if(mode == 3){
					ArrayList<ListItem> groupItems = this.groupResults;
					if(groupItems != null && groupItems.size() > 0){ 
						StringBuilder sb = new StringBuilder();
						sb.append(searchAdapter.context.getString(R.string.suggestion_header_group)).append(" (");
						String title = ListTextUtil.appendSizeAndSuffix(this.groupResults, sb, ")");

						// A section's header is added whenever that section has rows, but its rows
						// follow only when the section is expanded (15 here, 13 for members).
						items.add(new ListItem(title, "", groupHeaderType));
						if(groupHeaderType == 15){
							items.addAll(this.groupResults);
						}
					}
					
					ArrayList<ListItem> memberItems = this.memberResults;
					if(memberItems != null && memberItems.size() > 0){
						StringBuilder sb = new StringBuilder();
						sb.append(searchAdapter.context.getString(R.string.suggestion_header_member)).append(" (");
						String title = ListTextUtil.appendSizeAndSuffix(this.memberResults, sb, ")");

						items.add(new ListItem(title, "", memberHeaderType));
						if(memberHeaderType == 13){
							items.addAll(this.memberResults);
						}
					}
				}
				else{
					ArrayList<ListItem> memberItems = this.memberResults;
					if(memberItems != null && memberItems.size() > 0){
						StringBuilder sb = new StringBuilder();
						sb.append(searchAdapter.context.getString(R.string.suggestion_header_member)).append(" (");
						String title = ListTextUtil.appendSizeAndSuffix(this.memberResults, sb, ")");
						
						items.add(new ListItem(title, "", memberHeaderType));
						if(memberHeaderType == 13){
							items.addAll(this.memberResults);
						}
					}
					ArrayList<ListItem> groupItems = this.groupResults;
					if(groupItems != null && groupItems.size() > 0){
						StringBuilder sb = new StringBuilder();
						sb.append(searchAdapter.context.getString(R.string.suggestion_header_group)).append(" (");
						String title = ListTextUtil.appendSizeAndSuffix(this.groupResults, sb, ")");
						
						items.add(new ListItem(title, "", groupHeaderType));
						if(groupHeaderType == 15){
							items.addAll(this.groupResults);
						}
					}
				}
				
				searchAdapter.showItems(items);
				// Posted so the keyboard is hidden after the list update already queued on the UI
				// thread.
				searchView.post(new Runnable() {
					public void run() {
						hideKeyboard();
					}
				});
			}
			else if(item.type == 11) {
				searchAdapter.showItems(searchAdapter.defaultItems);
				
				UserProfile2 extraModify = (UserProfile2)item.extra;
				
				FragmentActivity actA = getActivity();
				if(actA != null){
					String companyId  = UserSession.companyId;
					String groupCode  = "";
					String userIdG    = UserSession.userId;
					String employeeNo = extraModify.employeeId;
					String userName   = extraModify.companyId;
					String searchUser = "";
					String managerExt = "";
					String pageNo = "1";
					String pageSize = "50";
					String currentLocale = AppUtil.getDefaultLocale();
					PartnerEmployeeRequest partnerEmployeeRequest = new PartnerEmployeeRequest(actA, 
							                                                                   companyId, 
							                                                                   groupCode, 
							                                                                   userIdG, 
							                                                                   employeeNo, 
							                                                                   userName, 
							                                                                   searchUser, 
							                                                                   managerExt, pageNo, pageSize, currentLocale, false);
					partnerEmployeeRequest.showErrors = true;
					partnerEmployeeRequest.listener = new ContactListCallback(this);
					partnerEmployeeRequest.buildParams();
				}
			}
			break;
		}
	}
	
	/**
	 * Does nothing for an empty or whitespace-only keyword. Otherwise it shows the progress row
	 * first, so later resetItems calls clear it.
	 */
	public static void performSearch(AddChatMemberFragment fragment) {
		final String keyword = fragment.searchView.getText().toString().trim();
		
		if(keyword.length() > 0) {
			fragment.searchView.setError(null);
			SearchAdapter searchAdapter = fragment.searchAdapter;
			searchAdapter.showItems(searchAdapter.defaultItems);
			
			switch(CampFlags.getModeType(fragment.mode)){
			case 1:
				// Local filtering keeps rows whose name or subtitle contains the keyword, ignoring
				// case under Locale.US. For example, "an" matches the name "Ann" and the subtitle
				// "Dan  Lee". With no match, resetItems empties the list, because currentItems is
				// still the progress list set above.
				ArrayList<ListItem> result = searchAdapter.loadItems();
				
				ArrayList<ListItem> found = new ArrayList<ListItem>();
				Iterator<ListItem> iter = result.iterator();
				while(iter.hasNext()){
					ListItem lItem = iter.next();
					if(lItem.name != null && lItem.name.toLowerCase(Locale.US).contains
							(keyword.toLowerCase(Locale.US))) {
						found.add(lItem);
					}
					else if(lItem.subtitle != null && lItem.subtitle.toLowerCase(Locale.US).contains
							(keyword.toLowerCase(Locale.US))) {
						found.add(lItem);
					}
				}
				int foundSize = found.size();
				if(foundSize > 0){
					searchAdapter.currentItems = found;
					searchAdapter.suggestionAdapter.setItems(found);
				}
				else{
					searchAdapter.resetItems();
				}
				break;
				
			case 2:
				// Remote directory search: earlier sections are cleared and the progress row stays
				// until SuggestionListCallback handles the reply for this keyword.
				searchAdapter.memberHeaderType = 13;
				searchAdapter.groupHeaderType  = 15;
				
				fragment.memberResults = null;
				fragment.groupResults  = null;
				final FragmentActivity actA = fragment.getActivity();
				if(actA != null) {
					String companyId = UserSession.companyId;
					PartnerDirectoryRequest phonebookRequest = new PartnerDirectoryRequest
					(actA, companyId, UserSession.userId, keyword, "1", "50", AppUtil.getDefaultLocale(),false);
					phonebookRequest.showErrors = true;
					phonebookRequest.listener   = new SuggestionListCallback(fragment, keyword);
					phonebookRequest.buildParams();
				}
				break;
				
			default:
				searchAdapter.memberHeaderType = 13;
				searchAdapter.groupHeaderType  = 15;
				
				final FragmentActivity act0 = fragment.getActivity();
				if(act0 != null) {
					// Online, the company employee list is searched on the server through
					// SearchCallback; offline, the local table is searched, and a null result
					// means no matches and empties the list.
					if(AppUtil.isNetworkConnected(act0)) {
						String companyId = UserSession.companyId;
						
						CompanyEmployeeListRequest companyEmployeeRequest = new CompanyEmployeeListRequest(act0, companyId, UserSession.userId, keyword, null, null,null, false);
						companyEmployeeRequest.showErrors = true;
						companyEmployeeRequest.listener = new SearchCallback(fragment);
						companyEmployeeRequest.sendRequest();
					}
					else {
						ContactTable dbHelper = new ContactTable(act0, 3);
						ArrayList<ListItem> items = fragment.buildResults(act0, dbHelper.searchEmployees(keyword));
						if(items != null) {
							searchAdapter.currentItems = items;
							searchAdapter.suggestionAdapter.setItems(items);
						}
						else {
							searchAdapter.resetItems();
						}
					}
				}
				break;
			}
			fragment.searchView.onFilterComplete(1);
			fragment.hideKeyboard();
		}
	}
	
	/**
	 * Turns profiles into a sectioned list, returning null for null or empty input, which callers
	 * treat as no results. It resets and then fills memberResults and groupResults. Unlike
	 * loadItems, the group header here uses addressbook_personal_dept text without a count.
	 */
	public final ArrayList<ListItem> buildResults(Context context, ArrayList<UserProfile2> fetchedResults) {
		ArrayList<ListItem> items = null;
		this.memberResults = null;
		this.groupResults = null;
		if(fetchedResults != null && fetchedResults.size() > 0) {
			items = new ArrayList<ListItem>();
		
			ArrayList<ListItem> tmpListItems  = new ArrayList<ListItem>();
			ArrayList<ListItem> tmpListItems2 = new ArrayList<ListItem>();
			Iterator<UserProfile2> iterm = fetchedResults.iterator();
			while(iterm.hasNext()) {
				UserProfile2 cd = iterm.next();
				if(cd.dataType.equalsIgnoreCase("E")) { 
					String displayName = cd.chineseName != null ? cd.chineseName : cd.englishName;
					tmpListItems. add(new ListItem(displayName, cd.accountId, (cd.chineseName == null ? cd.englishName : cd.chineseName + " " + cd.englishName), cd.groupName, 6));
				}
				else
				{ 
					String displayName = cd.chineseName != null ? cd.chineseName : cd.englishName;
					tmpListItems2. add(new ListItem(displayName, cd.accountId, (cd.chineseName == null ? cd.englishName : cd.chineseName + " " + cd.englishName), cd.groupName, 7, cd));
				}
			}
			if(tmpListItems.size() > 0) {
				
				items.add(new ListItem(context.getString(R.string.suggestion_header_member) + " (" + tmpListItems.size() + ")", "", 13));
				
				memberResults=tmpListItems;
				
				items.addAll(tmpListItems);
			}
			if(tmpListItems2.size() > 0) {
				items.add(new ListItem(context.getText(R.string.addressbook_personal_dept).toString(), "", 15));
				items.addAll(tmpListItems2);
				
				groupResults=tmpListItems2;
			}
		}
		return items;
	}
	
	/**
	 * Acts only while the search box has focus and the fragment is attached, since the system
	 * service comes from the activity.
	 */
	public final void hideKeyboard() {
		if(searchView.hasFocus() && getActivity() != null) {
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	/**
	 * Backs the fragment's ListView. items is null until the first setItems, so getCount returns 0
	 * until then; getItem and getView are only called for positions below that count.
	 */
	public class SuggestionAdapter extends BaseAdapter {
		public ArrayList<ListItem> items;
		public Context context;
		
		public SuggestionAdapter(Context context) {
			this.context = context;
		}
		
		/**
		 * An empty or null list invalidates the data set instead of reporting a change.
		 */
		public void setItems(ArrayList<ListItem> items) {
			this.items = items;
			
			if(items != null && items.size() > 0) {
				notifyDataSetChanged();
			}
			else {
				notifyDataSetInvalidated();
			}
		}
		
		public int getCount() {
			return items == null ? 0 : items.size();
		}

		public Object getItem(int position) {
			return items.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ListItem listItem = items.get(position);
			View view;
			// Recycled views are reused only when their root id matches the needed kind (header or
			// row); a view of the other kind is replaced by a fresh inflation.
			if(convertView == null) {
				if(listItem.isHeader()) {
					view = LayoutInflater.from(context)
					.inflate(R.layout.chatmember_suggestion_list_header, parent, false);
				}
				else {	
					view = LayoutInflater.from(context)
					.inflate(R.layout.chatmember_suggestion_list, parent, false);
				}
			}
			else {
				if(listItem.isHeader()) {
					if(convertView.getId() == R.id.suggestion_list_header) {
						view = convertView;
					}
					else {
						view = LayoutInflater.from(context)
						.inflate(R.layout.chatmember_suggestion_list_header, parent, false);
					}
				}
				else {
					if(convertView.getId() == R.id.suggestion_list) {
						view = convertView;
					}
					else {
						view = LayoutInflater.from(context)
						.inflate(R.layout.chatmember_suggestion_list, parent, false);
					}
				}
			}
				
			if(listItem.isHeader()) {
				((TextView)view.findViewById(R.id.txtHeaderName))
				.setText(listItem.name);
				ImageView headerimg = (ImageView)view.findViewById(R.id.imgHeader);
				
				int headerType = listItem.type;
				// Header types 12 and 14, the collapsed sections, get the down arrow; 13, 15 and
				// any other header type get the up arrow.
				if(headerType != 12 && headerType != 14) {
					headerimg.setImageResource(R.drawable.img_sectionlabelarrow_up);
				}
				else {
					headerimg.setImageResource(R.drawable.img_sectionlabelarrow_down);
				}
			}
			else {
				View contaner = view.findViewById(R.id.membercontainer);
				View progress = view.findViewById(R.id.progressbar);
				
				switch(listItem.type) {
				// Type 1 is the loading row: the member container is hidden and only the progress
				// bar shows.
				case 1:
					contaner.setVisibility(View.GONE);
					progress.setVisibility(View.VISIBLE);
					break;
					
				default:
					contaner.setVisibility(View.VISIBLE);
					progress.setVisibility(View.GONE);
				
				ImageView imgView = (ImageView)view.findViewById(R.id.imgchatPeople);
				TextView tvTtile  = (TextView)view.findViewById(R.id.txtChatMemberName);
				TextView txtintro = (TextView)view.findViewById(R.id.txtChatMemberId);
				TextView txtGroupNum = (TextView)view.findViewById(R.id.txtChatMemberCount);
				
				View friendSign = view.findViewById(R.id.tv_friend);
				friendSign.setVisibility(View.GONE);
				
				tvTtile .setText(listItem.name);
				txtintro.setText(listItem.subtitle);
				

				txtGroupNum.setText("");
				
				// Group and room types 5, 7, 9 and 11 show the group icon and count label; person
				// types 2 to 4 show a circular cached photo if present; types 6, 8 and 10 fall to
				// the default icon.
				switch(listItem.type) {
				case 5:
					imgView.setImageResource(R.drawable.img_group_new);
					txtGroupNum.setText(listItem.countLabel);
					break;
				case 7:
					imgView.setImageResource(R.drawable.img_group_new);
					txtGroupNum.setText(listItem.countLabel);
					break;
				case 9:
					imgView.setImageResource(R.drawable.img_group_new);
					txtGroupNum.setText(listItem.countLabel);
					break;
				case 11:
					imgView.setImageResource(R.drawable.img_group_new);
					txtGroupNum.setText(listItem.countLabel);
					break;
				case 4:
				case 3:
				case 2:
					Bitmap pic = UserImageCache.getBitmap(listItem.uId);
					if(pic == null) {
						imgView.setImageResource(R.drawable.img_userdefaultimage_list);
					}
					else {
						Resources resources = context.getResources();
						RoundedBitmapDrawable cbd = RoundedBitmapDrawableFactory.create(resources, pic);
						cbd.setCircular(true);
						imgView.setImageDrawable(cbd);
					}
					if(listItem.type == 4){
						friendSign.setVisibility(View.VISIBLE);
					}
					break;

				default:
					imgView.setImageResource(R.drawable.img_userdefaultimage_list);
				}
				}
			}
		
			return view;
		}
	}
	
	/**
	 * Returns RESULT_OK with the room id under "ChatRoomID" and finishes the activity; nothing
	 * happens when the fragment is detached.
	 */
	public final void finishWithChatRoom(String pan) {
		Activity act = getActivity();
		if(act != null) {
			Intent data = new Intent()
			.putExtra("ChatRoomID", pan);
		
			act.setResult(Activity.RESULT_OK, data);
			act.finish();
		}
	}

	/**
	 * Dismisses the previous dialog first, so repeated taps do not leave more than one spinner
	 * dialog open.
	 */
	public final void showProgress() {
		if(progressDialog != null) {
			progressDialog.dismiss();
		}
		if(getActivity() != null) {
			progressDialog = LoadingDialog.createSpinnerDialog(getActivity());
		}
	}
}
