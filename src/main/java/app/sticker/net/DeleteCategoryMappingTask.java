/*
 * Sends a delete request for a user's sticker category and then applies the deletion on the
 * device. onResponse counts only a 200 status whose body has a code field of "0" as success. On
 * success it moves the pack from the adapter's active list to its deleted list, removes the pack's
 * folder and its entry in the locally saved pack list, and refreshes the screen. Each outcome ends
 * in a success or failure toast, and nothing happens when no listener is set.
 */
package app.sticker.net;

import android.content.Context;
import android.util.Pair;
import android.widget.Toast;

import com.syriza.cmp.freecall.R;
import com.syriza.cmp.library.FileUtils;
import com.syriza.cmp.sticker.DeleteStickerClickListener;
import com.syriza.cmp.sticker.MyStickerActivity;

import api.BaseRequest;

import app.sticker.StickerPack;

import java.util.ArrayList;

import org.json.JSONObject;

public class DeleteCategoryMappingTask extends BaseRequest
{
    public interface DeleteCategoryListener { }

    /**
     * Must be a DeleteStickerClickListener.DeleteCallback when set, because onResponse casts it to
     * that type to reach the adapter and the pack.
     */
    public DeleteCategoryListener listener;
    public String userId;
    public String folderName;

    public DeleteCategoryMappingTask(Context context, String userId, String folderName, boolean progress)
    {
        super(context, BaseRequest.getBaseUrl(context), "Sticker/DeleteCategoryMappingMobile", progress);

        this.userId = userId;
        this.folderName = folderName;
    }

    /**
     * Receives the status code and body as a pair; error is not read here. A null response, a
     * non-200 status, a parse exception or any code other than "0" all lead to the failure toast.
     */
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

            DeleteStickerClickListener.DeleteCallback callback = (DeleteStickerClickListener.DeleteCallback)this.listener;

            if(success)
            {
                DeleteStickerClickListener clickListener = callback.clickListener;
                MyStickerActivity.StickerListAdapter adapter = clickListener.adapter;
                StickerPack pack = clickListener.info;

                ((MyStickerActivity) adapter.context).setResult(-1);
                // The "D" flag is the marker GetUserBuyStickerCategoryTask uses to sort packs into
                // the deleted list, so a later reload places this pack the same way.
                pack.info.isDownload = "D";
                adapter.stickers.remove(pack);

                // Inserting at index 0 lists the newest deletion first, and the contains check
                // keeps a repeated response from adding the pack twice.
                if(!adapter.deletedStickers.contains(pack))
                {
                    adapter.deletedStickers.add(0, pack);
                }

                // Removes the pack's directory, as returned by getPackDir, from local storage.
                FileUtils.deleteDir(StickerPack.getPackDir(context, pack.info, false));

                // drop the pack from the locally cached list as well
                String id = pack.info.categoryId;
                ArrayList<StickerPack> saved = StickerPack.loadSavedPacks(context);
                boolean removed = false;

                if(saved != null && saved.size() > 0 && id != null)
                {
                    for(int i = 0; i < saved.size(); i++)
                    {
                        StickerPack item = saved.get(i);

                        // Only the first entry whose categoryId matches, ignoring case, is
                        // removed; for example, ids "ab12" and "AB12" count as the same pack.
                        if(item != null && id.equalsIgnoreCase(item.info.categoryId))
                        {
                            saved.remove(i);
                            removed = true;
                            break;
                        }
                    }
                }

                // The cache is rewritten only when an entry was actually removed, so a pack that
                // was never cached causes no write.
                if(removed)
                {
                    String json = StickerPack.toJson(saved);

                    if(json != null)
                    {
                        StickerPack.saveMyStickers(context, json);
                    }
                }

                // With no packs left, editing mode is switched off and the options menu is rebuilt
                // before the list is refreshed.
                if(adapter.stickers.size() == 0)
                {
                    MyStickerActivity activity = (MyStickerActivity) adapter.context;
                    activity.editing = false;
                    activity.invalidateOptionsMenu();
                    activity.adapter.notifyDataSetChanged();
                }
                else
                {
                    adapter.notifyDataSetChanged();
                }

                Toast.makeText(context, R.string.delete_success, Toast.LENGTH_SHORT).show();
            }
            else
            {
                Toast.makeText(context, R.string.delete_fail, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
