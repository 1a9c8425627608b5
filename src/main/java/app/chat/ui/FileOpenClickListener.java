/*
 * Opens a file attachment when its message view is tapped, downloading it first if there is no
 * local copy. The view's tag must be the message's Conversation, whose group id, message id and
 * title locate the local file through ChatFileHelper. The scale-up options built from the tapped
 * view either go straight to the opener or travel inside the DownloadBundleCallback, so the open
 * animation starts from the view either way. A message with no local file and no URL only gets a
 * download-failed toast.
 */
package app.chat.ui;

import android.app.Activity;
import android.app.ActivityOptions;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.syriza.cmp.freecall.R;
import com.syriza.cmp.library.ChatFileHelper;
import com.syriza.cmp.library.DownloadBundleCallback;

import app.model.Conversation;

import java.io.File;

public class FileOpenClickListener implements View.OnClickListener {
    public final ChatWindowFragment.MessageAdapter holder;

    public FileOpenClickListener(ChatWindowFragment.MessageAdapter holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        Conversation conv = (Conversation) v.getTag();
        Bundle opts = ActivityOptions.makeScaleUpAnimation(v, 0, 0,
                v.getWidth(), v.getHeight()).toBundle();
        Activity activity = holder.activity;
        String groupId = conv.conversationId;
        String msgId = conv.messageId;
        String imgUrl = conv.url;
        String tag = conv.imageTitle;

        File localFile = ChatFileHelper.getFileFile(activity, groupId, msgId, tag);
        if (localFile.exists()) {
            ChatFileHelper.openFile(activity, localFile, tag, opts);
        } else if (imgUrl != null) {
            ChatFileHelper.startFileDownload(activity, imgUrl, groupId, msgId, tag, null,
                    new DownloadBundleCallback(activity, groupId, msgId, tag, opts), true);
        } else {
            Toast.makeText(activity, R.string.downloadfailed, Toast.LENGTH_SHORT).show();
        }
    }
}
