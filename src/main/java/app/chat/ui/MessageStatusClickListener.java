/*
 * Shows a resend and delete menu for a message's status icon. The clicked view's tag gives the
 * Conversation record, whose sequence, id, text, kind flags, file size and question are copied
 * into final locals for the menu listener. Resend picks a sender by kind, sends a fresh copy and
 * deletes the old row. Delete removes the row and its local files. Both end by swapping in a
 * cursor requeried from the adapter's last sent date.
 */
package app.chat.ui;

import android.app.Activity;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Toast;

import app.model.ChatStore;
import app.model.Conversation;

import com.syriza.cmp.freecall.R;
import com.syriza.cmp.library.ChatFileHelper;

import java.io.File;

public class MessageStatusClickListener implements View.OnClickListener {
    public final ChatWindowFragment.MessageAdapter adapter;

    public MessageStatusClickListener(ChatWindowFragment.MessageAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        // Both menu actions read the room's groupId, so no menu is shown while no room is open.
        if (adapter.fragment.chatRoom == null) return;

        Conversation record = (Conversation)v.getTag();
        int sequence = -1;
        String text = null;
        String messageId = null;
        boolean isImage = false;
        boolean isAudio = false;
        boolean isAudioOnly = false;
        int audioSize = 0;
        org.json.JSONObject question = null;
        String questionText = null;

        // A null tag leaves every value at its default, including sequence -1, so the check below
        // returns before any menu is built.
        if (record != null) {
            sequence = record.sequence;
            text = record.text;
            messageId = record.messageId;
            isImage = record.isTypeTwo();
            // isAudio carries file messages (type 3), so the finalAudio branches below handle files.
            isAudio = record.isTypeThree();
            isAudioOnly = record.isTypeFive();
            audioSize = record.fileSize;
            if (record.questions != null) {
                // The question is turned to JSON here and its answerFlag kept; both are used only
                // when a secret-chat text is resent.
                question = record.questions.toJson();
                questionText = record.questions.answerFlag;
            }
        }

        // The locals above are assigned twice, so they are not effectively final; these copies let
        // the anonymous listener capture the values read at click time.
        final int deleteSequence = sequence;
        final String finalMessageId = messageId;
        final boolean finalImage = isImage;
        final boolean finalAudio = isAudio;
        final boolean finalAudioOnly = isAudioOnly;
        final int finalAudioSize = audioSize;
        final org.json.JSONObject finalQuestion = question;
        final String finalQuestionText = questionText;

        if (deleteSequence <= -1) return;

        // && binds before ||, so a menu appears for a plain record with non-empty text, or for a
        // type-two, type-three or type-five record with a message id. E.g. a type-two record with
        // a null messageId and text x gets no menu, since its text is not checked.
        if (!(isImage || isAudio || isAudioOnly) && (text != null && text.length() > 0) ||
            isImage && messageId != null || isAudio && messageId != null ||
            isAudioOnly && messageId != null) {
            // sharingType is passed to the text senders as their option, and imageTitle serves as
            // the file id for file lookups and resends.
            int questionOption = record.sharingType;
            String originalFileId = record.imageTitle;
            final String finalText = text;
            final String fileId = originalFileId;
            final int finalQOption = questionOption;
            PopupMenu pm = new PopupMenu(adapter.activity, v);
            pm.getMenuInflater().inflate(R.menu.activity_chatwindow_sendstatus, pm.getMenu());
            pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (R.id.resend == item.getItemId()) {
                        String convId = adapter.fragment.chatRoom.groupId;
                        // Each resend branch first checks for the kept local copy; when it is
                        // missing, a long toast reports this and the old row stays.
                        if (finalImage) {
                            File toSend = ChatFileHelper.getSendingThumbFile(adapter.activity, convId, finalMessageId);
                            if (toSend.exists()) {
                                // The copy is sent while the thumbnail still exists; only then are
                                // the old row and the sending thumbnail removed.
                                ChatWindowFragment.sendFileMessage(adapter.fragment, toSend, fileId, true);
                                ChatStore.deleteMessage(convId, deleteSequence);
                                ChatFileHelper.deleteSendingThumb(adapter.activity, convId, finalMessageId);
                                adapter.fragment.messageAdapter.changeCursor(ChatStore.queryMessagesFrom(adapter.fragment.chatRoom, adapter.fragment.messageAdapter.getLastSentDate()));
                            } else {
                                Toast.makeText(adapter.activity, R.string.alert_cannotresendfile, Toast.LENGTH_LONG).show();
                            }
                        } else if (finalAudio) {
                            File toSend = ChatFileHelper.getSendingFileFile(adapter.activity, convId, finalMessageId, fileId);
                            if (toSend.exists()) {
                                // Type-three files pass false as the last argument, where the
                                // type-two branch passes true.
                                ChatWindowFragment.sendFileMessage(adapter.fragment, toSend, fileId, false);
                                ChatStore.deleteMessage(convId, deleteSequence);
                                adapter.fragment.messageAdapter.changeCursor(ChatStore.queryMessagesFrom(adapter.fragment.chatRoom, adapter.fragment.messageAdapter.getLastSentDate()));
                            } else {
                                Toast.makeText(adapter.activity, R.string.alert_cannotresendfile, Toast.LENGTH_LONG).show();
                            }
                        }	else if (finalAudioOnly) {
                            File toSend = ChatFileHelper.getSendingMediaFile(adapter.activity, convId, finalMessageId);
                            if (toSend.exists()) {
                                // Audio is resent from its absolute path with the stored file
                                // size, and only then are the old row and the sending audio
                                // removed.
                                ChatWindowFragment.sendAudio(adapter.fragment, toSend.getAbsolutePath(), finalAudioSize);
                                ChatStore.deleteMessage(convId, deleteSequence);
                                ChatFileHelper.deleteSendingAudio(adapter.activity, convId, finalMessageId);
                                adapter.fragment.messageAdapter.changeCursor(ChatStore.queryMessagesFrom(adapter.fragment.chatRoom, adapter.fragment.messageAdapter.getLastSentDate()));
                            } else {
                                Toast.makeText(adapter.activity, R.string.alert_cannotresendfile, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            // A plain text in a secret chat is resent with its question JSON and
                            // answer flag; otherwise only the text and option go out.
                            if (adapter.fragment.isSecretChat) {
                                adapter.fragment.sendExtendedMessage(finalQuestion, finalQuestionText, finalText, finalQOption);
                            } else {
                                adapter.fragment.sendTextMessage(finalText, finalQOption);
                            }
                            ChatStore.deleteMessage(convId, deleteSequence);
                            adapter.fragment.messageAdapter.changeCursor(ChatStore.queryMessagesFrom(adapter.fragment.chatRoom, adapter.fragment.messageAdapter.getLastSentDate()));
                        }
                    } else if (R.id.delete == item.getItemId()) {
                        String convId = adapter.fragment.chatRoom.groupId;
                        // The row is deleted before its files. File.delete returns false rather
                        // than throwing for a missing file, so each path is tried without a check.
                        ChatStore.deleteMessage(convId, deleteSequence);

                        if (finalImage) {
                            Activity act = adapter.activity;
                            // A type-two message keeps its jpg name in the room folder, its thumbs
                            // folder and its sending folder: under the external root when one
                            // exists, and under the internal root in every case.
                            String imgId = ChatFileHelper.toJpgName(finalMessageId);
                            File sdOuterDir = ChatFileHelper.getExternalRootDir(act);
                            if (sdOuterDir != null) {
                                File sdRoomDir = new File(sdOuterDir, convId);
                                File sdImgFile = new File(sdRoomDir, imgId);
                                sdImgFile.delete();
                                File sdThumbsDir = new File(sdRoomDir, "thumbs");
                                sdImgFile = new File(sdThumbsDir, imgId);
                                sdImgFile.delete();
                                File sdSendDir = new File(sdRoomDir, "sending");
                                sdImgFile = new File(sdSendDir, imgId);
                                sdImgFile.delete();
                            }

                            File outerDir = ChatFileHelper.getInternalRootDir(act);
                            File roomDir = new File(outerDir, convId);
                            File imgFile = new File(roomDir, imgId);
                            imgFile.delete();
                            File thumbsDir = new File(roomDir, "thumbs");
                            imgFile = new File(thumbsDir, imgId);
                            imgFile.delete();
                            File sendDir = new File(roomDir, "sending");
                            imgFile = new File(sendDir, imgId);
                            imgFile.delete();
                        } else if (finalAudio) {
                            // Type-three and type-five messages have only their sending copies
                            // removed.
                            ChatFileHelper.deleteSendingFile(adapter.activity, convId, finalMessageId, fileId);
                        } else if (finalAudioOnly) {
                            ChatFileHelper.deleteSendingAudio(adapter.activity, convId, finalMessageId);
                        }
                        adapter.fragment.messageAdapter.changeCursor(ChatStore.queryMessagesFrom(adapter.fragment.chatRoom, adapter.fragment.messageAdapter.getLastSentDate()));
                    }
                    // Every menu item is reported as handled, including any that neither branch
                    // matches.
                    return true;
                }
            });
            pm.show();
        }
    }
}
