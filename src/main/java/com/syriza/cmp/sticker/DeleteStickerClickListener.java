package com.syriza.cmp.sticker;

import android.content.DialogInterface;
import android.util.Pair;

import com.syriza.cmp.freecall.R;

import java.util.ArrayList;

import app.sticker.StickerPack;
import app.sticker.net.DeleteCategoryMappingTask;

/**
 * Confirm handler of the delete dialog. It removes the user's pack mapping on the server; on
 * success the task moves the pack to the deleted packs.
 */
public class DeleteStickerClickListener implements DialogInterface.OnClickListener
{
    public final MyStickerActivity.StickerListAdapter adapter;
    public final StickerPack info;

    public DeleteStickerClickListener(MyStickerActivity.StickerListAdapter adapter, StickerPack info)
    {
        this.adapter = adapter;
        this.info = info;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        DeleteCategoryMappingTask task = new DeleteCategoryMappingTask(adapter.context, ((MyStickerActivity)adapter.context).currentUser, info.info.categoryId, true);
        task.listener = new DeleteCallback(this);
        // The parameter values are read back from the task's fields after construction, not from
        // this listener's own fields.
        ArrayList<Pair<String, String>> nvpList = new ArrayList<>();
        nvpList.add(new Pair<>("UserId", task.userId));
        nvpList.add(new Pair<>("CategoryId", task.folderName));

        task.send(nvpList, task.context.getString(R.string.process_message_delete), null);
    }

    /**
     * The dialog's answer to DeleteCategoryMappingTask, which reads the adapter and the pack from
     * the click listener.
     */
    public static class DeleteCallback implements DeleteCategoryMappingTask.DeleteCategoryListener
    {
        public final DeleteStickerClickListener clickListener;

        public DeleteCallback(DeleteStickerClickListener clickListener)
        {
            this.clickListener = clickListener;
        }
    }
}
