/*
 * Refreshes the shop list after a pack icon download. On success, and only while the shop activity
 * is not destroyed, it notifies the adapter so rows try loading their icons again.
 */
package com.syriza.cmp.sticker;

import app.sticker.StickerPack;

public class StickerShopDownloadListener implements StickerPack.DownloadCallback
{
    public final StickerShopActivity.StickerShopAdapter adapter;

    public StickerShopDownloadListener(StickerShopActivity.StickerShopAdapter adapter)
    {
        this.adapter = adapter;
    }

    @Override
    public void onComplete(boolean success)
    {
        // The adapter is created with its activity as context.
        if (success && !((StickerShopActivity)adapter.context).destroyed)
        {
            adapter.notifyDataSetChanged();
        }
    }
}
