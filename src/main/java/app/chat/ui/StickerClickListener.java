package app.chat.ui;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.syriza.cmp.freecall.R;
import com.syriza.cmp.sticker.EmoticonPanel3;
import com.syriza.cmp.sticker.StickerDetailActivity;

import app.emoticon.ShowStickerPageRunnable;
import app.model.Conversation;
import app.sticker.StickerPack;
import app.ui.KeyboardUtils;

import java.io.File;

/**
 * Tap on a sticker message. It opens the emoticon panel on the sticker's pack when the pack folder
 * exists locally, otherwise the pack's detail screen.
 */
public class StickerClickListener implements View.OnClickListener {
    public final ChatWindowFragment.MessageAdapter holder;

    public StickerClickListener(ChatWindowFragment.MessageAdapter holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        final Conversation conv = (Conversation) v.getTag();
        Activity activity = holder.activity;

        // Determine if the sticker pack is already downloaded locally
        String folderName = StickerPack.getFirstPathSegment(conv.imageUrl);
        // The pack folder is the first path segment of the sticker URL. A null segment counts as
        // not downloaded.
        boolean isPackDownloaded = folderName != null
                && new File(StickerPack.getStickerDir(activity), folderName).exists();

        if (isPackDownloaded) {
            ChatWindowFragment fragment = holder.fragment;
            String imageUrl = conv.imageUrl;
            if (fragment.emoticonPanel != null) {
                KeyboardUtils.hideKeyboard(fragment.getActivity());
                EmoticonPanel3 panel = fragment.emoticonPanel;
                String packFolder = StickerPack.getFirstPathSegment(imageUrl);
                if (packFolder != null) {
                    // The sticker page is created on first use. Switching away from the emoji page
                    // is posted, so it runs on a later pass of the UI thread.
                    if (panel.currentPage == panel.emojiPage) {
                        if (panel.stickerPage == null) {
                            panel.createStickerPage();
                        }
                        panel.post(new ShowStickerPageRunnable(panel));
                    }
                    // Tabs are selected by the pack folder name as their tag.
                    panel.stickerTabHost.setCurrentTabByTag(packFolder);
                }
                // Showing the panel also resets the input toolbar and re-enables the message field
                // with its default hint.
                fragment.stickerPanelLayout.show();
                fragment.inputToolbar.reset();
                fragment.messageInput.setHint(R.string.hint_entermessage);
                fragment.messageInput.setEnabled(true);
                fragment.updateSendButton();
            }
        } else {
            Bundle opts = ActivityOptions.makeScaleUpAnimation(v, 0, 0,
                    v.getWidth(), v.getHeight()).toBundle();
            Fragment fragment = holder.fragment;
            String packFolder = StickerPack.getFirstPathSegment(conv.imageUrl);
            if (packFolder != null) {
                Intent intent = new Intent(activity, StickerDetailActivity.class);
                intent.putExtra("categoryFolderName", packFolder);
                // Starting through the fragment sends the result for request 1003 to it. The
                // activity is used only when the holder has no fragment.
                if (fragment != null) {
                    fragment.startActivityForResult(intent, 1003, opts);
                } else {
                    activity.startActivityForResult(intent, 1003, opts);
                }
            }
        }
    }
}
