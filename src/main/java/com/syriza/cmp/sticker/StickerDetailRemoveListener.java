package com.syriza.cmp.sticker;

import app.sticker.net.GetStickerCategoryDetailTask;

/**
 * Hands the detail screen to GetStickerCategoryDetailTask, which binds the answer into it.
 */
public class StickerDetailRemoveListener implements GetStickerCategoryDetailTask.CategoryDetailListener
{
    public final StickerDetailActivity activity;

    public StickerDetailRemoveListener(StickerDetailActivity activity)
    {
        this.activity = activity;
    }
}
