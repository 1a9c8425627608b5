/*
 * Asks the server which calling features an account may use and turns the reply into an
 * AccountInfo for a listener. Set listener first, then call queryAuthorization, which posts the
 * AccountID with a Roles header through sendJsonRequest. The reply arrives in onResponse, which
 * tells the listener the result. If listener is null when the reply comes in, nobody is told.
 */
package freecall.api;

import android.content.Context;
import android.util.Pair;

import com.syriza.cmp.freecall.R;

import java.util.ArrayList;

import app.model.AccountInfo;
import app.model.KeyValuePair;

import org.json.JSONObject;

public class CheckAuthorizationRequest extends FreeCallBaseRequest {
    /**
     * There are three outcomes. Parsed info comes with a null message. Null info with the server's
     * message means the server refused. Both null means the HTTP status was not 200 or parsing
     * failed.
     */
    public interface Listener {
        void onResult(Context context, AccountInfo updatedInfo, String message);
    }

    public Context context;
    public String accountId;
    public Listener listener;

    public CheckAuthorizationRequest(Context context, String accountId, boolean serial) {
        super(context, FreeCallBaseRequest.getFreeCallApiUrl(context), "FreeCall/CheckAuthorization_V4", serial);
        this.context = context;
        this.accountId = accountId;
    }
    @Override
    public void onResponse(Pair<Integer, String> result) {
        if (this.listener != null) {
            String message = null;
            AccountInfo info = null;
            if (result != null && result.first.intValue() == 200) {
                try {
                    String content = result.second;
                    JSONObject json = new JSONObject(content);
                    String code = json.getString("code");
                    message = json.getString("message");
                    String data = json.getString("data");
                    // An empty data string leaves item null. With code "0" the first
                    // item.getString then throws, the catch clears message, and the listener gets
                    // null info.
                    JSONObject item = data != null && data.length() > 0 ? new JSONObject(data) : null;

                    if (code.equals("0")) {
                        AccountInfo parsed = new AccountInfo();
                        parsed.accountId = item.getString("AccountID");
                        // Each flag field is true only for the exact string "1"; "0", "Y" or any
                        // other text gives false.
                        parsed.useVoip = "1".equals(item.getString("CanUseVOIP"));
                        parsed.callOutLine = "1".equals(item.getString("CanCallOutLine"));
                        parsed.callGlobalLine = "1".equals(item.getString("CanCallGlobalLine"));
                        parsed.companyId = item.getString("CompanyID");
                        parsed.compBxCode = item.getString("CompanyPBXCode");
                        parsed.compBxCodeFc = item.getString("CompanyPBXCodeForFreeCall");

                        try {
                            // A non-numeric length such as "" or "abc" falls back to 0 instead of
                            // discarding the whole account, while "4" gives 4.
                            parsed.comExtLen = Integer.parseInt(item.getString("CompanyExtentionLength"));
                        } catch (Exception e) {
                            parsed.comExtLen = 0;
                        }

                        parsed.comSiteCode = item.getString("SideCode");
                        parsed.callOutPrefixCode = item.getString("CallOutPrefixCode");
                        parsed.canUseVoipContent = item.getString("CanUseVOIPContent");
                        parsed.callOutPrefixCodeFlag = item.getString("CallOutPrefixCodeFlag");
                        parsed.dialPadDefaultType = item.getString("DialPadDefaultType");
                        parsed.plant = item.getString("Plant");
                        parsed.sipIceEnable = "1".equals(item.getString("SipICEEnable"));
                        parsed.sipSrtpEnable = "1".equals(item.getString("SipSRTPEnable"));
                        parsed.doNotDisturb = "1".equals(item.getString("DoNotDisturb"));
                        // Success is reported with a null message, so callers can tell it from a
                        // refusal by the info argument alone.
                        message = null;
                        info = parsed;
                    }
                } catch (Exception e) {
                    // A missing key or malformed JSON also drops any server message already read.
                    message = null;
                }
            }
            this.listener.onResult(context, info, message);
        }
    }

    /**
     * The listener must already be set when onResponse runs, because onResponse checks it at that
     * moment and drops the result if it is null.
     */
    public void queryAuthorization() {
        ArrayList<KeyValuePair> headerList = new ArrayList<>();
        KeyValuePair header = new KeyValuePair("Roles", "QCall");
        headerList.add(header);

        ArrayList<Pair<String, String>> paramList = new ArrayList<>();
        paramList.add(new Pair<String, String>("AccountID", accountId));

        String message = context.getResources().getString(R.string.loading_data);
        sendJsonRequest(paramList, message, headerList);
    }
}
