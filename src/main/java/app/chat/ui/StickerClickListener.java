/*
 * Handles a tap on a sticker message. When the sticker's pack folder already exists in the local
 * sticker directory, the chat's emoticon panel opens on that pack's tab. Otherwise
 * StickerDetailActivity is started for that folder. The pack folder is the first path segment of
 * the message's imageUrl.
 */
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

import app.model.Conversation;
import app.sticker.StickerPack;
import app.ui.KeyboardUtils;

import java.io.File;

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
        // A null folder name counts as not downloaded. The else branch then does nothing either,
        // because its own segment lookup is also null.
        boolean isPackDownloaded = folderName != null
                && new File(StickerPack.getStickerDir(activity), folderName).exists();

        if (isPackDownloaded) {
            ChatWindowFragment fragment = holder.fragment;
            String imageUrl = conv.imageUrl;
            // If the fragment has no emoticon panel, the tap has no effect.
            if (fragment.emoticonPanel != null) {
                KeyboardUtils.hideKeyboard(fragment.getActivity());
                EmoticonPanel3 panel = fragment.emoticonPanel;
                String packFolder = StickerPack.getFirstPathSegment(imageUrl);
                if (packFolder != null) {
                    // Tabs are selected by the pack folder name as their tag; the tab moves the
                    // panel's pager, which builds the pack's page on first use.
                    panel.tabHost.setCurrentTabByTag(packFolder);
                }
                // Showing the panel also closes the attachment panel and re-enables the message
                // field with its default hint.
                fragment.showEmoticonPanel();
                fragment.messageInput.setHint(R.string.hint_entermessage);
                fragment.messageInput.setEnabled(true);
                fragment.updateSendButton();
            }
        } else {
            // The scale-up animation starts from the tapped sticker's bounds.
            Bundle opts = ActivityOptions.makeScaleUpAnimation(v, 0, 0,
                    v.getWidth(), v.getHeight()).toBundle();
            Fragment fragment = holder.fragment;
            String packFolder = StickerPack.getFirstPathSegment(conv.imageUrl);
            if (packFolder != null) {
                Intent intent = new Intent(activity, StickerDetailActivity.class);
                intent.putExtra("categoryFolderName", packFolder);
                // Starting through the fragment sends the result for request code 1003 back to the
                // fragment's onActivityResult. The activity is used only when no fragment is held.
                if (fragment != null) {
                    fragment.startActivityForResult(intent, 1003, opts);
                } else {
                    activity.startActivityForResult(intent, 1003, opts);
                }
            }
        }
    }
}
