/*
 * Runs one open chat room: showing stored messages through a cursor adapter, sending new ones and
 * following the room's hub events. Every send goes through storeSending first, which writes a
 * local row marked sending plus a pending entry keyed by a fresh UUID; the request carries the
 * same UUID so the server's copy can be matched, and afterSend reloads the cursor. Listeners
 * registered in onCreateView under the names in EVENTS are removed by those names in
 * onDestroyView, and posted reloads are skipped once the adapter is detached. Older pages come
 * from the local store ten at a time, then from the server. Activity and permission results are
 * routed by request code to pickers, camera, recorder, calls and saves.
 */
package app.chat.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.syriza.cmp.chat.OptionPanel;
import com.syriza.cmp.freecall.R;
import com.syriza.cmp.BaseFileProvider;
import com.syriza.cmp.library.AttachmentPanel2;
import com.syriza.cmp.library.SwipeTouchListener;
import com.syriza.cmp.sticker.EmoticonPanel3;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import api.OldMessagesRequest;
import api.ReadStatusRequest;
import api.SendMessageRequest;
import api.SendOptionMessageRequest;
import app.addressbook.CallHelper;
import app.chat.ChatHelper;
import app.chat.ChatRoomManager;
import app.chat.db.ChatDbHelper;
import app.chat.db.ChatTable2;
import app.config.UserSession;
import app.model.ChatStore;
import app.model.ContactItem;
import app.model.Conversation;
import app.model.Conversation2;
import app.model.KeyValuePair;
import app.model.Member;
import app.model.TreeEvent;
import app.sticker.StickerPack;
import app.ui.AnalyticsLogger;
import app.ui.LoadingDialog;
import app.ui.NetworkAlertPanel;
import app.ui.PermissionUtils;
import app.ui.ResultCallback;
import freecall.api.QueryPersonRequest;
import message.MessageTextFormatter;

/**
 * An open chat room (arguments: ChatRoomID): its messages, oldest first, the input box and the
 * room's options menu. A message is stored at once as sending and goes to the server; the
 * server's copy, pushed back over the hub, replaces it, and a failed send marks it failed.
 * Messages arriving while the room shows are marked read and the server is told.
 */
public class ChatWindowFragment extends Fragment {
    /** The chat events this window follows while it exists. */
    public static final String[] EVENTS = {"receiveMessage", "deleteResult", "updateRead", "getPreviousMessage",
            "pushStateChange", "blockStatusChanged"};

    /**
     * Loaded from ChatStore by the ChatRoomID argument; null when the id is missing or unknown,
     * which leaves the window read-only and makes most actions return early.
     */
    public ContactItem chatRoom;
    public MessageAdapter messageAdapter;
    public ListView messageList;
    public EditText messageInput;
    public View sendButton;
    public TextView titleText;
    public View loadingBar;
    public OptionPanel optionPanel;
    /** The strip of the room's members under the title; tapping the title shows or hides it. */
    public com.syriza.cmp.chat.ChatMemberPanel memberPanel;
    public AttachmentPanel2 attachmentPanel;
    /** The emoji and sticker panel under the input box: history, emoji, then the installed packs. */
    public EmoticonPanel3 emoticonPanel;
    /** Stickers go out as option messages (a helper room) rather than plain messages. */
    public boolean extendedSendMode;
    /** The user runs this room: an empty message may go out. */
    public boolean canManage;
    /** The new-message banner over the list, made on first use. */
    public NetworkAlertPanel statusListener;
    public Dialog progressDialog;
    /**
     * Made on the first showOptionsMenu and reused; handleBackKey closes it when showing.
     */
    public OptionMenuPopup actionMenuPopup;
    /** Whether the room's options menu is offered (set by the opening activity). */
    public boolean optionsEnabled;
    /** Whether the user may still write here (not left, not blocked). */
    public boolean canSend;
    /** A helper room: the helper's questions are answered with option messages. */
    public boolean isSecretChat;
    public boolean isDestroyed;
    /**
     * True between onResume and onPause; posted reloads send read status only while it is set.
     */
    public boolean resumed;
    /** Messages came in that the server has not yet been told are read. */
    public boolean hasPendingRead;
    /**
     * When set, the next onResume reloads the messages and scrolls to the newest instead of only
     * sending read status.
     */
    public boolean needsRefreshOnResume;
    /** Set while the list shows its first row at the top, where older messages are loaded. */
    public boolean showLoading;
    /** Where the camera writes the photo being taken. */
    public File photoFile;
    /** A call waiting for the call permission (request 180). */
    public Runnable pendingCall;
    /** The attachment a save waits for (the picker's answer or the storage permission): id, address, title. */
    public String pendingFileId;
    public String pendingFileUrl;
    public String pendingFileTag;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.chatwindow, container, false);
        ChatDbHelper.open(getActivity());
        String roomId = getArguments() == null ? null : getArguments().getString("ChatRoomID");
        chatRoom = ChatStore.getInboxItem(roomId);
        // A room of type H is a helper room, and stickers there go out as option messages, so both
        // flags start from it.
        isSecretChat = chatRoom != null && "H".equals(chatRoom.type);
        extendedSendMode = isSecretChat;

        titleText = (TextView) root.findViewById(R.id.txtTitle);
        loadingBar = root.findViewById(R.id.progressBar);
        // The loading bar doubles as the lock for older-message loads: loadOlderMessages only
        // starts while it is GONE.
        loadingBar.setVisibility(View.GONE);
        optionPanel = (OptionPanel) root.findViewById(R.id.panel_option);
        optionPanel.setVisibility(View.GONE);
        // The panel keeps a picked option only with a listener; the reply (SendMessageListener) sends it.
        optionPanel.setOnOptionViewClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateSendButton();
            }
        });
        memberPanel = (com.syriza.cmp.chat.ChatMemberPanel) root.findViewById(R.id.panel_member);
        // The member strip and the title toggle are set up before the list, from the same room id.
        memberPanel.setData(roomId);
        memberPanel.setOnClickListener(new OpenMemberListListener(this));
        titleText.setOnClickListener(new MemberPanelToggleListener(this));
        messageList = (ListView) root.findViewById(android.R.id.list);
        // The first cursor comes from Conversation2.queryMessages; later reloads use
        // ChatStore.queryMessagesFrom starting at the oldest shown date.
        messageAdapter = new MessageAdapter(this, Conversation2.queryMessages(chatRoom));
        messageList.setAdapter(messageAdapter);
        messageList.setOnScrollListener(new ChatScrollListener(this));
        messageInput = (EditText) root.findViewById(R.id.editMessage);
        messageInput.addTextChangedListener(new InputTextWatcher(this));
        sendButton = root.findViewById(R.id.send);
        sendButton.setOnClickListener(new SendMessageListener(this));
        attachmentPanel = (AttachmentPanel2) root.findViewById(R.id.panel_attachment);
        attachmentPanel.activity = getActivity();
        attachmentPanel.fragment = this;
        // Voice recordings are written to the app's cache folder.
        attachmentPanel.recordDirPath = getActivity().getCacheDir().getPath();
        attachmentPanel.setOnClickListener(new AttachmentClickListener(this));
        attachmentPanel.toggleImage = (ImageView) root.findViewById(R.id.attach);
        attachmentPanel.toggleImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (attachmentPanel.getVisibility() == View.VISIBLE) {
                    attachmentPanel.hide();
                } else if (canSend) {
                    emoticonPanel.hide();
                    // Shown after the other panel's posted hide, the way hide() itself is posted.
                    attachmentPanel.post(new app.ui.AttachmentPanelUpdate(attachmentPanel));
                }
            }
        });
        emoticonPanel = (EmoticonPanel3) root.findViewById(R.id.panel_emoticon);
        emoticonPanel.setFragment(this);
        emoticonPanel.setUserId(UserSession.userId);
        emoticonPanel.editText = messageInput;
        emoticonPanel.emoticonButton = (ImageView) root.findViewById(R.id.emoticon);
        emoticonPanel.setOnEmoticonCPViewItemClickListener(new ChatEmoticonListener(this));
        // initViews runs after the fragment, user, input box and button are handed to the panel.
        emoticonPanel.initViews();
        emoticonPanel.setVisibility(View.GONE);
        emoticonPanel.currentImageId = emoticonPanel.defaultIconRes;
        emoticonPanel.emoticonButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (emoticonPanel.getVisibility() == View.VISIBLE) {
                    emoticonPanel.hide();
                } else if (canSend) {
                    showEmoticonPanel();
                }
            }
        });
        root.findViewById(R.id.action_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        // A chat with one person can call them: their account decides how (CallConnectCallback).
        View call = root.findViewById(R.id.call);
        call.setVisibility(chatRoom != null && !chatRoom.isLarge() ? View.VISIBLE : View.GONE);
        call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callOtherMember();
            }
        });
        final View more = root.findViewById(R.id.more);
        // optionsEnabled is read here, when the view is made, so the opening activity has to set
        // it before then.
        more.setVisibility(optionsEnabled ? View.VISIBLE : View.GONE);
        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOptionsMenu(more);
            }
        });

        ChatRoomManager manager = ChatRoomManager.getInstance(getActivity());
        // Each listener is keyed by this fragment and an event name; onDestroyView removes every
        // name in EVENTS, so an event registered here must also be listed there.
        manager.addFragmentListener("receiveMessage", this, new IncomingMessageCallback(this));
        // One delete listener is made here and reused by the wrapper below for every deleteResult
        // event.
        final ChatDeleteListener deleted = new ChatDeleteListener(this);
        manager.addFragmentListener("deleteResult", this, new ResultCallback() {
            @Override
            public void onResult(Bundle data, String error) {
                // A purge asked from here is over.
                dismissProgressDialog();
                deleted.onResult(data, error);
            }
        });
        manager.addFragmentListener("updateRead", this, new ChatRoomsChangedListener(this));
        manager.addFragmentListener("getPreviousMessage", this, new MessageSyncListener(this));
        // Push and block changes both rerun the same room refresh.
        manager.addFragmentListener("pushStateChange", this, new ChatRoomRefreshCallback(this));
        manager.addFragmentListener("blockStatusChanged", this, new ChatRoomRefreshCallback(this));

        // A downward swipe with the first message at the top loads older ones; a tap closes the panels.
        SwipeTouchListener swipe = new SwipeTouchListener();
        swipe.listener = new ChatPanelActionListener(this);
        messageList.setOnTouchListener(swipe);

        updateChatView();
        // Makes the first onResume tell the server about the messages just loaded.
        hasPendingRead = true;
        // Content shared into this chat from another app goes out as a file message, once.
        android.net.Uri shared = getArguments() == null ? null : (android.net.Uri) getArguments().getParcelable(android.content.Intent.EXTRA_STREAM);
        // savedInstanceState is null only on a fresh creation, so a recreated window does not send
        // the shared content again.
        if (shared != null && savedInstanceState == null) {
            sendShared(shared, getArguments().getString("Type"));
        }
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        // While shown, a finished avatar download redraws the rows of that sender.
        app.event.CallbackRegistry.getInstance().requestWithCallback(hashCode(), new UserIdListener(this));
        if (chatRoom != null) {
            // ChatHelper.lastRoomId names the room in front while resumed and is cleared again in
            // onPause.
            ChatHelper.lastRoomId = chatRoom.groupId;
            if (needsRefreshOnResume) {
                needsRefreshOnResume = false;
                // scheduleMessageRefresh sends the read status itself when one is pending, since
                // resumed is already true here.
                scheduleMessageRefresh(chatRoom.groupId, true);
            } else if (hasPendingRead) {
                sendReadStatus();
            }
        }
    }

    @Override
    public void onPause() {
        resumed = false;
        app.event.CallbackRegistry.getInstance().onError(hashCode());
        ChatHelper.lastRoomId = null;
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // detached is set before the cursor is dropped, so runnables already posted by
        // scheduleMessageRefresh find it and do nothing.
        messageAdapter.detached = true;
        messageAdapter.changeCursor(null);
        ChatRoomManager manager = ChatRoomManager.getInstance(getActivity());
        for (String event : EVENTS) {
            manager.removeFragmentListener(event, this);
        }
        // The spinner goes with the view so none is left over a window that is gone.
        dismissProgressDialog();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        isDestroyed = true;
        super.onDestroy();
    }

    /** The back key first closes the option panel or the options menu. */
    public boolean handleBackKey(int keyCode) {
        // Returns true only when the key was used; the menu popup closes before the option panel,
        // one per press.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return false;
        }
        if (actionMenuPopup != null && actionMenuPopup.popupWindow.isShowing()) {
            actionMenuPopup.dismiss();
            return true;
        }
        if (optionPanel != null && optionPanel.getVisibility() == View.VISIBLE) {
            optionPanel.dismiss();
            return true;
        }
        return false;
    }

    /** Shows the room's name and member count, and whether the user can write. */
    public void updateChatView() {
        // Without a room nothing can be written and the title is blank.
        if (chatRoom == null) {
            titleText.setText("");
            canSend = false;
        } else {
            titleText.setText(chatRoom.getDisplayName() + chatRoom.countLabel);
            // blockState gives pushstate, blockbyme and blockbyothers; with no stored row all
            // three are null, so the room counts as unblocked with notifications on.
            String[] block = blockState(chatRoom.groupId);
            chatRoom.blocked = "Y".equals(block[1]) || "Y".equals(block[2]);
            chatRoom.notificationsOn = !"N".equals(block[0]);
            // isOfficial is the room's canchat flag.
            canSend = chatRoom.isOfficial && !chatRoom.isHidden();
        }
        // The input box follows canSend, so a left or blocked room cannot be typed in.
        messageInput.setEnabled(canSend);
        updateSendButton();
    }

    /** The room's push state and whether the user or the others blocked it, from push_state. */
    public static String[] blockState(String roomId) {
        // Three nulls are returned when the room has no push_state row.
        String[] state = new String[3];
        Cursor c = new ChatTable2(5).rawQuery2("select pushstate, blockbyme, blockbyothers from push_state where p_conversationid = ?",
                new String[]{roomId});
        if (c != null) {
            if (c.moveToFirst()) {
                state[0] = c.getString(0);
                state[1] = c.getString(1);
                state[2] = c.getString(2);
            }
            c.close();
        }
        return state;
    }

    public void updateSendButton() {
        // The button needs both the right to write and at least one character; it is rerun after
        // every input, panel or room change.
        sendButton.setEnabled(canSend && messageInput.getText().length() > 0);
    }

    public void showProgressDialog() {
        // Any earlier spinner is closed first, so progressDialog always holds the only one.
        dismissProgressDialog();
        progressDialog = LoadingDialog.createSpinnerDialog(getActivity());
    }

    public void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /** The loading of older messages is over: the bar goes away. */
    public void hideLoadingBar() {
        loadingBar.setVisibility(View.GONE);
    }

    /** Reloads the shown messages on the next pass; with scrollToBottom the newest shows. */
    public void scheduleMessageRefresh(final String roomId, final boolean scrollToBottom) {
        // Posting runs the reload after the current event; the room id is checked again because
        // the window may have been detached or switched meanwhile.
        messageList.post(new Runnable() {
            @Override
            public void run() {
                if (messageAdapter.detached || chatRoom == null || !roomId.equals(chatRoom.groupId)) {
                    return;
                }
                // The new cursor starts at the oldest date already shown, so pages loaded earlier
                // stay in the list.
                messageAdapter.changeCursor(ChatStore.queryMessagesFrom(chatRoom, messageAdapter.getLastSentDate()));
                if (scrollToBottom) {
                    // Rows are oldest first, so getCount minus 1 is the newest.
                    messageList.setSelection(messageAdapter.getCount() - 1);
                }
                if (hasPendingRead && resumed) {
                    sendReadStatus();
                }
            }
        });
    }

    /**
     * Asks the server for the room's messages before fromDate, while they are newer than
     * untilDate (all of them with no untilDate); MessageSyncListener continues with the next page.
     */
    public void syncMessages(String roomId, String fromDate, String untilDate) {
        // This relies on the dates comparing as text in time order. A missing start, or one not
        // later than untilDate, ends the sync and hides the bar.
        if (fromDate == null || (untilDate != null && fromDate.compareTo(untilDate) <= 0)) {
            hideLoadingBar();
            return;
        }
        loadingBar.setVisibility(View.VISIBLE);
        // The request's own callbacks are null; the answer is picked up by MessageSyncListener,
        // registered for getPreviousMessage.
        new OldMessagesRequest(getActivity(), UserSession.userId, roomId, fromDate).sendRequest(null, null);
    }

    /**
     * Shows up to 10 more stored messages before the oldest shown; with none stored, asks the
     * server for the ones before the oldest it sent (MessageSyncListener shows them).
     */
    public void loadOlderMessages() {
        // Runs only with the first row at the top, no load already in progress, and a room.
        if (!showLoading || loadingBar.getVisibility() != View.GONE || chatRoom == null) {
            return;
        }
        loadingBar.setVisibility(View.VISIBLE);
        String oldest = messageAdapter.getLastSentDate();
        ChatTable2 messages = new ChatTable2(3);
        String from = null;
        if (oldest != null) {
            // Descending with limit 10 picks the ten stored messages just before the oldest shown,
            // and moveToLast takes the oldest of them as the new start. Example: with 25 older
            // stored, calls show 10, then 10, then 5, then turn to the server.
            Cursor older = messages.rawQuery2("select sentdate from chatmessage where conversationid=? and sentdate < ? "
                    + "order by sentdate desc limit 10", new String[]{chatRoom.groupId, oldest});
            if (older != null) {
                if (older.moveToLast()) {
                    from = older.getString(0);
                }
                older.close();
            }
        }
        if (from != null) {
            // getMessagesAfter from that date keeps the shown messages and adds the ten before
            // them.
            messageAdapter.changeCursor(messages.getMessagesAfter(chatRoom.groupId, from));
            hideLoadingBar();
        } else {
            // Nothing older is stored, so the server is asked, starting from
            // ChatStore.getEarliestUnsentDate.
            syncMessages(chatRoom.groupId, ChatStore.getEarliestUnsentDate(chatRoom.groupId), null);
        }
    }

    /** Marks the room's messages read here and tells the server up to the newest one. */
    public void sendReadStatus() {
        // Cleared first, so even an empty room stops asking again.
        hasPendingRead = false;
        Cursor c = messageAdapter.getCursor();
        if (chatRoom == null || c == null || !c.moveToLast()) {
            return;
        }
        // moveToLast above left the cursor on the newest row, so its id is the one reported.
        String messageId = c.getString(c.getColumnIndexOrThrow("messageid"));
        // Both ChatTable2(3) and ChatTable2(0) are marked, and isFavorite, which the room list
        // draws as read, is set in memory to match.
        new ChatTable2(3).updateReadStatus(chatRoom.groupId, true);
        new ChatTable2(0).updateReadStatus(chatRoom.groupId, true);
        chatRoom.isFavorite = true;
        // A row without a message id is marked read locally only.
        if (messageId != null && messageId.length() > 0) {
            new ReadStatusRequest(getActivity(), chatRoom.groupId, chatRoom.groupId, messageId).sendRequest(null,
                    headers(ChatRoomManager.getInstance(getActivity()).getConnectionId(), UserSession.userId));
        }
    }

    /**
     * Stores the message as sending (the server's copy will replace it) and sends it. False when
     * it cannot go out now.
     */
    public boolean sendTextMessage(String text, int messageType) {
        Activity activity = getActivity();
        if (chatRoom == null || !canSend || activity == null) {
            return false;
        }
        // The connection is checked before anything is stored, so a failed connection leaves no
        // sending row behind.
        if (!ChatRoomManager.ensureConnected(activity)) {
            Toast.makeText(activity, R.string.error_message_connect_failed, Toast.LENGTH_SHORT).show();
            return false;
        }
        // The same random id goes into the stored row, its pending entry, the request params and
        // the callback, so the server's copy can be matched to this row.
        String messageId = UUID.randomUUID().toString();
        // Storing comes before sending, so the row exists when the callback arrives.
        int rowId = storeSending(text, messageType, messageId, null);
        if (rowId <= 0) {
            return false;
        }
        ArrayList<Member> members = ChatStore.getMembersWithNames(chatRoom.groupId, UserSession.userId, UserSession.userName);
        SendMessageRequest request = new SendMessageRequest("v3/SendMessage", activity,
                ChatRoomManager.getInstance(activity).getConnectionId(), UserSession.userId, UserSession.userName,
                chatRoom.groupId, chatRoom.displayName, text, String.valueOf(messageType), members, 0);
        // ChatRoomSendListener keeps the row id and message id to update this row when the send
        // answers.
        request.callback = new ChatRoomSendListener(this, rowId, messageId, chatRoom.groupId);
        ArrayList<Pair<String, Object>> params = messageParams(request.roomId, request.userId, request.userName,
                request.groupName, request.messageText, messageId, request.messageType, request.members);
        request.send(params, null, headers(request.connectionId, request.userId));
        // The list reloads right away so the sending row appears before any answer.
        afterSend();
        return true;
    }

    /**
     * Answers a helper's question: payload is the question with the chosen answer, flag 1 when a
     * choice was picked.
     */
    public boolean sendOptionMessage(JSONObject payload, int flag, String typed, int messageType) {
        Activity activity = getActivity();
        // A failed connection returns false here without a toast.
        if (chatRoom == null || !canSend || activity == null || !ChatRoomManager.ensureConnected(activity)) {
            return false;
        }
        // Typed text wins, then the payload's AnswerText, then the empty string; a null payload
        // with nothing typed sends an empty text.
        String text = typed != null && typed.length() > 0 ? typed
                : payload != null ? payload.optString("AnswerText") : "";
        String messageId = UUID.randomUUID().toString();
        int rowId = storeSending(text, messageType, messageId, payload);
        if (rowId <= 0) {
            return false;
        }
        ArrayList<Member> members = ChatStore.getMembersWithNames(chatRoom.groupId, UserSession.userId, UserSession.userName);
        SendOptionMessageRequest request = new SendOptionMessageRequest(activity,
                ChatRoomManager.getInstance(activity).getConnectionId(), UserSession.userId, UserSession.userName,
                chatRoom.groupId, chatRoom.alias, text, chatRoom.displayName, members, messageType, null, null,
                payload, String.valueOf(flag));
        request.callback = new ChatRoomOptionListener(this, rowId, messageId, chatRoom.groupId);
        ArrayList<Pair<String, Object>> params = messageParams(request.roomId, request.userId, request.userName,
                request.groupName, request.messageText, messageId, String.valueOf(messageType), request.members);
        // Beyond the plain message fields: the question JSON, Y for flag 1 and N otherwise, and
        // the request's description.
        params.add(new Pair<String, Object>("Questions", payload == null ? null : payload.toString()));
        params.add(new Pair<String, Object>("IsAnswer", flag == 1 ? "Y" : "N"));
        params.add(new Pair<String, Object>("Description", request.description));
        request.send(params, null, headers(request.connectionId, request.userId));
        afterSend();
        return true;
    }

    /** A sticker (its code, "folder/file.png") as a message of the given type. */
    public boolean sendStickerMessage(String code, int messageType) {
        return sendTextMessage(code, messageType);
    }

    /**
     * A message in a helper room goes out as an option message: with the question and its answer
     * flag ("Y" answered) when there is one.
     */
    public boolean sendExtendedMessage(JSONObject question, String answerFlag, String text, int messageType) {
        // Only the exact string Y counts as answered; null or anything else becomes flag 0.
        return sendOptionMessage(question, "Y".equals(answerFlag) ? 1 : 0, text, messageType);
    }

    /** Looks up the other member of a one-to-one chat; CallConnectCallback calls them. */
    public void callOtherMember() {
        Activity activity = getActivity();
        if (chatRoom == null || activity == null) {
            return;
        }
        String other = null;
        // The loop keeps the last member whose id differs, compared without case; in a room with
        // only the user, other stays null and nothing happens.
        for (Member member : ChatStore.getMembersWithNames(chatRoom.groupId, UserSession.userId, UserSession.userName)) {
            if (!member.userId.equalsIgnoreCase(UserSession.userId)) {
                other = member.userId;
            }
        }
        if (other == null) {
            return;
        }
        // The spinner stays up until CallConnectCallback handles the person lookup.
        showProgressDialog();
        QueryPersonRequest request = new QueryPersonRequest(activity, other, UserSession.companyId, UserSession.userId, false);
        request.listener = new CallConnectCallback(this, other, false);
        request.queryPerson();
    }

    /**
     * Places a call from this chat: a free (VoIP) call through the call screens, named with the
     * room, else the phone's dialer. Without the call permission it is asked for, and the call
     * follows once granted.
     */
    public void dialPhoneCall(final boolean isQcall, final String sipNumber, final String dialType, boolean checkPermission,
                              final String dialNumber, final String receiverId, final String displayName, final boolean isVideo) {
        Activity activity = getActivity();
        // No number to call means no call.
        if (activity == null || sipNumber == null) {
            return;
        }
        // When the permission has to be asked, the whole call is kept as a runnable that repeats
        // it with checkPermission false, so it is not asked again; onRequestPermissionsResult runs
        // it for request 180.
        if (checkPermission && !PermissionUtils.requestCallPhoneFromFragment(activity, this)) {
            pendingCall = new Runnable() {
                @Override
                public void run() {
                    dialPhoneCall(isQcall, sipNumber, dialType, false, dialNumber, receiverId, displayName, isVideo);
                }
            };
            return;
        }
        if (isQcall) {
            // A free call is reported with source Chat before the call screen opens, carrying this
            // room's id when there is one.
            CallHelper.reportDialType(activity, UserSession.userId, dialType, sipNumber, "Chat", dialNumber, "2");
            CallHelper.launchCallActivity(activity, sipNumber, dialNumber, "", receiverId, "", "", dialType, displayName,
                    isVideo, chatRoom == null ? null : chatRoom.groupId);
        } else {
            // Otherwise dialNumber is handed to the phone's dialer.
            com.syriza.cmp.library.FileUtils.dialNumber(activity, dialNumber);
        }
    }

    /** Shows the emoji and sticker panel in place of the attachment panel. */
    public void showEmoticonPanel() {
        attachmentPanel.hide();
        emoticonPanel.setVisibility(View.VISIBLE);
        emoticonPanel.emoticonButton.setImageResource(emoticonPanel.selectedIconRes);
        // currentImageId is kept in step with the button's image, as in onCreateView.
        emoticonPanel.currentImageId = emoticonPanel.selectedIconRes;
    }

    /** Closes the answer panel and empties the input box with its default hint. */
    public void clearInput() {
        optionPanel.dismiss();
        messageInput.setText("");
        messageInput.setHint(R.string.hint_entermessage);
        messageInput.setEnabled(canSend);
        updateSendButton();
    }

    public void pickImage() {
        // Request 1 leads to the preview screen, not straight to a send.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        startActivityForResult(intent, 1);
    }

    public void pickFile() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, 8);
    }

    /** The camera writes the photo to a file of this room, sent when it comes back (request 2). */
    public void takePhoto() {
        // The time in the name keeps each photo distinct within the share folder; mkdirs makes the
        // folder on first use.
        photoFile = new File(new File(getActivity().getCacheDir(), "share"), "photo_" + System.currentTimeMillis() + ".jpg");
        photoFile.getParentFile().mkdirs();
        // The file is passed as a FileProvider address with write permission so the camera app may
        // write to it.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, BaseFileProvider.getUriForFile(getActivity(), photoFile, null))
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, 2);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Back from a pack's download (1000), the shop (1001) or a pack's detail (1003): the tabs
        // follow the installed packs, whatever the screen answered.
        if (requestCode == 1000 || requestCode == 1001 || requestCode == 1003) {
            // The sticker tabs are rebuilt from the saved packs, and rows are redrawn because
            // sticker pictures depend on which packs are installed.
            if (emoticonPanel != null && getActivity() != null) {
                emoticonPanel.updateStickerTabs(getActivity(), StickerPack.loadSavedPacks(getActivity()), true);
                messageAdapter.notifyDataSetChanged();
            }
            return;
        }
        if (requestCode == 0) {
            // Back from the member list: members may have been added. A one-to-one room grown into
            // a new group comes back as the group's id, which opens in place of this room.
            String newRoomId = data == null ? null : data.getStringExtra("ChatRoomID");
            // Only an OK answer naming a different room replaces this window; otherwise this room
            // is reread so members and the title are current.
            if (resultCode == Activity.RESULT_OK && newRoomId != null && chatRoom != null && !newRoomId.equals(chatRoom.groupId)) {
                startActivity(new Intent(getActivity(), com.syriza.cmp.chat.ChatWindowActivity.class).putExtra("ChatRoomID", newRoomId));
                getActivity().finish();
            } else if (chatRoom != null) {
                chatRoom = ChatStore.getInboxItem(chatRoom.groupId);
                memberPanel.setData(chatRoom == null ? null : chatRoom.groupId);
                updateChatView();
            }
            return;
        }
        // Everything below needs an OK result; requests 1000, 1001, 1003 and 0 are handled above
        // because they act whatever the answer.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == 1 && data != null && data.getData() != null) {
            // A picked picture is shown first; it goes out when the preview answers (request 4).
            startActivityForResult(new Intent(getActivity(), com.syriza.cmp.chat.ImagePreViewerActivity.class).setData(data.getData()), 4);
        } else if ((requestCode == 4 || requestCode == 8) && data != null && data.getData() != null) {
            // The preview's answer (4) goes as a picture; a picked file (8) has no type and goes
            // as a file.
            sendShared(data.getData(), requestCode == 4 ? "image/*" : null);
        } else if (requestCode == 2 && photoFile != null) {
            // photoFile is already in the cache, so it is sent without copying.
            sendFileMessage(this, photoFile, photoFile.getName(), true);
        } else if (requestCode == 5) {
            // The player stored an audio message's length: the rows are read again with it.
            messageAdapter.changeCursor(ChatStore.queryMessagesFrom(chatRoom, messageAdapter.getLastSentDate()));
        } else if ((requestCode == 6 || requestCode == 7) && data != null && data.getData() != null && chatRoom != null) {
            // Request 6 saves a picture, 7 a file.
            saveAttachment(requestCode == 6, data.getData());
        }
    }

    /**
     * Writes the pending attachment (a picture, else a file) to the place the picker chose, from
     * its local copy or, without one, once it is downloaded.
     */
    public void saveAttachment(boolean image, android.net.Uri target) {
        Activity activity = getActivity();
        if (image) {
            com.syriza.cmp.library.ChatFileHelper.saveToUri(activity, chatRoom.groupId, pendingFileId, pendingFileUrl, target, null);
            return;
        }
        // The local copy's place follows the room, message id and title.
        File local = com.syriza.cmp.library.ChatFileHelper.getFileFile(activity, chatRoom.groupId, pendingFileId, pendingFileTag);
        android.os.ParcelFileDescriptor pfd;
        try {
            // The target is opened for writing first; if that fails, nothing is downloaded.
            pfd = activity.getContentResolver().openFileDescriptor(target, "w");
        } catch (java.io.FileNotFoundException e) {
            Toast.makeText(activity, R.string.save_fail, Toast.LENGTH_SHORT).show();
            return;
        }
        com.syriza.cmp.library.SaveFileCallback save = new com.syriza.cmp.library.SaveFileCallback(local, pfd, activity, activity);
        // A local copy is saved at once; with no copy and no address, onFinished(false) reports
        // the failure; otherwise the download runs and save finishes it.
        if (local.exists() || pendingFileUrl == null) {
            save.onFinished(local.exists());
        } else {
            com.syriza.cmp.library.ChatFileHelper.startFileDownload(activity, pendingFileUrl, chatRoom.groupId, pendingFileId,
                    pendingFileTag, null, save, true);
        }
    }

    /** Saves the pending picture to Downloads once storage may be written (before Android 11). */
    public void uploadFile(String id, String url, String title) {
        // Does nothing without a room or a pending attachment id.
        if (chatRoom != null && id != null) {
            com.syriza.cmp.library.ChatFileHelper.exportFileWithDialog(getActivity(), chatRoom.groupId, id, url, title, null);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Any denied permission drops the request; pendingCall and the pending attachment stay as
        // they were.
        if (!PermissionUtils.allGranted(grantResults)) {
            return;
        }
        // Each code repeats the action that asked: 1 image picker, 2 file picker, 210 camera, 200
        // recorder, 180 the saved call, 160 and 163 the pending attachment.
        if (requestCode == 1) {
            pickImage();
        } else if (requestCode == 2) {
            pickFile();
        } else if (requestCode == 210) {
            takePhoto();
        } else if (requestCode == 200) {
            attachmentPanel.showRecordPanel();
        } else if (requestCode == 180 && pendingCall != null) {
            // Cleared before running, so a second grant cannot place the call twice.
            Runnable call = pendingCall;
            pendingCall = null;
            call.run();
        } else if (requestCode == 160) {
            uploadFile(pendingFileId, pendingFileUrl, pendingFileTag);
        } else if (requestCode == 163 && chatRoom != null && pendingFileId != null) {
            com.syriza.cmp.library.ChatFileHelper.exportFileWithFallback(getActivity(), chatRoom.groupId, pendingFileId,
                    pendingFileUrl, pendingFileTag);
        }
    }

    /** Sends a recorded voice message of so many seconds; SendAudioCallback hears the result. */
    public static void sendAudio(ChatWindowFragment f, String path, int seconds) {
        Activity activity = f.getActivity();
        File file = path == null ? null : new File(path);
        // No room, no right to write, a missing file or no connection drops the recording without
        // storing anything.
        if (f.chatRoom == null || !f.canSend || activity == null || file == null || !file.exists()
                || !ChatRoomManager.ensureConnected(activity)) {
            return;
        }
        String messageId = UUID.randomUUID().toString();
        // The stored text is the formatted length, and type 5 is the kind bindView opens in the
        // viewer.
        String text = AttachmentPanel2.formatDuration(seconds);
        int rowId = f.storeSending(text, 5, messageId, null);
        // Without a stored row, nothing is sent.
        if (rowId > 0) {
            SendMessageRequest request = f.fileRequest(file, file.getName(), text, 5, messageId);
            request.listener = new SendAudioCallback(f, rowId, messageId, text);
            f.sendFileRequest(request, messageId);
        }
    }

    /** Copies the shared content to a file named as the source and sends it. */
    public void sendShared(android.net.Uri uri, String type) {
        boolean isFile = "file".equalsIgnoreCase(uri.getScheme());
        // Only the last name element is kept, so a display name with slashes still lands inside
        // the share folder; a file address uses its own name.
        String name = isFile ? new File(uri.getPath()).getName() : new File(displayName(uri)).getName();
        File copy = new File(new File(getActivity().getCacheDir(), "share"), name);
        copy.getParentFile().mkdirs();
        // Both streams close on leaving the block; any failure in opening or copying shows
        // chat_send_failed and sends nothing.
        try (InputStream in = isFile ? openSharedFile(uri) : getActivity().getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(copy)) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1; ) {
                out.write(buf, 0, n);
            }
        } catch (Exception e) {
            Toast.makeText(getActivity(), R.string.chat_send_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        // Only a type starting with image/ sends as a picture; a null type sends as a file.
        sendFileMessage(this, copy, name, type != null && type.startsWith("image/"));
    }

    /** Opens a shared file address; files in this app's own data folder are not shared. */
    private InputStream openSharedFile(android.net.Uri uri) throws java.io.IOException {
        // Canonical paths resolve links and .. parts before the comparison, so an address that
        // only reaches the data folder that way is refused too.
        File file = new File(uri.getPath()).getCanonicalFile();
        String dataDir = new File(getActivity().getApplicationInfo().dataDir).getCanonicalPath();
        // The separator is added so a sibling folder whose name merely starts with the data
        // folder's name is not matched.
        if (file.getPath().startsWith(dataDir + File.separator)) {
            throw new java.io.FileNotFoundException(file.getName());
        }
        return new FileInputStream(file);
    }

    /**
     * Sends a file (an image when image is set) with the file's name as its text; SendFileCallback
     * hears the result.
     */
    public static void sendFileMessage(ChatWindowFragment f, File file, String name, boolean image) {
        Activity activity = f.getActivity();
        if (f.chatRoom == null || !f.canSend || activity == null || !file.exists() || !ChatRoomManager.ensureConnected(activity)) {
            return;
        }
        String messageId = UUID.randomUUID().toString();
        // Type 2 is a picture and 3 a file, which bindView draws and opens differently.
        int type = image ? 2 : 3;
        int rowId = f.storeSending(name, type, messageId, null);
        if (rowId <= 0) {
            return;
        }
        // The file's name is both the upload part's name and the message text.
        SendMessageRequest request = f.fileRequest(file, name, name, type, messageId);
        request.listener = new SendFileCallback(f, rowId, messageId, name);
        f.sendFileRequest(request, messageId);
    }

    /** A file message's request: the form's fields and the file as its part. */
    public SendMessageRequest fileRequest(File file, String name, String text, int type, String messageId) {
        Activity activity = getActivity();
        ArrayList<Member> members = ChatStore.getMembersWithNames(chatRoom.groupId, UserSession.userId, UserSession.userName);
        // The same fields as a text message, but sent to v3/SendFile with one multipart part.
        SendMessageRequest request = new SendMessageRequest("v3/SendFile", activity,
                ChatRoomManager.getInstance(activity).getConnectionId(), UserSession.userId, UserSession.userName,
                chatRoom.groupId, chatRoom.displayName, text, String.valueOf(type), members, 0);
        request.fileName = name;
        request.fileType = String.valueOf(type);
        request.task.multipart = true;
        request.task.filePaths = new ArrayList<>(Collections.singletonList(file.getPath()));
        request.task.fileNames = new ArrayList<>(Collections.singletonList(name));
        return request;
    }

    /**
     * Shares messageParams and headers with text sends; the file part rides on request.task, set
     * by fileRequest.
     */
    public void sendFileRequest(SendMessageRequest request, String messageId) {
        request.send(messageParams(request.roomId, request.userId, request.userName, request.groupName,
                request.messageText, messageId, request.messageType, request.members), null,
                headers(request.connectionId, request.userId));
        afterSend();
    }

    /** A content item's display name, else the last part of its address. */
    public String displayName(android.net.Uri uri) {
        // Only the display name column is asked for.
        Cursor c = getActivity().getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        String name = null;
        if (c != null) {
            if (c.moveToFirst()) {
                name = c.getString(0);
            }
            c.close();
        }
        // A provider with no display name falls back to the address's last segment.
        return name != null ? name : uri.getLastPathSegment();
    }

    public void afterSend() {
        // Reloads from the oldest shown date, so pages already loaded stay, and scrolls to the
        // newest.
        messageAdapter.changeCursor(ChatStore.queryMessagesFrom(chatRoom, messageAdapter.getLastSentDate()));
        messageList.setSelection(messageAdapter.getCount() - 1);
    }

    /**
     * Every send carries the hub ConnectionId and the UserId as headers.
     */
    static ArrayList<KeyValuePair> headers(String connectionId, String userId) {
        ArrayList<KeyValuePair> headers = new ArrayList<>();
        headers.add(new KeyValuePair("ConnectionId", connectionId));
        headers.add(new KeyValuePair("UserId", userId));
        return headers;
    }

    static ArrayList<Pair<String, Object>> messageParams(String roomId, String userId, String userName, String groupName,
                                                         String text, String messageId, String type, ArrayList<Member> members) {
        // The same parameter list serves text, option and file sends; option sends append their
        // own fields after it.
        ArrayList<Pair<String, Object>> params = new ArrayList<>();
        params.add(new Pair<String, Object>("ConversationId", roomId));
        params.add(new Pair<String, Object>("FromUser", userId));
        params.add(new Pair<String, Object>("FromUserName", userName));
        params.add(new Pair<String, Object>("GroupName", groupName));
        params.add(new Pair<String, Object>("Text", text));
        params.add(new Pair<String, Object>("MessageId", messageId));
        params.add(new Pair<String, Object>("SharingType", type));
        JSONArray list = new JSONArray();
        // Members go as a JSON array of Name and UserId objects.
        for (Member member : members) {
            try {
                list.put(new JSONObject().put("Name", member.name).put("UserId", member.userId));
            } catch (Exception e) {
                // names and ids are plain strings
            }
        }
        params.add(new Pair<String, Object>("Members", list));
        return params;
    }

    /**
     * The local copy of a message being sent: a read row with sendstatus "S", and its pending
     * entry that the server's copy (same message id) is matched with. Returns its row id.
     */
    public int storeSending(String text, int messageType, String messageId, JSONObject question) {
        // Sent dates elsewhere are compared as text, which keeps time order for stamps of this
        // format.
        String now = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US).format(new Date());
        Conversation message;
        try {
            // The two "1" values sit where toMessage reads canchat and isread, so the user's own
            // message is stored as read.
            message = new Conversation(chatRoom.groupId, UserSession.userName, UserSession.userId, now, text, "",
                    chatRoom.displayName, "1", "1", chatRoom.groupId, messageId, messageType, "", "", "",
                    chatRoom.type, chatRoom.alias);
            if (question != null) {
                message.questions = new TreeEvent(question.toString());
                message.questions.answerFlag = "Y";
            }
        } catch (Exception e) {
            // A failed build returns -1, which every caller treats as not sent.
            return -1;
        }
        ChatTable2 messages = new ChatTable2(3);
        // The row id from the insert names this message in the callbacks; zero or less means the
        // insert failed.
        int rowId = messages.insertMessage(message, UserSession.userId);
        if (rowId > 0) {
            ContentValues sending = new ContentValues();
            // S makes bindView show the row as sending until the server's copy or a failure
            // changes it.
            sending.put("sendstatus", "S");
            messages.updateRows(sending, "_id = ?", new String[]{String.valueOf(rowId)});
            ContentValues pending = new ContentValues();
            pending.put("conversationid", chatRoom.groupId);
            pending.put("fromuser", UserSession.userId);
            pending.put("messageid", messageId);
            pending.put("sentdate", now);
            // chatmessagekey links the pending entry to the stored row.
            pending.put("chatmessagekey", rowId);
            new ChatTable2(4).insertRow(pending);
            message.members = Conversation2.queryMembers(chatRoom.groupId);
            // The room entry is updated so the room list shows this message as the latest.
            new ChatTable2(0).upsertConversation(message, UserSession.userId, true);
        }
        return rowId;
    }

    /** The room's options in the grid popup below the anchor. */
    public void showOptionsMenu(View anchor) {
        if (chatRoom == null) {
            return;
        }
        // The popup is made once and reused; the menu is rebuilt every time, so push and block
        // titles follow the current state.
        if (actionMenuPopup == null) {
            actionMenuPopup = new OptionMenuPopup(getActivity(), null, null);
            actionMenuPopup.itemSelectedListener = new OptionsMenuForwarder(this);
        }
        // A PopupMenu serves only to get a Menu to inflate into.
        Menu menu = new PopupMenu(getActivity(), anchor).getMenu();
        getActivity().getMenuInflater().inflate(R.menu.activity_chatwindow, menu);
        menu.findItem(R.id.action_push).setTitle(chatRoom.notificationsOn ? R.string.chat_push_off : R.string.chat_push_on);
        // Blocking is offered only in rooms that are not large, and leaving only in large ones.
        menu.findItem(R.id.action_block).setVisible(!chatRoom.isLarge())
                .setTitle("Y".equals(blockState(chatRoom.groupId)[1]) ? R.string.chat_unblock : R.string.chat_block);
        menu.findItem(R.id.action_exit).setVisible(chatRoom.isLarge());
        actionMenuPopup.setMenu(menu);
        actionMenuPopup.show(anchor, 0, 0);
    }

    /** Each option asks first; OK runs the option's listener. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        DialogInterface.OnClickListener action;
        if (id == R.id.action_push) {
            // The target state is fixed when the dialog is built: the opposite of the current push
            // or block state.
            action = new PushToggleClickListener(this, !chatRoom.notificationsOn);
        } else if (id == R.id.action_block) {
            action = new BlockChatClickListener(this, !"Y".equals(blockState(chatRoom.groupId)[1]));
        } else if (id == R.id.action_delete) {
            action = new DeleteChatRoomClickListener(this);
        } else if (id == R.id.action_exit) {
            action = new ExitChatRoomClickListener(this);
        } else if (id == R.id.action_clear) {
            action = new SendMessageClickListener(this);
        } else {
            // Other items are not handled here.
            return false;
        }
        // Cancel closes the dialog with no action.
        new AlertDialog.Builder(getActivity())
                .setTitle(item.getTitle())
                .setPositiveButton(android.R.string.ok, action)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        return true;
    }

    public static void logSendEvent(Context context, String userId, String key) {
        // Logs a SendMessage event named by key for this user.
        AnalyticsLogger.logEvent(context, userId, "SendMessage", key, "");
    }

    public static void logSendError(Context context, String userId, String messageId, String key, String message) {
        // Logged at level 2 as "[chat] key messageId message".
        AnalyticsLogger.logError(context, 2, userId, "[chat] " + key + " " + messageId + " " + message, null);
    }

    /** The emoticon panel's listener: its chosen stickers go out from this chat window. */
    public static class ChatEmoticonListener implements EmoticonPanel3.EmoticonItemClickListener {
        public final ChatWindowFragment chatWindow;

        public ChatEmoticonListener(ChatWindowFragment chatWindow) {
            this.chatWindow = chatWindow;
        }
    }

    /** The send in flight for one stored message (rowId), named by its message id. */
    public static class ChatRoomSendListener implements SendMessageRequest.SendMessageCallback {
        /**
         * conversationId is given the message id at construction, and roomId the room.
         */
        public final ChatWindowFragment fragment;
        public final int rowId;
        public final String conversationId;
        public final String roomId;

        public ChatRoomSendListener(ChatWindowFragment fragment, int rowId, String conversationId, String roomId) {
            this.fragment = fragment;
            this.rowId = rowId;
            this.conversationId = conversationId;
            this.roomId = roomId;
        }
    }

    /** The option message in flight for one stored message (rowId), named by its message id. */
    public static class ChatRoomOptionListener implements SendOptionMessageRequest.SendOptionMessageCallback {
        public final ChatWindowFragment fragment;
        public final int rowId;
        public final String conversationId;
        public final String roomId;

        public ChatRoomOptionListener(ChatWindowFragment fragment, int rowId, String conversationId, String roomId) {
            this.fragment = fragment;
            this.rowId = rowId;
            this.conversationId = conversationId;
            this.roomId = roomId;
        }
    }

    /**
     * The room's message rows (chatmessage with its read count): sender, text, time, and for the
     * user's own messages whether they are sending, failed or read and by how many.
     */
    public static class MessageAdapter extends CursorAdapter {
        public final ChatWindowFragment fragment;
        public final Activity activity;
        /** Set once the list is gone; late results then leave it alone. */
        public boolean detached;
        public final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.US);

        public MessageAdapter(ChatWindowFragment fragment, Cursor cursor) {
            super(fragment.getActivity(), cursor, 0);
            this.fragment = fragment;
            this.activity = fragment.getActivity();
        }

        /** The sent date of the oldest message shown: reloads start there. */
        public String getLastSentDate() {
            // Rows are oldest first, so the first row is the oldest shown.
            Cursor c = getCursor();
            if (c == null || !c.moveToFirst()) {
                return null;
            }
            return c.getString(c.getColumnIndexOrThrow("sentdate"));
        }

        /** Redraws when a shown message is from this user. */
        public void refreshIfFromUser(String userId) {
            Cursor c = getCursor();
            // At most one notify, on the first matching row.
            if (c != null && userId != null && c.moveToFirst()) {
                do {
                    if (userId.equalsIgnoreCase(c.getString(c.getColumnIndexOrThrow("fromuser")))) {
                        notifyDataSetChanged();
                        return;
                    }
                } while (c.moveToNext());
            }
        }

        /**
         * The newest shown message with a question: unanswered ones only unless includeAnswered,
         * and only those sent after newerThan when it is given.
         */
        public Conversation findLatestQuestion(boolean includeAnswered, String newerThan) {
            // Walks from the newest row back toward the oldest.
            Cursor c = getCursor();
            if (c == null || !c.moveToLast()) {
                return null;
            }
            do {
                String question = c.getString(c.getColumnIndexOrThrow("questionstring"));
                String sentDate = c.getString(c.getColumnIndexOrThrow("sentdate"));
                // The search stops at the first row not newer than newerThan, since all rows
                // before it are older. Example: newerThan equal to the newest row's date returns
                // null at once.
                if (newerThan != null && sentDate.compareTo(newerThan) <= 0) {
                    return null;
                }
                boolean answered = "Y".equals(c.getString(c.getColumnIndexOrThrow("isanswer")));
                if (question != null && question.length() > 0 && (includeAnswered || !answered)) {
                    return toMessage(c);
                }
            } while (c.moveToPrevious());
            return null;
        }

        /**
         * A missing column or bad question JSON yields null instead of an exception.
         */
        static Conversation toMessage(Cursor c) {
            try {
                Conversation message = new Conversation(c.getString(c.getColumnIndexOrThrow("conversationid")),
                        c.getString(c.getColumnIndexOrThrow("fromusername")), c.getString(c.getColumnIndexOrThrow("fromuser")),
                        c.getString(c.getColumnIndexOrThrow("sentdate")), c.getString(c.getColumnIndexOrThrow("text")),
                        c.getString(c.getColumnIndexOrThrow("systemmessagetype")), c.getString(c.getColumnIndexOrThrow("groupname")),
                        c.getString(c.getColumnIndexOrThrow("canchat")), c.getString(c.getColumnIndexOrThrow("isread")),
                        c.getString(c.getColumnIndexOrThrow("conversationid")), c.getString(c.getColumnIndexOrThrow("messageid")),
                        c.getInt(c.getColumnIndexOrThrow("messagetype")), c.getString(c.getColumnIndexOrThrow("url")),
                        c.getString(c.getColumnIndexOrThrow("imageurl")), c.getString(c.getColumnIndexOrThrow("filename")),
                        c.getString(c.getColumnIndexOrThrow("roomtype")), c.getString(c.getColumnIndexOrThrow("description")));
                String question = c.getString(c.getColumnIndexOrThrow("questionstring"));
                if (question != null && question.length() > 0) {
                    message.questions = new TreeEvent(question);
                    message.questions.answerFlag = c.getString(c.getColumnIndexOrThrow("isanswer"));
                    // The question carries its message's id and date as title and subtitle.
                    message.questions.title = message.messageId;
                    message.questions.subtitle = message.sentDate;
                }
                // sequence holds the row's _id.
                message.sequence = c.getInt(c.getColumnIndexOrThrow("_id"));
                message.fileSize = c.getInt(c.getColumnIndexOrThrow("filesize"));
                return message;
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.chatwindow_message_item, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor c) {
            TextView name = (TextView) view.findViewById(R.id.txtName);
            TextView text = (TextView) view.findViewById(R.id.txtMessage);
            TextView time = (TextView) view.findViewById(R.id.txtTime);
            TextView status = (TextView) view.findViewById(R.id.txtStatus);
            // A message is mine when its sender matches the user id without case; with no user id,
            // no row is mine.
            boolean mine = UserSession.userId != null && UserSession.userId.equalsIgnoreCase(c.getString(c.getColumnIndexOrThrow("fromuser")));
            name.setText(mine ? "" : c.getString(c.getColumnIndexOrThrow("fromusername")));
            // Others' messages show the sender's picture (UserIdListener redraws once it is
            // downloaded); a tap opens the sender's profile.
            ImageView avatar = (ImageView) view.findViewById(R.id.imgchatPeople);
            String fromUser = c.getString(c.getColumnIndexOrThrow("fromuser"));
            // Rows are recycled, so the avatar is hidden or shown on every bind.
            avatar.setVisibility(mine ? View.GONE : View.VISIBLE);
            if (!mine) {
                android.graphics.Bitmap picture = app.model.UserImageCache.getBitmap(fromUser);
                if (picture == null) {
                    avatar.setImageResource(R.drawable.img_userdefaultimage_list);
                } else {
                    avatar.setImageBitmap(picture);
                }
                // The sender id rides on the tag for TagClickListener.
                avatar.setTag(fromUser);
                avatar.setOnClickListener(new TagClickListener(this));
            }
            text.setText(MessageTextFormatter.toSpannable(context, c.getString(c.getColumnIndexOrThrow("text")), text.getTextSize(), 0));
            // A sticker shows its picture when its pack is installed (else its code); a tap opens
            // the pack in the panel, or the pack's detail.
            android.graphics.Bitmap sticker = null;
            int type = c.getInt(c.getColumnIndexOrThrow("messagetype"));
            if (type == 4) {
                sticker = StickerPack.loadBitmap(context, c.getString(c.getColumnIndexOrThrow("text")));
                // The row's message rides on the view's tag for the click listener.
                text.setTag(toMessage(c));
                text.setOnClickListener(new StickerClickListener(this));
                // Without the pack the code stays as the text.
                if (sticker != null) {
                    text.setText("");
                }
            } else if (type == 2 || type == 3 || type == 5) {
                // A picture or an audio message opens in its viewer, a file opens.
                text.setTag(toMessage(c));
                if (type == 2) {
                    // A picture shows its thumbnail, fetched once; the rows redraw when it is in.
                    String roomId = c.getString(c.getColumnIndexOrThrow("conversationid"));
                    String messageId = c.getString(c.getColumnIndexOrThrow("messageid"));
                    // A stored thumbnail is drawn; otherwise a download starts from imageurl,
                    // falling back to url, and AdapterRefreshListener2 redraws when it is done.
                    if (com.syriza.cmp.library.ChatFileHelper.getThumbsFile(context, roomId, messageId).exists()) {
                        sticker = com.syriza.cmp.library.ChatFileHelper.loadThumbnail(context, roomId, messageId);
                    } else {
                        String imageUrl = c.getString(c.getColumnIndexOrThrow("imageurl"));
                        com.syriza.cmp.library.ChatFileHelper.startImageDownload(context,
                                imageUrl != null && imageUrl.length() > 0 ? imageUrl : c.getString(c.getColumnIndexOrThrow("url")),
                                roomId, messageId, true, null, new AdapterRefreshListener2(this));
                    }
                }
                // Files use FileOpenClickListener; pictures and audio use
                // AttachmentOpenClickListener.
                text.setOnClickListener(type == 3 ? new FileOpenClickListener(this) : new AttachmentOpenClickListener(this));
            } else {
                // Recycled rows lose the listener of a previous message type.
                text.setOnClickListener(null);
                text.setClickable(false);
            }
            // A long press on a picture or a file offers to save or share it.
            text.setOnLongClickListener(type == 2 ? new SaveFileLongClickListener(this)
                    : type == 3 ? new ShareFileLongClickListener(this) : null);
            // Only pictures and files take a long press.
            text.setLongClickable(type == 2 || type == 3);
            // The sticker or thumbnail is drawn above the text; null clears a drawable left by a
            // recycled row.
            text.setCompoundDrawablesWithIntrinsicBounds(null, sticker == null ? null
                    : new android.graphics.drawable.BitmapDrawable(context.getResources(), sticker), null, null);
            // Someone else's question gets a reply button that opens the answer panel on it.
            ImageView reply = (ImageView) view.findViewById(R.id.img_action);
            String question = c.getString(c.getColumnIndexOrThrow("questionstring"));
            // Reply is offered only on others' messages with a non-empty question.
            if (!mine && question != null && question.length() > 0) {
                reply.setVisibility(View.VISIBLE);
                reply.setTag(toMessage(c));
                reply.setOnClickListener(new ReplyClickListener(this));
            } else {
                reply.setVisibility(View.GONE);
                reply.setOnClickListener(null);
            }
            String sentDate = c.getString(c.getColumnIndexOrThrow("sentdate"));
            // Characters 11 to 15 of a yyyy-MM-dd'T'HH:mm stamp are HH:mm; strings shorter than 16
            // show no time.
            time.setText(sentDate != null && sentDate.length() >= 16 ? sentDate.substring(11, 16) : "");
            String sendStatus = c.getString(c.getColumnIndexOrThrow("sendstatus"));
            int readCount = c.getInt(c.getColumnIndexOrThrow("readcount"));
            // Cleared on every bind, since only a failed row gets a listener.
            status.setOnClickListener(null);
            status.setClickable(false);
            if (!mine) {
                status.setText("");
            } else if ("F".equals(sendStatus)) {
                status.setText(R.string.chat_send_failed);
                // A failed message offers resend and delete.
                status.setTag(toMessage(c));
                status.setOnClickListener(new MessageStatusClickListener(this));
            } else if (sendStatus != null) {
                status.setText(R.string.chat_sending);
            } else {
                // A null status means delivered: 3 readers show chat_read_count with 3, none shows
                // nothing.
                status.setText(readCount > 0 ? context.getString(R.string.chat_read_count, readCount) : "");
            }
        }
    }
}
