/*
 * Checks whether the server holds a notice for the given app name, brand and version, and reports
 * success, a redirect flag and a redirect URL to a listener. The query is formatted directly into
 * the request path. The core API base URL is read from resources on first use and cached in a
 * shared field.
 */
package app.api;

import app.report.ApiRequest;

import android.content.Context;
import android.util.Pair;

import com.syriza.cmp.freecall.R;

import org.json.JSONObject;

/**
 * Check for important notice for this device/app
 * @see ApiRequest
 */
public class MobileNoticeRequest extends ApiRequest {
    public interface NoticeListener {
        public void onMobileNotice(Context context, boolean success, boolean isRedirect, String redirectUrl);
    }
    public NoticeListener listener;

    public MobileNoticeRequest(Context context, String appName, String brand, String version, boolean showProgress) {
        super(context, coreApiUrl!=null? coreApiUrl : (coreApiUrl = context.getString(R.string.cmplibrary_api_url_1_core))
                ,String.format("CAMPApp/CheckMobileNotice?AppName=%s&Brand=%s&Version=%s"
                        , appName, brand, version));
        task.showProgress = showProgress;
    }

    @Override
    public void onResponse(Pair<Integer, String> result) {
        if(listener!=null) {
            boolean isRedirect = false;
            String redirect = null;
            boolean success = false;
            if(result!=null && result.first==200) {
                try {
                    JSONObject jsonObj = new JSONObject(result.second);

                    // The body is an envelope holding code, message and data; data is itself a
                    // JSON string and is parsed a second time.
                    String code = jsonObj.getString("code");
                    jsonObj.getString("message");
                    String data = jsonObj.getString("data");
                    JSONObject jsonObj2 = null;
                    if(data!=null && data.length()>0) {
                        jsonObj2 = new JSONObject(data);
                    }
                    // Only code "0" counts as success. Any other code or any exception leaves
                    // success and isRedirect false and the URL null.
                    if(code.equals("0")) {
                        isRedirect = "Y".equals(jsonObj2.getString("IsRedirect"));
                        redirect = jsonObj2.getString("RedirectURL");
                        success = true;
                    }
                } catch(Exception ex){
                    ex.getLocalizedMessage();
                }
            }
            // Called once per response whenever a listener is set.
            listener.onMobileNotice(context, success, isRedirect, redirect);
        }
    }
}
