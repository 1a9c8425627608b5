/*
 * Builds the query from its fields, posts it through FreeCallBaseRequest and parses the JSON reply
 * into Banner objects. The caller sets callback before calling sendRequest. onResponse overrides
 * the base request's reply hook and always ends in deliver: on success it passes a list, possibly
 * empty, and on any failure it passes null.
 */
package banner;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.syriza.cmp.freecall.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import app.model.Banner;
import freecall.api.FreeCallBaseRequest;

/**
 * Fetches the messages left for a user in an app (FreeCall/QueryMissedCallList): the missed-call
 * notices callers left while the user could not answer. Each comes as a Banner: title (the
 * notice), message ("R" once read), imageUrl (the caller's name) and link (the caller's id).
 * With markRead the server marks the returned messages read, so each is handled once.
 */
public class BannerRequest extends FreeCallBaseRequest {
    public interface BannerListener {
        void onMissedCallsLoaded(Context context, ArrayList<Banner> banners);
    }

    /**
     * Kept so that sendRequest can read the loading text and deliver can hand the same context to
     * the callback.
     */
    public Context callerContext;
    public String userId, messageId, appName, category, keyword;
    public boolean markRead;
    /**
     * Sent as decimal text, e.g. 20 goes as "20"; since is sent the same way.
     */
    public int pageSize;
    public long since;
    public BannerListener callback;

    public BannerRequest(Context context, String userId, String messageId, boolean markRead, int pageSize, long since,
                         String appName, String category, String keyword, boolean grayLoading) {
        // The base URL comes from getFreeCallApiUrl for this context; grayLoading is passed
        // through to the base request unchanged.
        super(context, getFreeCallApiUrl(context), "FreeCall/QueryMissedCallList", grayLoading);
        this.callerContext = context;
        this.userId = userId;
        this.messageId = messageId;
        this.markRead = markRead;
        this.pageSize = pageSize;
        this.since = since;
        this.appName = appName;
        this.category = category;
        this.keyword = keyword;
    }

    public void sendRequest() {
        ArrayList<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>("UserID", userId));
        params.add(new Pair<>("MessageID", messageId));
        // MarkRead goes as "Y" or "N"; this is how markRead asks the server to mark the returned
        // messages read.
        params.add(new Pair<>("MarkRead", markRead ? "Y" : "N"));
        params.add(new Pair<>("PageSize", String.valueOf(pageSize)));
        params.add(new Pair<>("Since", String.valueOf(since)));
        params.add(new Pair<>("AppName", appName));
        // The loading text comes from the caller's resources; the last argument is null here,
        // where CallSetup passes its Roles list.
        sendJsonRequest(params, callerContext.getResources().getString(R.string.loading_data), null);
    }

    /** The list on success, null on any failure. */
    @Override
    public void onResponse(Pair<Integer, String> result) {
        ArrayList<Banner> banners = null;
        // Only HTTP 200 is parsed; a null result or any other status leaves banners null.
        if (result != null && result.first == 200) {
            try {
                JSONObject json = new JSONObject(result.second);
                // A reply without a code throws and is caught below; getString also turns a
                // numeric 0 into "0", so that matches too.
                if ("0".equals(json.getString("code"))) {
                    String data = json.getString("data");
                    // data holds the array as text; an empty string becomes an empty list, so a
                    // successful reply with no messages delivers an empty list instead of null.
                    JSONArray array = data.length() > 0 ? new JSONArray(data) : new JSONArray();
                    banners = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject item = array.getJSONObject(i);
                        Banner banner = new Banner();
                        // optString returns "" for a missing key, so absent fields become empty
                        // strings, never null.
                        banner.title = item.optString("Title");
                        banner.message = item.optString("Message");
                        banner.imageUrl = item.optString("ImageUrl");
                        banner.link = item.optString("Link");
                        banners.add(banner);
                    }
                } else {
                    // A non-zero code only logs the server's message; banners stays null.
                    Log.v("API_QueryMissedCallList", json.optString("message"));
                }
            } catch (Exception e) {
                // A failure partway through throws away any partly filled list, so the callback
                // never sees half the items.
                banners = null;
            }
        }
        deliver(banners);
    }

    public void deliver(ArrayList<Banner> banners) {
        // With no callback set, the result is dropped silently.
        if (callback != null) {
            callback.onMissedCallsLoaded(callerContext, banners);
        }
    }
}
