/*
 * A placeholder chat screen with a disabled input and a spinner, shown while a room is opened or
 * joined. The extras pick one of three paths. "ChatRoomID" registers room listeners and forwards
 * to ChatWindowActivity once the room's row exists in the local "chatinbox" table. "receiverId"
 * starts a single chat and "roomId" starts a group chat. When not connected, those two paths first
 * wait for a "MobileJoinResult" callback and then do the same start. The chatRoomId, singleChat
 * and groupChat fields tell onDestroy which listeners to remove.
 */
package com.syriza.cmp.chat;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import app.ui.ResultCallback;
import app.chat.ChatHelper;
import app.chat.ChatRoomManager;
import app.chat.db.ChatDbHelper;
import network.NetworkAlertListActivity;
import app.chat.ui.LoadingCloseCallback;
import app.chat.ui.LoadingFinishCallback;
import app.chat.ui.RoomRefreshCallback;

import com.syriza.cmp.freecall.R;

import java.util.ArrayList;

public class ChatWindowLoadingActivity extends NetworkAlertListActivity {

	public static final int ZERO = 0;
	
	public String chatRoomId;
	/**
	 * Set by openIfExists once the inbox row is found, so later calls do not start a second chat
	 * window.
	 */
	public boolean joined = false;
	public boolean singleChat = false;
	public boolean groupChat = false;
	
	/**
	 * Counts the room's rows in "chatinbox"; a null room id or missing database helper counts as
	 * absent. On success it forwards the intent's type and stream extra to ChatWindowActivity and
	 * finishes.
	 */
	public final void openIfExists() {
		if (!joined) {
			String roomId = chatRoomId;
			SQLiteOpenHelper helper = ChatDbHelper.instance;
			boolean exists = false;
			if (roomId != null) {
				String[] args = {roomId};
				Cursor cursor;
				if (helper == null) {
					cursor = null;
				} else {
					cursor = helper.getReadableDatabase()
							.query("chatinbox", null, "conversationid = ?", args, null, null, null);
				}
				if (cursor != null) {
					if (cursor.getCount() > 0) {
						exists = true;
					}
					cursor.close();
				}
			}
			// Assigned even when false, so a later call can check again.
			joined = exists;
			if (joined) {
				Intent chatIntent = new Intent(this, ChatWindowActivity.class);
				chatIntent.putExtra("ChatRoomID", chatRoomId);
				chatIntent.setType(getIntent().getType());
				chatIntent.putExtra(Intent.EXTRA_STREAM, (Parcelable) getIntent().getParcelableExtra(Intent.EXTRA_STREAM));
				startActivity(chatIntent);
				finish();
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getActionBar().hide();
		
		setContentView(R.layout.chatwindow2);
		View editChat = findViewById(R.id.editMessage);
		// The chat input is shown but unusable, since this screen only waits.
		editChat.setFocusable(false);
		editChat.setEnabled(false);
		
		findViewById(R.id.action_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}});

		Bundle bundle = getIntent().getExtras();
		chatRoomId = bundle.getString("ChatRoomID");
		if (chatRoomId != null) {

			showProgress();
			
			ChatRoomManager manager = ChatRoomManager.getInstance(this);
			if (manager != null) {
				manager.addContextListener("receiveMessage", this, new RoomRefreshCallback(this));
				manager.addContextListener("fillMessageContainer", this, new LoadingFinishCallback(this));
			}
			
			// Checked after the listeners are registered. An inbox row that already exists opens
			// at once, and otherwise the callbacks stay registered for later events.
			openIfExists();
			
		} else {
			
			String receiverId = bundle.getString("receiverId");
			if (receiverId != null) {
				
				ChatRoomManager manager = ChatRoomManager.getInstance(this);
				if (manager != null) {
					// Set before the connection check so onDestroy removes the single-chat
					// listeners on both branches.
					singleChat = true;
					if (ChatRoomManager.isConnected(this, false)) {
						manager.addContextListener("openSingleChatWindow",
							this, new LoadingCloseCallback(this));
						String displayName = bundle.getString("receiverName");
						ChatHelper helper = new ChatHelper(this);
						helper.startChat(receiverId, displayName);
					} else {
					
						showProgress();
						
						manager.addContextListener("MobileJoinResult",
							this, new ResultCallback() {
	
							@Override
							public void onResult(Bundle data, String errMsg) {
								// Removes itself first so the join result is handled only once,
								// then reads the receiver again from the intent extras.
								ChatRoomManager manager = ChatRoomManager.getInstance(ChatWindowLoadingActivity.this);
								if (manager != null) {
									manager.removeContextListener("MobileJoinResult", ChatWindowLoadingActivity.this);
								}
								if (errMsg == null) {
									if (manager != null) {
										manager.addContextListener("openSingleChatWindow",
											ChatWindowLoadingActivity.this, new LoadingCloseCallback(ChatWindowLoadingActivity.this));
										Bundle bundle = getIntent().getExtras();
										String receiverId = bundle.getString("receiverId");
										String displayName = bundle.getString("receiverName");
										ChatHelper helper = new ChatHelper(ChatWindowLoadingActivity.this);
										helper.startChat(receiverId, displayName);
									}
								} else {
									Toast.makeText(ChatWindowLoadingActivity.this, errMsg, Toast.LENGTH_SHORT).show();
								}
							}});
					}
				}
				
			} else {
				
				String roomId = bundle.getString("roomId");
				if (roomId != null) {
					ChatRoomManager manager = ChatRoomManager.getInstance(this);
					if (manager != null) {
						// Set before the connection check so onDestroy removes the group-chat
						// listeners on both branches.
						groupChat = true;
						if (ChatRoomManager.isConnected(this, false)) {
							manager.addContextListener("openGroupChatWindow",
									this, new LoadingCloseCallback(this));
							String roomDesc = bundle.getString("roomDescription");
							ArrayList members = bundle.getParcelableArrayList("chatMemberList");
							ChatHelper helper = new ChatHelper(this);
							helper.startGroupChat(roomId, roomDesc, members);
						} else {
						
							showProgress();
							
							manager.addContextListener("MobileJoinResult",
								this, new ResultCallback() {
	
								@Override
								public void onResult(Bundle data, String errMsg) {
									// Same one-shot handling as the single-chat case, using the
									// group room id, description and member list from the intent.
									ChatRoomManager manager = ChatRoomManager.getInstance(ChatWindowLoadingActivity.this);
									if (manager != null) {
										manager.removeContextListener("MobileJoinResult", ChatWindowLoadingActivity.this);
									}
									if (errMsg == null) {
										if (manager != null) {
											manager.addContextListener("openGroupChatWindow",
												ChatWindowLoadingActivity.this, new LoadingCloseCallback(ChatWindowLoadingActivity.this));
											Bundle bundle = getIntent().getExtras();
											String roomId = bundle.getString("roomId");
											String roomDesc = bundle.getString("roomDescription");
											ArrayList members = bundle.getParcelableArrayList("chatMemberList");
											ChatHelper helper = new ChatHelper(ChatWindowLoadingActivity.this);
											helper.startGroupChat(roomId, roomDesc, members);
										}
									} else {
										Toast.makeText(ChatWindowLoadingActivity.this, errMsg, Toast.LENGTH_SHORT).show();
									}
								}});
						}
					}
				}
			}
		}
	}

	/**
	 * Adds a full-window RelativeLayout over the content with a centred large indeterminate
	 * spinner. Each call adds another overlay; onCreate calls it at most once per path.
	 */
	public final void showProgress() {
		final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);

		ProgressBar progress = new ProgressBar(this, null,
				android.R.attr.progressBarStyleLarge);
		progress.setIndeterminate(true);
		progress.setLayoutParams(params);
		RelativeLayout rLayout = new RelativeLayout(this);
		rLayout.addView(progress);
		addContentView(rLayout, new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
	}

	/**
	 * The else-if chain mirrors the branch taken in onCreate, so only the listeners that path
	 * registered are removed.
	 */
	@Override
	public void onDestroy() {
		if (chatRoomId != null) {
			ChatRoomManager manager = ChatRoomManager.getInstance(this);
			if (manager != null) {
				manager.removeContextListener("receiveMessage", this);
				manager.removeContextListener("fillMessageContainer", this);
			}
		} else if (singleChat) {
			ChatRoomManager manager = ChatRoomManager.getInstance(this);
			if (manager != null) {
				manager.removeContextListener("MobileJoinResult", ChatWindowLoadingActivity.this);
				manager.removeContextListener("openSingleChatWindow", ChatWindowLoadingActivity.this);
			}
		} else if (groupChat) {
			ChatRoomManager manager = ChatRoomManager.getInstance(this);
			if (manager != null) {
				manager.removeContextListener("MobileJoinResult", ChatWindowLoadingActivity.this);
				manager.removeContextListener("openGroupChatWindow", ChatWindowLoadingActivity.this);
			}
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		
		case android.R.id.home:
			onBackPressed();
			return true;
		}
		return false;
	}
}
