/*
 * Shows a save-and-share menu when a file message is long-pressed. It is the file counterpart of
 * SaveFileLongClickListener and inflates the same menu resource. The view's tag must hold the
 * message's Conversation, and a message without an id gets no menu. On Android 11 and later,
 * saving opens the system document picker with a MIME type taken from the file title. Earlier
 * versions go through a write-storage helper and export at once when it returns true. Sharing
 * sends the local file or starts a download that gets a DownloadSaveCallback.
 */
package app.chat.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.syriza.cmp.freecall.R;
import com.syriza.cmp.library.ChatFileHelper;
import com.syriza.cmp.library.DownloadSaveCallback;
import com.syriza.cmp.library.FileUtils;

import app.model.Conversation;
import app.ui.PermissionUtils;

import java.io.File;

public class ShareFileLongClickListener implements View.OnLongClickListener {
    public final ChatWindowFragment.MessageAdapter holder;

    public ShareFileLongClickListener(ChatWindowFragment.MessageAdapter holder) {
        this.holder = holder;
    }

    @Override
    public boolean onLongClick(View v) {
        if (holder.fragment.chatRoom != null) {
            String messageId = null;
            String imageUrl = null;
            String imageTitle = null;
            Conversation conv = (Conversation) v.getTag();
            if (conv != null) {
                messageId = conv.messageId;
                imageUrl = conv.url;
                imageTitle = conv.imageTitle;
            }
            if (messageId != null) {
                // Final copies of the twice-assigned locals, needed so the anonymous listener can
                // capture them.
                final String savedId = messageId;
                final String savedUrl = imageUrl;
                final String savedTitle = imageTitle;

                PopupMenu popup = new PopupMenu(holder.activity, v);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.activity_chatwindow_savefile, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                    public boolean onMenuItemClick(MenuItem item) {
                        if (R.id.imagedetail_save == item.getItemId()) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                ChatWindowFragment fragment = holder.fragment;
                                if (fragment.chatRoom != null) {
                                    // The chosen document comes back under request code 7 without
                                    // any of these ids, so they are held on the fragment in the
                                    // meantime.
                                    fragment.pendingFileId = savedId;
                                    fragment.pendingFileUrl = savedUrl;
                                    fragment.pendingFileTag = savedTitle;
                                    String mimeType = FileUtils.getMimeType(savedTitle);
                                    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                                    // An empty MIME result leaves the intent without a type rather
                                    // than setting an empty one.
                                    if (mimeType.length() > 0) {
                                        intent.setType(mimeType);
                                    }
                                    intent.putExtra(Intent.EXTRA_TITLE, savedTitle);
                                    fragment.startActivityForResult(intent, 7);
                                }
                            } else if (PermissionUtils.requestWriteStorageFromFragment(holder.activity, holder.fragment, 3)) {
                                ChatFileHelper.exportFileWithFallback(holder.activity, holder.fragment.chatRoom.groupId,
                                        savedId, savedUrl, savedTitle);
                            } else {
                                // When the write-storage helper returns false, the ids are parked
                                // on the fragment's pending fields instead of exporting.
                                holder.fragment.pendingFileId = savedId;
                                holder.fragment.pendingFileUrl = savedUrl;
                                holder.fragment.pendingFileTag = savedTitle;
                            }
                        } else if (R.id.action_share == item.getItemId()) {
                            Activity activity = holder.activity;
                            String groupId = holder.fragment.chatRoom.groupId;
                            String msgId = savedId;
                            String imgUrl = savedUrl;
                            String tag = savedTitle;

                            // The local copy is found by room, message id and title. Unlike the
                            // image listener, this share path shows no progress dialog.
                            File localFile = ChatFileHelper.getFileFile(activity, groupId, msgId, tag);
                            if (localFile.exists()) {
                                ChatFileHelper.shareFile(activity, localFile, tag);
                            } else if (imgUrl != null) {
                                ChatFileHelper.startFileDownload(activity, imgUrl, groupId, msgId, tag, null,
                                        new DownloadSaveCallback(activity, groupId, msgId, tag), true);
                            } else {
                                // Reached when the file is not on disk and the message has no URL
                                // to download from.
                                Toast.makeText(activity, R.string.downloadfailed, Toast.LENGTH_SHORT).show();
                            }
                        }
                        return true;
                    }
                });
                popup.show();
            }
        }
        // Both the menu choice and the long press are always reported as consumed.
        return true;
    }
}
