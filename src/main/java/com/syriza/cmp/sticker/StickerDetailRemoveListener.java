package com.syriza.cmp.sticker;

import android.view.View;

import java.util.ArrayList;

import app.sticker.StickerPack;
import app.sticker.net.GetStickerCategoryDetailTask;

public class StickerDetailRemoveListener implements GetStickerCategoryDetailTask.CategoryDetailListener
{
    public final StickerDetailActivity activity;

    public StickerDetailRemoveListener(StickerDetailActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onComplete(boolean success, final StickerPack.PackInfo info, ArrayList<StickerPack.StickerItem> items)
    {
        // The adapter is refreshed only for a non-empty item list while the activity is alive.
        if (!activity.destroyed && null != items && items.size() > 0
                && null != activity.detailAdapter)
        {
            activity.detailAdapter.info = new StickerPack(info, items);
            activity.detailAdapter.notifyDataSetChanged();
        }

        // When needDeferDownload is set, the spinner is left visible.
        if (!activity.needDeferDownload)
        {
            activity.loadingBar.setVisibility(View.GONE);
        }
    }
}
