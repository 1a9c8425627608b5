/*
 * Sends a category mapping request for a user's sticker category and, on success, starts its
 * download on the download screen. onResponse counts only a 200 status with code "0" as success.
 * It then marks the category bought and downloaded, adds it to the locally saved pack list and
 * returns it through the activity's result intent. If the activity still lives, it sets progress
 * to 10 and calls startDownload; on failure it shows a centered download-failed dialog instead.
 */
package app.sticker.net;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.util.Pair;
import android.view.Gravity;
import android.widget.TextView;

import com.syriza.cmp.freecall.R;
import com.syriza.cmp.sticker.StickerDownloadActivity;

import api.BaseRequest;

import app.sticker.StickerPack;

import download.MappingCallback;

import java.util.ArrayList;

import org.json.JSONObject;

public class SetCategoryMappingTask extends BaseRequest
{
    public interface SetCategoryMappingListener { }

    /**
     * Must be a MappingCallback when set; its category and activity supply the pack to record and
     * the screen to update.
     */
    public SetCategoryMappingListener listener;
    public String userId;
    public String folderName;

    public SetCategoryMappingTask(Context context, String userId, String folderName, boolean progress)
    {
        super(context, BaseRequest.getBaseUrl(context), "Sticker/SetCategoryMappingMobile", progress);

        this.userId = userId;
        this.folderName = folderName;
    }

    @Override
    public void onResponse(Pair<Integer, String> response, String error)
    {
        if(this.listener != null)
        {
            boolean success = false;

            if(response != null && response.first == 200)
            {
                try
                {
                    String responseString = response.second;
                    final JSONObject json = new JSONObject(responseString);
                    String result = json.getString("code");
                    String message = json.getString("message");
                    String data = json.getString("data");
                    JSONObject obj = null;

                    if(data != null && data.length() > 0)
                    {
                        obj = new JSONObject(data);
                    }

                    if(result.equals("0"))
                    {
                        success = true;
                    }
                }
                catch (Exception ignored){}
            }

            MappingCallback callback = (MappingCallback)this.listener;

            if(success)
            {
                StickerPack.PackInfo category = callback.category;
                category.isBuy = "Y";
                category.isDownload = "Y";
                // The pack carries only the category info; its stickers are null.
                StickerPack pack = new StickerPack(category, null);

                // add the pack to the locally cached list unless it is already there
                if(context != null)
                {
                    ArrayList<StickerPack> saved = StickerPack.loadSavedPacks(context);

                    // A missing saved list becomes a new list holding just this pack. A non-empty
                    // list gets the pack at index 0 unless an entry with the same categoryId,
                    // ignoring case, already exists, and an empty list simply gets the pack. For
                    // example, saved ids [A, B] plus new id c give [c, A, B], while new id a
                    // leaves the list unchanged, though it is still rewritten below.
                    if(saved == null)
                    {
                        saved = new ArrayList<>();
                        saved.add(pack);
                    }
                    else if(saved.size() != 0)
                    {
                        boolean missing = true;

                        for(int i = 0; i < saved.size(); i++)
                        {
                            StickerPack item = saved.get(i);

                            // Relies on the category's categoryId being non-null, since
                            // equalsIgnoreCase is called on it.
                            if(item != null && pack.info.categoryId.equalsIgnoreCase(item.info.categoryId))
                            {
                                missing = false;
                                break;
                            }
                        }

                        if(missing)
                        {
                            saved.add(0, pack);
                        }
                    }
                    else
                    {
                        saved.add(pack);
                    }

                    String json = StickerPack.toJson(saved);

                    if(json != null)
                    {
                        StickerPack.saveMyStickers(context, json);
                    }
                }

                // The cache update and the result intent happen even when the activity is already
                // destroyed. Result code 1 carries the category extra back to the caller.
                Intent intent = callback.activity.getIntent();
                intent.putExtra("category", callback.category);
                callback.activity.setResult(1, intent);
            }

            StickerDownloadActivity activity = callback.activity;

            if(!activity.destroyed)
            {
                if(success)
                {
                    // Progress and its text are set to 10 before startDownload begins for the same
                    // category.
                    activity.progressBar.setProgress(10);
                    callback.activity.statusText.setText("10 / 100%");
                    callback.activity.startDownload(callback.category);
                }
                else
                {
                    // The dialog's message view is looked up after show() so its text can be
                    // centered, and the null check covers a dialog without that view.
                    TextView view = (TextView) new AlertDialog.Builder(context).setMessage(R.string.downloadfailed)
                            .setPositiveButton(R.string.ok, null).show().findViewById(android.R.id.message);

                    if(view != null)
                    {
                        view.setGravity(Gravity.CENTER);
                    }
                }
            }
        }
    }
}
