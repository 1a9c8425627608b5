/*
 * Fetches the categories a user has for the emoticon panel's sticker tabs, caches them and
 * rebuilds the tabs. On a 200 status with code "0", the raw data string is saved as the local pack
 * list and the panel's tabs are updated. A CleanupTask then runs on the thread pool with the
 * context and the new packs. The listener must be an EmoticonPanel3.TabCallback, and the panel's
 * progress indicator is hidden on every outcome.
 */
package app.sticker.net;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Pair;

import com.syriza.cmp.sticker.EmoticonPanel3;

import api.BaseRequest;

import app.sticker.CleanupTask;
import app.sticker.StickerPack;

import app.util.StringUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetUserTabStickerCategoryTask extends BaseRequest
{
    public interface TabStickerCategoryListener { }

    public TabStickerCategoryListener listener;

    public GetUserTabStickerCategoryTask(Context context, String userId, boolean progress)
    {
        super(context, BaseRequest.getBaseUrl(context), StringUtils.concat("Sticker/GetUserTabStickerCategoryMobile?userId=", userId), progress);
    }

    @Override
    public void onResponse(Pair<Integer, String> response, String error)
    {
        if(this.listener != null)
        {
            ArrayList<StickerPack> packs = null;
            String data_all = null;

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
                        // Reads the same data field again so the raw JSON text can be cached
                        // exactly as received rather than rebuilt from packs.
                        data_all = json.getString("data");
                    }
                }
                catch (Exception ignored) { }
            }

            EmoticonPanel3.TabCallback callback = (EmoticonPanel3.TabCallback)this.listener;

            if(packs != null)
            {
                // A successful parse with an empty data string changes nothing here and leaves
                // downloadStarted as it was.
                if(data_all != null && data_all.length() > 0)
                {
                    StickerPack.saveMyStickers(context, data_all);
                    callback.panel.updateStickerTabs(context, packs, true);
                    Pair pair = new Pair<>(context, packs);
                    new CleanupTask(null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Pair[]{pair});
                }
            }
            else
            {
                // Only a failed or unparsed response resets the static downloadStarted flag.
                EmoticonPanel3.downloadStarted = false;
            }

            callback.panel.setProgressVisible(false);
        }
    }
}
