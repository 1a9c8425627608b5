/*
 * Handles the confirm click of the member picker, choosing an action from whether the fragment was
 * opened for an existing room and how many members are selected. It either hands back the existing
 * room id, starts a new group chat with the selection plus the current user, posts an add-member
 * request for the existing room, or opens a one-to-one chat. The add-member path first reads the
 * room's name and type from the local "chatinbox" table and its current members through
 * Conversation2, then builds the request body. Both network paths require
 * ChatRoomManager.ensureConnected to succeed and show progress on the fragment before sending,
 * with replies going to callbacks built around that fragment.
 */
package com.syriza.cmp.chat;

import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Pair;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.syriza.cmp.freecall.R;

import api.AddMemberRequest;

import api.OpenSingleChatRequest;

import app.chat.db.ChatDbHelper;
import app.chat.ChatRoomManager;
import chatui.AddMemberCallback;
import app.chat.ui.ChatRoomJoinCallback;
import app.config.UserSession;
import app.addressbook.ui.JsonArrayUtil;
import app.addressbook.ui.NamedJsonPairUtil;
import app.model.ContactItem;
import app.model.Conversation2;
import app.model.KeyValuePair;
import app.model.Member;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 聊天邀请点击监听器
 * 作用:根据选中的成员数量决定行为
 * 1. 单人: 开启聊天
 * 2. 多人: 创建新的聊天群组
 * 3. 已有群组: 添加成员到现有群组
 */
public class ChatInviteClickListener implements View.OnClickListener {

    /**
     * Every branch reads its state from this fragment (selectedAdapter, existingRoomId,
     * extraCount) and passes it to finishWithResult, startChat or the request callbacks.
     */
    public final AddChatMemberFragment fragment; // 添加聊天成员Fragment引用

    public ChatInviteClickListener(AddChatMemberFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        int selectedCount = fragment.selectedAdapter.getCount(); // 获取已选中的成员数量

        // Every branch below assumes at least one selected member; the single-chat path reads
        // getItem(0), for example.
        if (selectedCount == 0) {
            return;
        }

        // A non-null existingRoomId means the picker was opened for a room that already exists.
        if (fragment.existingRoomId != null) { // 如果有现有群组ID
            // In both branches, a selection count equal to extraCount returns the existing room id
            // unchanged. Here, with extraCount 1, a larger selection starts a new group instead.
            // For example, 3 selected gives a new group of those 3 plus the current user.
            if (fragment.extraCount == 1) { // 额外成员数量为1

                if (selectedCount == fragment.extraCount) { // 如果已选中数量等于额外数量
                    AddChatMemberFragment.finishWithResult(fragment, fragment.existingRoomId); // 结束并返回现有群组ID
                } else { // 如果还有其他成员需要添加
                    // The clone is a shallow copy, so adding the current user does not grow the
                    // adapter's own list.
                    ArrayList<Member> selectedMembers = (ArrayList<Member>) fragment.selectedAdapter.members.clone();
                    selectedMembers.add(new Member(UserSession.userName, UserSession.userId)); // 加入自己
                    AddChatMemberFragment.startChat(fragment, selectedMembers);  // 开始创建新群组聊天
                }

            } else { // 额外成员数量不为1

                // With extraCount other than 1, a different selection count leads to an add-member
                // request for the existing room instead of a new group.
                if (selectedCount == fragment.extraCount) { // 如果已选中数量等于额外数量
                    AddChatMemberFragment.finishWithResult(fragment, fragment.existingRoomId); // 结束并返回现有群组ID
                } else { // 如果还有其他成员需要添加
                    ArrayList<Member> selectedMembers = (ArrayList<Member>) fragment.selectedAdapter.members.clone();
                    selectedMembers.add(new Member(UserSession.userName, UserSession.userId)); // 加入自己
                    String existingRoomId = fragment.existingRoomId; // 获取现有群组ID

                    // 从本地数据库读取现有群组信息
                    SQLiteOpenHelper helper = ChatDbHelper.instance;
                    ContactItem existing = null;
                    if (existingRoomId != null) {
                        // The ordering puts isread 0 rows before 1 and the newest first within
                        // each, and only the first row is read. A null helper or no matching row
                        // leaves existing null.
                        Cursor cursor = helper == null?null:helper.getReadableDatabase().query("chatinbox", null, "conversationid = ?", new String[]{existingRoomId}, null, null, "isread asc, sentdate desc");
                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                // getColumnIndexOrThrow throws IllegalArgumentException if the
                                // table lacks any of these columns.
                                int conversationId = cursor.getColumnIndexOrThrow("conversationid");
                                int groupName = cursor.getColumnIndexOrThrow("groupname");
                                int roomName = cursor.getColumnIndexOrThrow("roomname");
                                int sentDate = cursor.getColumnIndexOrThrow("sentdate");
                                int canChat = cursor.getColumnIndexOrThrow("canchat");
                                int isRead = cursor.getColumnIndexOrThrow("isread");
                                int text = cursor.getColumnIndexOrThrow("text");
                                int singleId = cursor.getColumnIndexOrThrow("singleuserid");
                                int sysMsg = cursor.getColumnIndexOrThrow("sysmsgtype");
                                int roomType = cursor.getColumnIndexOrThrow("roomtype");
                                int desc = cursor.getColumnIndexOrThrow("description");

                                String conId = cursor.getString(conversationId);
                                String gName = cursor.getString(groupName);
                                String rName = cursor.getString(roomName);
                                String sDate = cursor.getString(sentDate);
                                String sCanChat = cursor.getString(canChat);
                                boolean isRoom = false;
                                // Only the exact value "1" in canchat sets the room flag; null or
                                // any other value gives false.
                                if ("1".equals(sCanChat)) {
                                    isRoom = true;
                                }
                                boolean isReadBool = false;
                                String sIsRead = cursor.getString(isRead);
                                if ("1".equals(sIsRead)) {
                                    isReadBool = true;
                                }
                                String sText = cursor.getString(text);
                                String sSingleId = cursor.getString(singleId);
                                String sSysMsg = cursor.getString(sysMsg);
                                String sRoomType = cursor.getString(roomType);
                                String sDesc = cursor.getString(desc);
                                existing = new ContactItem(conId,gName,rName,sDate,isRoom, isReadBool,sText,sSingleId,sSysMsg,sRoomType,sDesc);
                            }
                            // The cursor is closed whether or not a row was found.
                            cursor.close();
                        }
                    }
                    String roomName; // 群组名称
                    String roomType; // 定义群组类型变量
                    // Without a local row, the group name is sent as an empty string and the null
                    // room type makes the RoomType field be left out further down.
                    if (existing != null) { // 如果存在现有群组信息
                        roomName = existing.displayName; // 获取群组名称
                        roomType = existing.type; // 获取群组类型
                    } else { // 如果不存在现有群组信息
                        roomName = ""; // 设置为空字符串
                        roomType = null; // 群组类型为null
                    }

                    AddChatMemberFragment frag = fragment;
                    ArrayList<Member> existingMembers = Conversation2.queryMembers(frag.existingRoomId); // 查询现有群组成员
                    String roomId = fragment.existingRoomId;
                    FragmentActivity activity = frag.getActivity(); // 获取当前Activity

                    // The activity is checked first, so ensureConnected never receives null.
                    if (activity != null && ChatRoomManager.ensureConnected(activity)) { // 如果连接成功
                        frag.showProgress(); // 显示进度条

                        // 创建邀请成员到现有群组的请求
                        AddMemberRequest addMemberRequest = new AddMemberRequest(frag.getActivity(),
                                ChatRoomManager.getInstance(activity).getConnectionId(), roomId, UserSession.userId,
                                roomName, existingMembers, selectedMembers, roomType);
                        addMemberRequest.errorMessageId = R.string.fail_addchatroommember; // 设置错误消息
                        addMemberRequest.callback = new AddMemberCallback(frag); // 设置请求回调

                        // The ConnectionId and UserId pairs go as the third argument of post,
                        // separately from the body fields collected in params.
                        ArrayList<KeyValuePair> pairs = new ArrayList<>();
                        pairs.add(new KeyValuePair("ConnectionId", addMemberRequest.connectionId));
                        pairs.add(new KeyValuePair("UserId", addMemberRequest.userId));

                        ArrayList params = new ArrayList<>();
                        params.add(new Pair("WindowId", addMemberRequest.windowId));
                        params.add(new Pair("UserId", addMemberRequest.userId));
                        // 加入群组名称参数并创建原有成员数组
                        JSONArray origArray = JsonArrayUtil.collectPair(params, new Pair<>("GroupName", addMemberRequest.groupName));
                        for (Member m : addMemberRequest.origMembers) {
                            JSONObject mJson = new JSONObject();
                            try {
                                mJson.put("Name", m.name);
                                mJson.put("UserId", m.userId);
                                origArray.put(mJson);
                            } catch (JSONException ignored) {
                            }
                        }
                        // params is a raw list, so it holds Pair values of mixed types: strings
                        // and JSON arrays.
                        params.add(new Pair("OrigMembers", origArray));

                        // 创建待邀请成员数组
                        JSONArray inviteArray = new JSONArray();
                        // The invite list is the cloned selection plus the current user, built
                        // above.
                        for (Member m : addMemberRequest.membersToBeInvited) {
                            JSONObject mJson = new JSONObject();
                            try {
                                mJson.put("Name", m.name);
                                mJson.put("UserId", m.userId);
                                inviteArray.put(mJson);
                            } catch (JSONException ignored) {
                            }
                        }
                        NamedJsonPairUtil.addNamedArray("MembersToBeInvited", inviteArray, params);
                        // RoomType is sent only when the local row supplied one.
                        if (addMemberRequest.roomType != null) {
                            params.add(new Pair("RoomType", addMemberRequest.roomType));
                        }

                        addMemberRequest.post(params, null, pairs);
                    } else {
                        Toast.makeText(activity, R.string.fail_addchatroommember, Toast.LENGTH_SHORT).show(); // 显示错误消息
                    }
                }
            }
        } else { // 如果没有现有群组ID

            if (selectedCount == 1) { // 如果只有1个选中成员
                Member selectedMember = (Member) fragment.selectedAdapter.getItem(0); // 获取第一个成员

                AddChatMemberFragment frag = fragment;
                String memberUserId = selectedMember.userId; // 获取成员用户ID
                String memberName = selectedMember.name; // 获取成员姓名
                // An owner member is marked with "H" as the extra user id; everyone else sends
                // null.
                String memberUserRole = selectedMember.isOwner ? "H" : null; // 确定成员角色

                FragmentActivity activity = frag.getActivity(); // 获取当前Activity

                String myUserId = UserSession.userId;

                // The comparison ignores case, and a null session id skips the check entirely.
                if (myUserId != null && myUserId.equalsIgnoreCase(memberUserId)) { // 如果尝试与自己聊天
                    if (activity != null) { // 如果Activity不为空
                        Toast.makeText(activity, R.string.fail_startchat_yourself, Toast.LENGTH_SHORT).show(); // 显示错误消息
                    }
                } else if (activity != null && ChatRoomManager.ensureConnected(activity)) { // 如果连接成功
                    frag.showProgress(); // 显示进度条

                    ChatRoomManager chatRoomManager = ChatRoomManager.getInstance(activity); // 获取聊天室管理器
                    String connId = chatRoomManager.getConnectionId(); // 获取连接ID

                    // The request carries both users' ids and names so the server can open the
                    // one-to-one room.
                    OpenSingleChatRequest singleChatRequest = new OpenSingleChatRequest(activity,
                            connId, UserSession.userId, UserSession.userName, memberUserId, memberName); // 创建开启单聊请求

                    singleChatRequest.extraUserId = memberUserRole;
                    singleChatRequest.titleResId = R.string.fail_startchat; // 设置错误消息
                    singleChatRequest.callback = new ChatRoomJoinCallback(frag); // 设置请求回调
                    singleChatRequest.sendOpenSingleChat();
                } else { // 如果连接不成功
                    Toast.makeText(activity, R.string.fail_startchat, Toast.LENGTH_SHORT).show(); // 显示错误消息
                }
            } else { // 如果选中的成员数量大于1
                // With no existing room and several selected, a new group is built from them plus
                // the current user, so 2 selected gives a list of 3.
                ArrayList<Member> list = (ArrayList<Member>) fragment.selectedAdapter.members.clone();
                list.add(new Member(UserSession.userName, UserSession.userId));

                AddChatMemberFragment.startChat(fragment, list);  // 开始创建新群组聊天
            }
        }
    }
}
