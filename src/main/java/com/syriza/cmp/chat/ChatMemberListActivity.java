/*
 * Lists a chat room's members other than the current user and marks the members this room has
 * blocked with a block icon. loadMembers takes the member list from Conversation2 and reads the
 * room's row in the "push_state" table. It turns that row's semicolon-separated blocked ids into
 * Member entries and sets isSelected on matching members before handing the list to MemberAdapter.
 * onCreate builds the list only when a ChatRoomID extra exists, and registers a refresh callback
 * keyed by hashCode() that onDestroy releases. The add-member menu opens
 * AddChatMemberTabHostActivity, and onActivityResult reloads the list, adopting a new room id if
 * one comes back.
 */
package com.syriza.cmp.chat;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import android.app.ActionBar;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.config.UserSession;
import app.chat.db.ChatDbHelper;
import app.event.CallbackRegistry;
import app.cymerix.FriendAuthorityLauncher;
import app.model.BlockedUsers;
import app.model.Conversation2;
import app.model.Member;
import app.model.UserImageCache;

import com.syriza.cmp.freecall.R;

import java.util.ArrayList;

public class ChatMemberListActivity extends ListActivity {

	public String chatRoomId;
	/**
	 * Read from the "CanAddMember" extra; together with chatRoomId it decides whether
	 * onCreateOptionsMenu shows the add-member action.
	 */
	public boolean canAddMember = true;
	public boolean isHelperGroup = false;
	public MemberAdapter adapter;
	
	/**
	 * Row adapter over members; item ids are simply positions.
	 */
	public class MemberAdapter extends BaseAdapter {
		
		public ArrayList<Member> members;
		public Context context;
		
		public MemberAdapter(Context context) {
			this.context = context;
			this.members = new ArrayList<Member>();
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
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		/**
		 * Reuses convertView when given. A member with no cached bitmap shows the default avatar,
		 * and otherwise the bitmap is drawn as a circle.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater infl = LayoutInflater.from(context);
				convertView = infl.inflate(R.layout.chatmember_list_item, parent, false);
			}
			ImageView imgChatPeople = (ImageView) convertView.findViewById(R.id.imgchatPeople);
			TextView txtChatMemberName = (TextView) convertView.findViewById(R.id.txtChatMemberName);
			TextView txtChatMemberId = (TextView) convertView.findViewById(R.id.txtChatMemberId);
			
			Member member = members.get(position);
			Bitmap userImage = UserImageCache.getBitmap(member.userId);
			if (userImage == null) {
				imgChatPeople.setImageResource(R.drawable.img_userdefaultimage_list);
			} else {
				RoundedBitmapDrawable roundPic = RoundedBitmapDrawableFactory.create(context.getResources(), userImage);
				roundPic.setCircular(true);
				imgChatPeople.setImageDrawable(roundPic);
			}
			txtChatMemberName.setText(member.name);
			txtChatMemberId.setText(member.userId);
			
			if (member.isSelected == true) {
				txtChatMemberName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.img_block, 0);
			} else {
				// Clearing is needed because a recycled row may still carry the block icon from a
				// blocked member.
				txtChatMemberName.setCompoundDrawablesWithIntrinsicBounds(0, 0,
						0, 0);
			}

			return convertView;
		}
	}

	/**
	 * Requires adapter to be set, as onCreate does before the first call. A null roomId or a
	 * missing database helper leaves blocks null, so members are shown unmarked.
	 */
	public final void loadMembers(String roomId) {

		String uid = UserSession.userId;
		ArrayList<Member> members = Conversation2.getMembersExcept(roomId, uid);
		SQLiteOpenHelper helper = ChatDbHelper.instance;
		BlockedUsers blocks = null;
		if (roomId != null) {
			String[] args = {roomId};
			Cursor cursor;
			if (helper == null) {
				cursor = null;
			} else {
				cursor = helper.getReadableDatabase()
						.query("push_state", null, "p_conversationid = ?", args, null, null, null);
			}
			if (cursor != null) {
				// Only the first matching row is used; an empty cursor leaves blocks null.
				if (cursor.moveToFirst()) {
					blocks = new BlockedUsers(roomId, cursor.getString(cursor.getColumnIndexOrThrow("pushstate")),
							cursor.getString(cursor.getColumnIndexOrThrow("blockbyme")),
							cursor.getString(cursor.getColumnIndexOrThrow("blockbyothers")),
							cursor.getString(cursor.getColumnIndexOrThrow("blockbyme_members")));
				}
				cursor.close();
			}
		}
		
		if (blocks != null) {
			
			// Parses the ids only when the list is not already built. For example "u1;u2" gives
			// two Members created with true; an empty string builds nothing.
			if (blocks.blockedUsers == null) {
				if (blocks.blockedUserIds != null && blocks.blockedUserIds.length() > 0) {
					ArrayList<Member> blockedUsers = new ArrayList<Member>();
					String[] blockedIds = blocks.blockedUserIds.split(";");
					if (blockedIds != null && blockedIds.length > 0) {
						for (String id : blockedIds) {
							Member blocked = new Member(id, true);
							blockedUsers.add(blocked);
						}
					}
					blocks.blockedUsers = blockedUsers;
				}
			}
			
			ArrayList<Member> blockedUsers = blocks.blockedUsers;
			if (blockedUsers != null && blockedUsers.size() > 0) {
				// Highlight those blocked users
				for (Member blockedUser : blockedUsers) {
					for (Member member : members) {
						// Case-insensitive, so blocked id "Bob" flags member "bob". The break
						// stops at the first match, so only the first of any duplicate member
						// entries is flagged.
						if (blockedUser.userId.equalsIgnoreCase(member.userId)) {
							member.isSelected = true;
							break;
						}
					}
				}
			}
		}
		
		// Replaces the adapter's list wholesale rather than merging, so a reload also drops old
		// isSelected flags.
		adapter.members = members;
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			canAddMember = bundle.getBoolean("CanAddMember", true);
			isHelperGroup = bundle.getBoolean("IsHelperGroup", false);
			chatRoomId = bundle.getString("ChatRoomID");
			// Without a room id no layout or adapter is set and loadMembers never runs, which
			// onDestroy mirrors by skipping the registry call.
			if (chatRoomId != null) {
				setContentView(R.layout.chatmemberlist);
				adapter = new MemberAdapter(this);
				setListAdapter(adapter);
				loadMembers(chatRoomId);
				// Registered under this activity's hashCode(); onDestroy passes the same key to
				// onError.
				CallbackRegistry.getInstance().requestWithCallback(hashCode(), new ChatMemberRefreshListener(this));
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The add action appears only when a room is known and adding is allowed.
		if (chatRoomId != null && canAddMember) {
			// Inflate the menu; this adds items to the action bar if it is
			// present.
			getMenuInflater().inflate(R.menu.activity_chatmemberlist, menu);
		}
		return true;
	}
	
	@Override
	public void onDestroy() {
		if (chatRoomId != null) {
			CallbackRegistry.getInstance().onError(hashCode());
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
			
		case R.id.action_addchatmember:
			if (chatRoomId != null) {
				
				Intent nextIntent = new Intent(this,
						AddChatMemberTabHostActivity.class);

				Bundle bundle = new Bundle();
				bundle.putString("ChatRoomID", chatRoomId);
				nextIntent.putExtras(bundle);

				// Request code 0 is the one onActivityResult checks.
				startActivityForResult(nextIntent, 0);

				return true;
			}
			
			return false;

		default:
			return false;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 0 && resultCode == RESULT_OK) {
			String newRoomId = data.getStringExtra("ChatRoomID");
			if (newRoomId != null) {
				// A different returned id replaces chatRoomId and is forwarded as this activity's
				// result for its caller. The list reloads in both cases.
				if (!chatRoomId.equals(newRoomId)) {
					chatRoomId = newRoomId;
					setResult(RESULT_OK, data);
				}
				loadMembers(chatRoomId);
			}
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Member member = (Member) l.getItemAtPosition(position);
		String uid = UserSession.userId;
		String memberName = member.userId;
		// Helper-group rooms skip the authority check, so tapping a member there does nothing
		// beyond the default handling.
		if (!isHelperGroup) {
			FriendAuthorityLauncher farl = new FriendAuthorityLauncher(this);
			farl.checkAuthority(uid, memberName, -1);
		}
	}

}
