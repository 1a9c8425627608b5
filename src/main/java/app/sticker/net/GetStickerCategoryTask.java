/*
 * Loads the list of sticker categories shown in the sticker shop and hands it to the shop's
 * adapter. onResponse parses the data field as a JSON array and turns it into StickerPack objects
 * only for a 200 status with code "0". The listener must be a
 * StickerShopActivity.CategoryCallback, and its activity is left alone once destroyed.
 */
package app.sticker.net;

import android.content.Context;
import android.util.Pair;
import android.view.View;

import com.syriza.cmp.sticker.StickerShopActivity;

import api.BaseRequest;

import app.sticker.StickerPack;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetStickerCategoryTask extends BaseRequest
{
    public interface CategoryListener { }

    public CategoryListener listener;

    public GetStickerCategoryTask(Context context, boolean progress)
    {
        super(context, BaseRequest.getBaseUrl(context), "Sticker/GetStickerCategoryMobile", progress);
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
                        // An empty data string leaves arr null, which is still passed to
                        // fromJsonArray when the code is "0".
                        arr = new JSONArray(data);
                    }

                    if(result.equals("0"))
                    {
                        packs = StickerPack.fromJsonArray(arr);
                    }
                }
                catch (Exception ignored) { }
            }

            StickerShopActivity.CategoryCallback callback = (StickerShopActivity.CategoryCallback)this.listener;
            StickerShopActivity activity = callback.activity;

            // The loading bar is hidden whatever the result, while the adapter's items are
            // replaced only on success, so an error keeps the previous list on screen.
            if(!activity.destroyed)
            {
                activity.loadingBar.setVisibility(View.GONE);

                if(packs != null)
                {
                    StickerShopActivity.StickerShopAdapter adapter = callback.activity.shopAdapter;
                    adapter.items = packs;
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
