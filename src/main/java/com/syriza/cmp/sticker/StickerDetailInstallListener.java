package com.syriza.cmp.sticker;

import android.view.View;

import java.util.ArrayList;

import app.sticker.StickerPack;
import app.sticker.net.GetUserStickerCategoryDetailTask;

public class StickerDetailInstallListener implements GetUserStickerCategoryDetailTask.UserCategoryDetailListener
{
    public final StickerDetailActivity activity;

    public StickerDetailInstallListener(StickerDetailActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onComplete(boolean success, final StickerPack.PackInfo info, ArrayList<StickerPack.StickerItem> items)
    {
        // Only the items list decides the outcome; success is not consulted. The view is built
        // only while the activity is alive and its adapter exists. Otherwise the spinner is
        // hidden.
        if (null != items && items.size() > 0 && !activity.destroyed
                && null != activity.detailAdapter)
        {
            StickerPack sticker = new StickerPack(info, items);
            activity.setView(sticker);
        }
        else
        {
            activity.loadingBar.setVisibility(View.GONE);
        }
    }
}
