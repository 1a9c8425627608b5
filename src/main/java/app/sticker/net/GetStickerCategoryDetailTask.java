/*
 * Fetches one sticker category's details for a user and folder and shows them on the detail
 * screen. The user id and folder name go into the query string. onResponse builds a StickerPack
 * from the data object only when the status is 200 and the code is "0". The listener must be a
 * StickerDetailRemoveListener whose activity receives the result, and nothing is updated once that
 * activity reports it is destroyed.
 */
package app.sticker.net;

import android.content.Context;
import android.util.Pair;
import android.view.View;

import com.syriza.cmp.sticker.StickerDetailActivity;
import com.syriza.cmp.sticker.StickerDetailRemoveListener;

import api.BaseRequest;

import app.sticker.StickerPack;

import app.util.StringUtils;

import org.json.JSONObject;

public class GetStickerCategoryDetailTask extends BaseRequest
{
    public interface CategoryDetailListener { }

    public CategoryDetailListener listener;

    public GetStickerCategoryDetailTask(Context context, String userId, String folderName, boolean progress)
    {
        super(context, BaseRequest.getBaseUrl(context), StringUtils.concat("Sticker/GetStickerCategoryMobileDetail?userId=", userId, "&folderName=", folderName), progress);
    }

    @Override
    public void onResponse(Pair<Integer, String> response, String error)
    {
        if(this.listener != null)
        {
            StickerPack pack = null;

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

                    // When data is empty, obj stays null, and a code of "0" still passes that null
                    // to the StickerPack constructor.
                    if(data != null && data.length() > 0)
                    {
                        obj = new JSONObject(data);
                    }

                    if(result.equals("0"))
                    {
                        pack = new StickerPack(obj);
                    }
                }
                catch (Exception ignored) { }
            }

            StickerDetailRemoveListener callback = (StickerDetailRemoveListener)this.listener;
            StickerDetailActivity activity = callback.activity;

            // While the activity lives, the progress bar is hidden on every outcome. The category
            // and grid are replaced only when a pack was parsed, so a failed request leaves the
            // old content in place.
            if(!activity.destroyed)
            {
                activity.progressBar.setVisibility(View.GONE);

                if(pack != null)
                {
                    StickerDetailActivity detail = callback.activity;
                    // The category is assigned first, so bindCategory and updateDownloadButton run
                    // after it has changed.
                    detail.category = pack.info;
                    detail.bindCategory();
                    StickerDetailActivity.updateDownloadButton(callback.activity);
                    StickerDetailActivity.StickerGridAdapter adapter = callback.activity.adapter;
                    adapter.items = pack.stickers;
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
