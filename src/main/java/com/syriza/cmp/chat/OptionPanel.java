/*
 * Shows the choices of a TreeEvent question as a single-choice list under a header and tracks
 * which choice is picked. showQuestion installs the question and links an ImageView button that
 * switches to the reply image. A tap records the row in the question's selectedIndex and forwards
 * to clickListener, and getSelectedChatMessageQuestionOption reads that index back. hide and
 * dismiss post the visibility change and panel icon swap to the view's queue, and clear either the
 * whole question or only its selection. OptionAdapter reads chatMessageQuestion on every call, so
 * the list changes only after notifyDataSetChanged.
 */
package com.syriza.cmp.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syriza.cmp.freecall.R;

import app.model.TreeEvent;

public class OptionPanel extends FrameLayout implements AdapterView.OnItemClickListener {

    public ListView optionList;
    public OptionAdapter adapter;
    public TextView headerText;
    /**
     * The question being answered. Null means no question, so the adapter shows zero rows and taps
     * are ignored.
     */
    public TreeEvent chatMessageQuestion;
    public String chatMessageQuestionDate;
    /**
     * Shows the reply image while linked to a question. When the question is fully cleared it is
     * set back to the false image and unlinked.
     */
    public ImageView associatedButton;
    public ImageView panelImage;

    public OnClickListener clickListener;

    /**
     * Drawable ids swapped onto panelImage by show and hide; they are not assigned in this class,
     * and currentImageId holds whichever one was applied last.
     */
    public int shownImageId, hiddenImageId, currentImageId;

    public OptionPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.panel_option, this, true);

        optionList = (ListView) findViewById(android.R.id.list);
        optionList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        optionList.setOnItemClickListener(this);
        adapter = new OptionAdapter();
        optionList.setAdapter(adapter);
        headerText = (TextView) findViewById(R.id.tv_header);
    }


    /**
     * nextStepQuestion must be non-null because its subtitle is read at once. The header joins
     * style and helperText with a colon, so "Poll" and "Pick one" become "Poll:Pick one". A null
     * askButton keeps the button linked before.
     */
    public final void showQuestion(String style, TreeEvent nextStepQuestion, ImageView askButton) {
        this.chatMessageQuestion = nextStepQuestion;
        this.chatMessageQuestionDate = this.chatMessageQuestion.subtitle;
        String questionText = style + ":" + chatMessageQuestion.helperText;
        headerText.setText(questionText);
        adapter.notifyDataSetChanged();
        if (askButton != null)
            associatedButton = askButton;
        if (associatedButton != null)
            associatedButton.setImageResource(R.drawable.btn_reply);

        // Simulates a tap on the first row, so in single-choice mode row 0 is checked. Through
        // onItemClick, index 0 is recorded when a listener and choices exist.
        optionList.performItemClick(null, 0, 0);
    }

    /**
     * With keepReplyAssociation true, only the selection is reset (selectedIndex -1, no checked
     * row) and the question and button link stay. With false, the question is dropped and the
     * button reverts.
     */
    public final void clearQuestion(boolean keepReplyAssociation) {
        if (chatMessageQuestion != null) {
            chatMessageQuestion.selectedIndex = -1;
            optionList.clearChoices();
        }

        // don't clear the association, keep looking for reply
        if (keepReplyAssociation) {
            return;
        }

        chatMessageQuestion = null;

        if (associatedButton != null) {
            associatedButton.setImageResource(R.drawable.btn_reply_false);
            associatedButton = null;
        }
    }

    /**
     * Called by the Activity to dismiss this panel
     */
    public void dismiss() {
        hide(true, true, null);
    }

    /**
     * Called by the Activity to hide this panel
     *
     * @param resetOptionSelection set to true will clear the question, its selected option and
     *                             the association with the ImageView button
     * @param clearQuestion        set to true (without resetOptionSelection) will only set the
     *                             question option to unselected and keep the association
     */
    public void hide(boolean resetOptionSelection, boolean clearQuestion, ImageView button) {
        // The GONE check is made now but the change itself is posted, so calls made before the
        // posted run still see the old visibility.
        if (getVisibility() != GONE) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (panelImage != null)
                        panelImage.setImageResource(hiddenImageId);
                    currentImageId = hiddenImageId;
                    setVisibility(GONE);
                }
            });
        }

        if (button != null)
            button.setImageResource(R.drawable.btn_reply_false);

        // resetOptionSelection takes precedence over clearQuestion. When both are false, the
        // question and its selection are left untouched.
        if (resetOptionSelection) {
            clearQuestion(false);
        } else if (clearQuestion) {
            clearQuestion(true);
        }
    }

    public void show() {
        // set the option panel set down / set up icon
        post(new Runnable() {
            @Override
            public void run() {
                if (panelImage != null)
                    panelImage.setImageResource(shownImageId);
                currentImageId = shownImageId;
                setVisibility(VISIBLE);
            }
        });
    }

    public TreeEvent getChatMessageQuestion() {
        return chatMessageQuestion;
    }

    public String getChatMessageQuestionDate() {
        return chatMessageQuestionDate;
    }


    public int getCurrentImageId() {
        return currentImageId;
    }

    /**
     * Returns null unless selectedIndex lies inside choices; with three choices, an index of 3 or
     * -1 gives null.
     */
    public TreeEvent.Choice getSelectedChatMessageQuestionOption() {
        if (chatMessageQuestion != null
                && chatMessageQuestion.choices != null
                && chatMessageQuestion.selectedIndex >= 0
                && chatMessageQuestion.selectedIndex < chatMessageQuestion.choices.size()) {
            return chatMessageQuestion.choices.get(chatMessageQuestion.selectedIndex);
        }
        return null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A tap is recorded only when a listener is set. Without one, selectedIndex keeps its old
        // value even though the list row shows as checked.
        if (clickListener != null && chatMessageQuestion != null && chatMessageQuestion.choices != null) {
            chatMessageQuestion.selectedIndex = position;
            clickListener.onClick(view);
        }
    }

    public void setAssociatedButton_Message(ImageView b) {
        this.associatedButton = b;
    }

    public void setOnOptionViewClickListener(OnClickListener l) {
        this.clickListener = l;
    }

    /**
     * Adapter that shows the string value of the Choice
     */
    public class OptionAdapter extends BaseAdapter {

        @Override
        public int getCount() {

            // Zero rows when there is no question or it has no choices.
            return chatMessageQuestion == null || chatMessageQuestion.choices == null ? 0 : chatMessageQuestion.choices.size();
        }

        @Override
        public Object getItem(int position) {
            return chatMessageQuestion == null || chatMessageQuestion.choices == null ? null : chatMessageQuestion.choices.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (chatMessageQuestion == null || chatMessageQuestion.choices == null)
                return null;

            TextView text1;
            if (convertView == null) {
                // Inflates a platform row only when no convertView is given. text1 holds the row
                // text and is centered on each bind.
                convertView = LayoutInflater.from(OptionPanel.this.getContext()).inflate(android.R.layout.simple_list_item_activated_1, parent, false);
                text1 = (TextView) convertView.findViewById(android.R.id.text1);
            } else {
                text1 = (TextView) convertView.findViewById(android.R.id.text1);
            }
            text1.setText(chatMessageQuestion.choices.get(position).text);
            text1.setGravity(Gravity.CENTER);
            return text1;
        }

    }
}
