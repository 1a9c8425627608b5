/*
 * Fetches the sticker categories a user has bought and fills the my-stickers list with them.
 * onResponse parses the data array into StickerPack objects for a 200 status with code "0". It
 * then splits the packs by their isDownload flag into the adapter's active and deleted lists. The
 * listener must be a MyStickerActivity.PurchasedCallback, and a destroyed activity is left
 * untouched.
 */
package app.sticker.net;

import android.content.Context;
import android.util.Pair;
import android.view.View;

import com.syriza.cmp.sticker.MyStickerActivity;

import api.BaseRequest;

import app.sticker.StickerPack;

import app.util.StringUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetUserBuyStickerCategoryTask extends BaseRequest
{
    public interface BuyStickerCategoryListener { }

    public BuyStickerCategoryListener listener;

    public GetUserBuyStickerCategoryTask(Context context, String userId, boolean progress)
    {
        super(context, BaseRequest.getBaseUrl(context), StringUtils.concat("Sticker/GetUserBuyStickerCategoryMobile?userId=", userId), progress);
    }

    @Override
    public void onResponse(Pair<Integer, String> response, String error)
    {
        if(this.listener != null)
        {
            ArrayList<StickerPack> packs = null;

            if(response != null && response.first == 200)
            {
                try
                {
                    String responseString = response.second;
                    final JSONObject json = new JSONObject(responseString);
                    String result = json.getString("code");
                    String message = json.getString("message");
                    String data = json.getString("data");
                    JSONArray arr = null;

                    if(data != null && data.length() > 0)
                    {
                        arr = new JSONArray(data);
                    }

                    if(result.equals("0"))
                    {
                        packs = StickerPack.fromJsonArray(arr);
                    }
                }
                catch (Exception ignored) { }
            }

            MyStickerActivity.PurchasedCallback callback = (MyStickerActivity.PurchasedCallback)this.listener;
            MyStickerActivity activity = callback.activity;

            if(!activity.destroyed)
            {
                activity.progressBar.setVisibility(View.GONE);

                // On failure the adapter keeps its previous lists. On success both lists are
                // rebuilt from scratch, so nothing from an earlier load survives.
                if(packs != null)
                {
                    MyStickerActivity.StickerListAdapter adapter = callback.activity.adapter;
                    adapter.stickers = new ArrayList<>();
                    adapter.deletedStickers = new ArrayList<>();

                    // packs marked "D" were deleted by the user
                    for(StickerPack pack : packs)
                    {
                        // The comparison ignores case and is called on the literal, so a null flag
                        // is safe. "d" also counts as deleted, while null or any other value, such
                        // as "Y", keeps the pack in the active list.
                        if("D".equalsIgnoreCase(pack.info.isDownload))
                        {
                            adapter.deletedStickers.add(pack);
                        }
                        else
                        {
                            adapter.stickers.add(pack);
                        }
                    }

                    adapter.notifyDataSetChanged();
                    // Rebuilds the options menu after both lists have been replaced.
                    callback.activity.invalidateOptionsMenu();
                }
            }
        }
    }
}
