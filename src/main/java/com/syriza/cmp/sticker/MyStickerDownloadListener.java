package com.syriza.cmp.sticker;

import app.sticker.StickerPack;

public class MyStickerDownloadListener implements StickerPack.DownloadCallback
{
    public final MyStickerActivity.StickerListAdapter adapter;

    public MyStickerDownloadListener(MyStickerActivity.StickerListAdapter adapter)
    {
        this.adapter = adapter;
    }

    @Override
    public void onComplete(boolean success)
    {
        // Refreshes only on success and while the activity is alive; a failure leaves the list as
        // it is. The adapter is created with its activity as context.
        if (success && !((MyStickerActivity)adapter.context).destroyed)
        {
            adapter.notifyDataSetChanged();
        }
    }
}
