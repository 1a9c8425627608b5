package com.syriza.cmp.sticker;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Pair;

import com.syriza.cmp.library.HttpRequestTask;

import app.sticker.StickerPack;

/**
 * Finishes one image request for the detail adapter. The request's Bundle holds the item position
 * under "index".
 */
public class StickerImageLoadCallback implements HttpRequestTask.ResultListener
{
    public final StickerDetailActivity.StickerGridAdapter adapter;

    public StickerImageLoadCallback(StickerDetailActivity.StickerGridAdapter adapter)
    {
        this.adapter = adapter;
    }

    @Override
    public void onResult(Pair<Integer, Pair<String, byte[]>> result, Bundle params)
    {
        // The adapter is created with its activity as context.
        if (!((StickerDetailActivity)adapter.context).destroyed)
        {
            // Only HTTP 200 with a non-null body counts as success. decodeByteArray returns null
            // for undecodable bytes, which leaves extra null.
            boolean success = result.first == 200 && null != result.second && null != result.second.second;
            StickerPack.StickerItem item = (StickerPack.StickerItem)adapter.getItem(params.getInt("index"));
            if (null != item)
            {
                if (success)
                {
                    item.extra = BitmapFactory.decodeByteArray(result.second.second, 0, result.second.second.length);
                    adapter.notifyDataSetChanged();
                }
                else
                {
                    item.extra = null;
                }
            }
        }

        // Removal happens even after the activity is destroyed, so finished requests never stay in
        // loadTasks. The finished request is the one that carries this Bundle.
        if (null != adapter.loadTasks)
        {
            for (int i = 0; i < adapter.loadTasks.size(); ++i)
            {
                if (adapter.loadTasks.get(i).extras == params)
                {
                    adapter.loadTasks.remove(i);
                    break;
                }
            }
        }
    }
}
