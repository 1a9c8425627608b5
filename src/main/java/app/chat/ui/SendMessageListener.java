/*
 * Sends what the user typed in the chat window. In secret chat, the question being answered comes
 * from the option panel together with its selected choice. If the panel has none, the latest
 * question in the list is used instead, but only when its first choice takes free text. The answer
 * payload, plus a flag for whether a choice with a node id was picked, goes to sendOptionMessage.
 * Other chats send plain text. After a successful send the input is cleared; in secret chat the
 * option panel is either emptied and kept open, or dismissed.
 */
package app.chat.ui;

import android.view.View;

import app.model.Conversation;
import app.model.TreeEvent;

import com.syriza.cmp.chat.OptionPanel;
import com.syriza.cmp.freecall.R;

import org.json.JSONObject;

public class SendMessageListener implements View.OnClickListener {
    public final ChatWindowFragment fragment;

    public SendMessageListener(ChatWindowFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if (fragment.isSecretChat) {
            TreeEvent query = fragment.optionPanel.getChatMessageQuestion();
            TreeEvent.Choice selectedOption = null;
            if (query == null) {
                // The newest question is adopted only if its first choice is text input;
                // selectedIndex is set to 0 so that the typed text becomes the answer to that
                // choice.
                Conversation conv = fragment.messageAdapter.findLatestQuestion(true, null);
                if (conv != null && conv.questions != null) {
                    TreeEvent question = conv.questions;
                    TreeEvent.Choice first;
                    if (question.choices != null
                        && question.choices.size() > 0
                        && (first = question.choices.get(0)).isTextInput()) {
                        selectedOption = first;
                        question.selectedIndex = 0;
                        query = question;
                    }
                }
            }
            else {
                selectedOption = fragment.optionPanel.getSelectedChatMessageQuestionOption();
            }

            boolean childNodeHint = false;
            if (selectedOption != null) {
                // childNodeHint is true only for the exact string "Y", and it decides below
                // whether the panel stays open after sending.
                childNodeHint = "Y".equals(selectedOption.ifChildNode);
            }

            String typed = fragment.messageInput.getText().toString();

            String nodeId = selectedOption == null ? null : selectedOption.nodeId;

            boolean hasNode = false;
            JSONObject payload;
            // A choice with a node id sends the answer at the selected index, adding the typed
            // text only for a text-input choice; without one, the bare question is sent, or null
            // when there is no question.
            if (nodeId != null) {
                hasNode = true;
                if (selectedOption.isTextInput()) {
                    payload = query.toJsonWithAnswer(query.selectedIndex, typed);
                }
                else {
                    payload = query.toJsonWithAnswer(query.selectedIndex, null);
                }
            }
            else {
                payload = query == null ? null : query.toJson();
            }

            int flag = TreeEvent.boolToFlag(hasNode);
            if (fragment.sendOptionMessage(payload, flag, typed, 1)) {
                // The panel is emptied and shown again for a follow-up question, with the other
                // panels hidden; otherwise it is dismissed.
                if (childNodeHint) {
                    fragment.optionPanel.clearQuestion(false);
                    fragment.optionPanel.headerText.setText("");
                    fragment.optionPanel.adapter.notifyDataSetChanged();

                    OptionPanel panel = fragment.optionPanel;
                    if (panel.getVisibility() != View.VISIBLE) {
                        panel.show();
                    }
                    fragment.emoticonPanel.hide();
                    fragment.attachmentPanel.hide();
                }
                else {
                    fragment.optionPanel.dismiss();
                }

                fragment.messageInput.setText("");
                fragment.messageInput.setHint(R.string.hint_entermessage);
                fragment.messageInput.setEnabled(true);
                fragment.updateSendButton();
            }
        }
        else {
            // In this branch isSecretChat is false, so empty text is sent only when canManage is
            // set, and the input is cleared only if sendTextMessage reports success.
            if (fragment.messageInput.getText().length() > 0 || fragment.isSecretChat || fragment.canManage) {
                if (fragment.sendTextMessage(fragment.messageInput.getText().toString(), 1)) {
                    fragment.messageInput.setText("");
                }
            }
        }
    }
}
