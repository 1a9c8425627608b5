/*
 * Swipe handler for the chat message area. A click closes any open attachment or emoticon panel,
 * clears input when the option panel is visible and records tracking. A TB swipe runs only when
 * ChatScrollListener has set showLoading; it pages in older messages from the local database and
 * falls back to an older-messages server request when none remain locally.
 */
package app.chat.ui;

import android.database.Cursor;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import app.chat.db.ChatTable2;
import app.model.ChatStore;
import app.config.UserSession;
import app.ui.ChatTracker;
import api.OldMessagesRequest;

import com.syriza.cmp.library.SwipeTouchListener;

public class ChatPanelActionListener implements SwipeTouchListener.SwipeListener
{
    public final ChatWindowFragment fragment;

    public ChatPanelActionListener(ChatWindowFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSwipe(SwipeTouchListener.SwipeDirection direction) {
        // Each visible panel is closed on its own check, so one tap can close several.
        if(direction == SwipeTouchListener.SwipeDirection.Click){
            if(fragment.attachmentPanel != null && fragment.attachmentPanel.getVisibility() == View.VISIBLE){
                fragment.attachmentPanel.hide();
            }
            if(fragment.emoticonPanel != null && fragment.emoticonPanel.getVisibility() == View.VISIBLE){
                fragment.emoticonPanel.hide();
            }
            if(fragment.optionPanel != null && fragment.optionPanel.getVisibility() == View.VISIBLE){
                fragment.clearInput();
            }
            FragmentActivity activity = fragment.getActivity();
            if(activity != null){
                ChatTracker.track(activity);
            }
        }
        else if(direction == SwipeTouchListener.SwipeDirection.TB){
            // The GONE check keeps a second swipe from starting another load while the bar is
            // already shown.
            if(fragment.showLoading && fragment.loadingBar.getVisibility() == View.GONE){
                fragment.loadingBar.setVisibility(View.VISIBLE);
                if(fragment.chatRoom != null){
                    String earliest = fragment.messageAdapter.getLastSentDate();
                    String roomId = fragment.chatRoom.groupId;
                    ChatTable2 msgHelper = new ChatTable2(3);
                    Cursor cursor = null;
                    boolean hasMoreMessages = false;
                    // With no date on the adapter yet, the most recent messages of the room are
                    // loaded instead of paging.
                    if(earliest == null || earliest.length() == 0){
                        cursor = msgHelper.getRecentMessages(roomId);
                    }
                    else{
                        if(roomId != null){
                            // Selects up to 10 stored dates older than the earliest shown one,
                            // newest first. For example, with 25 older messages this returns the
                            // 10 nearest ones, and the last row is the oldest of those.
                            String sql = "select sentdate from chatmessage where conversationid=? and sentdate < ? order by sentdate desc limit 10";
                            Cursor earlyCursor = msgHelper.rawQuery2(sql, new String[]{roomId, earliest});
                            int count = 0;
                            if(earlyCursor != null){
                                count = earlyCursor.getCount();
                                if(count > 0){
                                    // The last row of the descending query is the oldest of up to
                                    // 10 dates, and it becomes the new lower bound passed to
                                    // getMessagesAfter.
                                    earlyCursor.moveToLast();
                                    earliest = earlyCursor.getString(0);
                                }
                                earlyCursor.close();
                            }
                            // When there are no older rows, cursor stays null, which leads to the
                            // server request below.
                            if(count > 0){
                                cursor = msgHelper.getMessagesAfter(roomId, earliest);
                            }
                        }
                    }
                    if(cursor != null){
                        if (cursor.getCount() > 0) {
                            hasMoreMessages = true;
                        }
                        else {
                            // An empty cursor is closed here because it is never handed to the
                            // adapter.
                            cursor.close();
                        }
                    }
                    if (hasMoreMessages) {
                        // The adapter takes this cursor, so it is not closed here.
                        fragment.messageAdapter.changeCursor(cursor);
                        fragment.hideLoadingBar();
                    }
                    else {
                        // nothing more stored locally, ask the server for older messages
                        String beforeTime = ChatStore.getEarliestUnsentDate(fragment.chatRoom.groupId);
                        // Without an earliest unsent date, no request is sent and hideLoadingBar
                        // runs instead.
                        if(beforeTime != null){
                            FragmentActivity activity = fragment.getActivity();
                            OldMessagesRequest request = new OldMessagesRequest(activity, UserSession.userId, fragment.chatRoom.groupId, beforeTime);
                            // The loading bar stays visible after sending, because this listener
                            // does not hide it on this path.
                            request.sendRequest(null, null);
                        }
                        else{
                            fragment.hideLoadingBar();
                        }
                    }
                }
                else{
                    fragment.hideLoadingBar();
                }
            }
        }
    }

}
