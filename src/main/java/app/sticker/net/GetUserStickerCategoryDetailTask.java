/*
 * Fetches the detail of one category, identified by user id and category id, for the sticker
 * detail screen reached through the install listener. It follows the same steps as
 * GetStickerCategoryDetailTask but queries by categoryId and does not call bindCategory. The
 * listener must be a StickerDetailInstallListener. A StickerPack is built from the data object
 * only for a 200 status with code "0".
 */
package app.sticker.net;

import android.content.Context;
import android.util.Pair;
import android.view.View;

import com.syriza.cmp.sticker.StickerDetailActivity;
import com.syriza.cmp.sticker.StickerDetailInstallListener;

import api.BaseRequest;

import app.sticker.StickerPack;

import app.util.StringUtils;

import org.json.JSONObject;

public class GetUserStickerCategoryDetailTask extends BaseRequest
{
    public interface UserCategoryDetailListener { }

    public UserCategoryDetailListener listener;

    public GetUserStickerCategoryDetailTask(Context context, String userId, String categoryId, boolean progress)
    {
        super(context, BaseRequest.getBaseUrl(context), StringUtils.concat("Sticker/GetUserStickerCategoryMobileDetail?userId=", userId, "&categoryId=", categoryId), progress);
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
                catch (Exception ignored){}
            }

            StickerDetailInstallListener callback = (StickerDetailInstallListener)listener;
            StickerDetailActivity activity = callback.activity;

            // Nothing is touched after the activity reports it is destroyed. Otherwise the
            // progress bar is hidden on every outcome, and the category, download button and grid
            // change only when a pack was parsed.
            if(!activity.destroyed)
            {
                activity.progressBar.setVisibility(View.GONE);

                if(pack != null)
                {
                    StickerDetailActivity detail = callback.activity;
                    detail.category = pack.info;
                    StickerDetailActivity.updateDownloadButton(detail);
                    StickerDetailActivity.StickerGridAdapter adapter = callback.activity.adapter;
                    adapter.items = pack.stickers;
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
