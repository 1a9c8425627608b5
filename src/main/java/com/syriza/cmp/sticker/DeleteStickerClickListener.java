package com.syriza.cmp.sticker;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Pair;

import com.syriza.cmp.freecall.R;

import java.util.ArrayList;
import java.util.List;

import app.sticker.StickerPack;
import app.sticker.net.DeleteCategoryMappingTask;

/**
 * Confirm handler of the delete dialog. It removes the user's pack mapping on the server and, on
 * success, reloads the user's packs.
 */
public class DeleteStickerClickListener implements DialogInterface.OnClickListener
{
    public final MyStickerActivity.MyStickerAdapter adapter;
    public final StickerPack info;

    public DeleteStickerClickListener(MyStickerActivity.MyStickerAdapter adapter, StickerPack info)
    {
        this.adapter = adapter;
        this.info = info;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        DeleteCategoryMappingTask task = new DeleteCategoryMappingTask(adapter.context, adapter.activity.userId, info.info.categoryId, true);
        task.listener = new DeleteCategoryMappingTask.DeleteCategoryListener()
        {
            @Override
            public void onComplete(boolean success, Bundle info)
            {
                if (success)
                {
                    // A failure leaves the list unchanged, and nothing is shown here.
                    DeleteStickerClickListener.this.adapter.activity.downloadStickers(true);
                }
            }
        };
        // The parameter values are read back from the task's fields after construction, not from
        // this listener's own fields.
        List<Pair<String, String>> nvpList = new ArrayList<>();
        nvpList.add(new Pair<>("UserId", task.userId));
        nvpList.add(new Pair<>("CategoryId", task.folderName));

        task.startWithParams(nvpList, task.context.getString(R.string.process_message_delete), null);
    }
}
