package com.syriza.cmp.sticker;

import app.sticker.net.GetUserStickerCategoryDetailTask;

/**
 * Hands the detail screen to GetUserStickerCategoryDetailTask, which binds the answer into it.
 */
public class StickerDetailInstallListener implements GetUserStickerCategoryDetailTask.UserCategoryDetailListener
{
    public final StickerDetailActivity activity;

    public StickerDetailInstallListener(StickerDetailActivity activity)
    {
        this.activity = activity;
    }
}
