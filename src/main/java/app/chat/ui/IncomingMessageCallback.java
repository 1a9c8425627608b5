/*
 * Reacts to a new-message notice for the open chat window. When the notice's ChatRoomID matches
 * the open room, it reloads the room record, redraws the view and marks a read as pending.
 * Messages are then refreshed at once or flagged for resume. If the list was not at its bottom,
 * the newest message from someone else shows in an alert panel for ten seconds. A secret chat may
 * also show its latest question in the option panel.
 */
package app.chat.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.text.Spannable;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.chat.ChatHelper;
import message.MessageTextFormatter;
import app.config.UserSession;
import app.model.ChatStore;
import app.model.Conversation;
import app.ui.NetworkAlertPanel;
import app.ui.PanelHideTask;
import app.ui.ResultCallback;

import com.syriza.cmp.freecall.R;

public class IncomingMessageCallback implements ResultCallback {
    public final ChatWindowFragment fragment;

    public IncomingMessageCallback(ChatWindowFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResult(Bundle result, String error) {
        FragmentActivity receiverCtx = fragment.getActivity();
        // Without an activity, room or adapter nothing runs, not even the error toast below.
        if (receiverCtx != null && fragment.chatRoom != null && fragment.messageAdapter != null) {
            String notifyRoomId = fragment.chatRoom.groupId;
            if (result != null && notifyRoomId != null && notifyRoomId.equals(result.getString("ChatRoomID"))) {
                // The position is read before updateChatView redraws the list. E.g. with 10 rows,
                // a last visible position of 7 sets needsScroll; position 9, the last row, does
                // not.
                int currentPosition = fragment.messageList.getLastVisiblePosition();
                boolean needsScroll = false;
                int size = fragment.messageAdapter.getCount();
                if (size > 0 && currentPosition < size - 1) {
                    // Not scrolled to the bottom: show the newest message in the alert panel
                    needsScroll = true;
                }

                fragment.chatRoom = ChatStore.getInboxItem(notifyRoomId);
                fragment.updateChatView();
                fragment.hasPendingRead = true;
                // Messages refresh at once only when this room is ChatHelper.lastRoomId; otherwise
                // needsRefreshOnResume defers the refresh.
                if (notifyRoomId.equals(ChatHelper.lastRoomId)) {
                    fragment.scheduleMessageRefresh(notifyRoomId, false);
                } else {
                    fragment.needsRefreshOnResume = true;
                }

                String latestMessage = null;
                if (needsScroll) {
                    Cursor cursor = fragment.messageAdapter.getCursor();
                    if (cursor != null && cursor.getCount() > 0) {
                        // The cursor's last row is taken as the newest message; it is shown only
                        // when fromuser differs, ignoring case, from the signed-in user's id.
                        cursor.moveToLast();
                        String fromUser = cursor.getString(cursor.getColumnIndexOrThrow("fromuser"));

                        if (fromUser != null && !fromUser.equalsIgnoreCase(UserSession.userId)) {
                            String lastMessage = cursor.getString(cursor.getColumnIndexOrThrow("text"));
                            String userName = cursor.getString(cursor.getColumnIndexOrThrow("fromusername"));
                            // The panel text takes the form sender:text, where the sender is the
                            // row's fromusername.
                            latestMessage = userName + ":" + lastMessage;
                        }
                    }
                }

                if (latestMessage != null) {
                    // The panel is built once from the panel_alert view and kept in statusListener
                    // for later notices.
                    if (fragment.statusListener == null) {
                        fragment.statusListener = new NetworkAlertPanel(fragment.getView().findViewById(R.id.panel_alert),
                            2);
                    }
                    NetworkAlertPanel alertPanel = fragment.statusListener;
                    // The message is formatted at the panel's own text size before it is shown.
                    Spannable message = MessageTextFormatter.toSpannable(receiverCtx, latestMessage, alertPanel.textView.getTextSize(), 0);
                    alertPanel.textView.setText(message);
                    alertPanel.show();
                    // Hide the alert again after ten seconds
                    alertPanel.v.postDelayed(new PanelHideTask(alertPanel), 10000L);
                }

                if (fragment.isSecretChat) {
                    // A question is looked up only in a secret chat whose option panel is visible
                    // and holds no question yet.
                    boolean showQuestion = fragment.optionPanel.chatMessageQuestion == null &&
                        fragment.optionPanel.getVisibility() == View.VISIBLE;
                    if (showQuestion) {
                        // The search gets the panel's current question date; a found record also
                        // causes the list to be redrawn.
                        Conversation messageRecord = fragment.messageAdapter.findLatestQuestion(false,
                                fragment.optionPanel.getChatMessageQuestionDate());
                        if (messageRecord != null) {
                            if (fragment.optionPanel.getVisibility() == View.VISIBLE) {
                                fragment.optionPanel.showQuestion(messageRecord.fromUserName, messageRecord.questions, null);
                            }
                            fragment.messageAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }

            if (error != null) {
                Toast.makeText(receiverCtx, error, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
