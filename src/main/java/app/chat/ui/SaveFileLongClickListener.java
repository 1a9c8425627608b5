/*
 * Shows a save-and-share menu when an image message is long-pressed and carries out the choice.
 * The message's Conversation comes from the view's tag, and without a message id no menu appears.
 * Saving goes through the system document picker on Android 11 and later, or through a
 * storage-permission helper before that; the ids are parked on the fragment whenever the save does
 * not run at once. Sharing uses the local thumbnail file or downloads the image, and the progress
 * dialog is handed to the download callback when a download starts.
 */
package app.chat.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.syriza.cmp.freecall.R;
import com.syriza.cmp.library.ChatFileHelper;
import com.syriza.cmp.library.DownloadOpenCallback;

import app.model.Conversation;
import app.ui.PermissionUtils;

import java.io.File;

/**
 * Long-press menu for image messages, offering save and share. The view's tag must be the
 * message's Conversation.
 */
public class SaveFileLongClickListener implements View.OnLongClickListener {
    public final ChatWindowFragment.MessageAdapter holder;

    public SaveFileLongClickListener(ChatWindowFragment.MessageAdapter holder) {
        this.holder = holder;
    }

    @Override
    public boolean onLongClick(View v) {
        // With no chat room, the press is still consumed but nothing is shown.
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
                // The locals above are assigned twice, so they are not effectively final; these
                // final copies let the anonymous menu listener capture them.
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
                                    // The create-document intent carries only the title, so the
                                    // id, URL and title are stored on the fragment for the handler
                                    // of request code 6.
                                    fragment.pendingFileId = savedId;
                                    fragment.pendingFileUrl = savedUrl;
                                    fragment.pendingFileTag = savedTitle;
                                    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                                    intent.setType("image/jpeg");
                                    intent.putExtra(Intent.EXTRA_TITLE, savedTitle);
                                    fragment.startActivityForResult(intent, 6);
                                }
                            } else if (PermissionUtils.requestPermissionFromFragment(holder.activity, holder.fragment,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE, 160)) {
                                // When the permission helper returns true, the save runs at once
                                // through uploadFile. Otherwise the ids go into the fragment's
                                // pending fields.
                                holder.fragment.uploadFile(savedId, savedUrl, savedTitle);
                            } else {
                                holder.fragment.pendingFileId = savedId;
                                holder.fragment.pendingFileUrl = savedUrl;
                                holder.fragment.pendingFileTag = savedTitle;
                            }
                        } else if (R.id.action_share == item.getItemId()) {
                            ChatWindowFragment fragment = holder.fragment;
                            // The dialog is shown before the file check so that a download has a
                            // dialog to hand over. On the paths that finish at once, it is
                            // dismissed again below.
                            fragment.showProgressDialog();
                            Activity activity = holder.activity;
                            String groupId = fragment.chatRoom.groupId;
                            Dialog dialog = fragment.progressDialog;
                            File imageFile = ChatFileHelper.getThumbFile(activity, groupId, savedId);
                            // finished is true when no download was started, meaning the thumbnail
                            // was shared at once or a failure toast was shown.
                            boolean finished;
                            if (imageFile.exists()) {
                                ChatFileHelper.shareImage(activity, imageFile, savedTitle);
                                finished = true;
                            } else if (savedUrl != null) {
                                ChatFileHelper.startImageDownload(activity, savedUrl, groupId, savedId, false, null,
                                        new DownloadOpenCallback(activity, groupId, savedId, savedTitle, dialog));
                                finished = false;
                            } else {
                                Toast.makeText(activity, R.string.downloadfailed, Toast.LENGTH_SHORT).show();
                                finished = true;
                            }
                            // When a download has started, the dialog is left showing and the
                            // fragment's reference is cleared instead of being dismissed.
                            if (finished) {
                                holder.fragment.dismissProgressDialog();
                            } else {
                                // the download callback now holds the dialog
                                holder.fragment.progressDialog = null;
                            }
                        }
                        // Every item, including unrecognised ones, is reported as handled.
                        return true;
                    }
                });
                popup.show();
            }
        }
        // Returning true consumes the long press, so no ordinary click follows it, even when no
        // menu was shown.
        return true;
    }
}
