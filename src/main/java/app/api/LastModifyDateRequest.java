/*
 * Fetches the last modification date of a user's profile and passes it to a listener as plain
 * text. The user id is URL-encoded into the query, and the raw id is kept if encoding throws. A
 * null result or a non-200 status gives the listener null.
 */
package app.api;

import app.report.ApiRequest;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import java.net.URLEncoder;

/**
 * Get profile modification date
 * @see ApiRequest
 */
public class LastModifyDateRequest extends ApiRequest {
    public interface LastModifyDateListener {
        public void onLastModifyDate(Context context, String modifyDate);
    }
    public LastModifyDateListener listener;
    public String url;

    public LastModifyDateRequest(Context context, String userId) {
        super(context, getCoreApiUrl(context), "CAMPApp/GetPersonalInfoLastModifyDate");
        try {
            userId = URLEncoder.encode(userId, "utf-8");
        } catch (Exception ex) {}
        url = getCoreApiUrl(context) + "CAMPApp/GetPersonalInfoLastModifyDate?UserId=" + userId;
    }

    @Override
    public void onResponse(Pair<Integer, String> result) {
        if(listener!=null) {
            String s = null;
            if(result!=null && result.first==200) {
                try {
                    // Removes every double quote from the body, so a JSON string reply such as
                    // "\"abc\"" becomes abc.
                    s = result.second.replace("\"", "");
                } catch(Exception ex){
                    Log.e("API_PersonalInfoTimeStamp", ex.getLocalizedMessage(), ex);
                }
            }
            listener.onLastModifyDate(context, s);
        }
    }

}
