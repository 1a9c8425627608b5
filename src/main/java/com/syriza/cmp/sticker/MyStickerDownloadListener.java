package com.syriza.cmp.sticker;

import app.sticker.StickerPack;

public class MyStickerDownloadListener implements StickerPack.DownloadCallback
{
    public final MyStickerActivity.MyStickerAdapter adapter;

    public MyStickerDownloadListener(MyStickerActivity.MyStickerAdapter adapter)
    {
        this.adapter = adapter;
    }

    @Override
    public void onComplete(boolean success)
    {
        // Refreshes only on success and while the activity is alive; a failure leaves the list as
        // it is.
        if (success && !adapter.activity.destroyed)
        {
            adapter.notifyDataSetChanged();
        }
    }
}
