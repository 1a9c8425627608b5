/*
 * Opens the attachment of a clicked message row, using the Conversation record kept as the view's
 * tag. Records whose isTypeTwo() is true open in ImageViewerActivity; all others open in
 * MediaPlayerActivity, which also gets isAudioOnly and updateFileSize and is started for a result
 * with request code 5. Both get the conversation id, message id, url and file name as extras, plus
 * a scale-up animation from the clicked view.
 */
package app.chat.ui;

import android.app.ActivityOptions;
import android.view.View;

import app.model.Conversation;

import com.syriza.cmp.chat.ImageViewerActivity;
import com.syriza.cmp.chat.MediaPlayerActivity;

public class AttachmentOpenClickListener implements View.OnClickListener {
    public final ChatWindowFragment.MessageAdapter adapter;

    public AttachmentOpenClickListener(ChatWindowFragment.MessageAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        android.content.Intent viewIntent;
        Conversation record = (Conversation)v.getTag();
        if (record.isTypeTwo()) {
             viewIntent = new android.content.Intent(adapter.activity,
                ImageViewerActivity.class);
        } else {
            viewIntent = new android.content.Intent(adapter.activity,
                MediaPlayerActivity.class);
        }
        viewIntent.putExtra("windowId", record.conversationId);
        viewIntent.putExtra("messageId", record.messageId);
        viewIntent.putExtra("url", record.url);
        viewIntent.putExtra("fileName", record.imageTitle);

        ActivityOptions options = null;
        int viewWidth = v.getWidth(),
            viewHeight = v.getHeight();
        // The new window grows from the view's full bounds, starting at its top-left corner.
        options = ActivityOptions.makeScaleUpAnimation(v, 0, 0, viewWidth, viewHeight);
        if (record.isTypeTwo()) {
            adapter.fragment.startActivity(viewIntent, options.toBundle());
        } else {
            viewIntent.putExtra("isAudioOnly", record.isTypeFive());
            // E.g. fileSize 0 sets updateFileSize true, and 2048 sets it false.
            boolean update = record.fileSize <= 0;
            viewIntent.putExtra("updateFileSize", update);
            adapter.fragment.startActivityForResult(viewIntent, 5,
                options.toBundle());
        }
    }
}
