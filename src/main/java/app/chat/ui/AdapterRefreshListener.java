/*
 * Redraws the message list when a sticker pack download succeeds, unless the adapter's detached
 * flag is set; a failed download changes nothing.
 */
package app.chat.ui;

import app.sticker.StickerPack;

public class AdapterRefreshListener implements StickerPack.DownloadCallback {
    public final ChatWindowFragment.MessageAdapter adapter;

    public AdapterRefreshListener(ChatWindowFragment.MessageAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onComplete(boolean success) {
        if (success && !adapter.detached) adapter.notifyDataSetChanged();
    }
}
