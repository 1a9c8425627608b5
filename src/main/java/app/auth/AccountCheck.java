package app.auth;

import android.content.Context;
import android.util.Pair;

import java.util.ArrayList;

import org.json.JSONObject;

import app.addressbook.ui.ListPairUtil;
import app.model.KeyValuePair;
import app.report.ApiRequest;
import app.ui.CmpSignatureHolder;

/**
 * Asks whether an account is still valid and when its password was last changed.
 */
public class AccountCheck extends ApiRequest {

    /**
     * validFlag is "Y" for a valid account; passwordModifyDate is "yyyy-MM-dd HH:mm:ss". Both are
     * null when no answer could be read.
     */
    public interface PasswordCheckCallback {
        void onCheckResult(String validFlag, String passwordModifyDate);
    }

    public String userId;
    public PasswordCheckCallback listener;

    public AccountCheck(Context context, String userId) {
        super(context, getCoreApiUrl(context), "CAMPApp/CheckAccount");
        this.userId = userId;
    }

    public void start() {
        ArrayList<KeyValuePair> headers = new ArrayList<>();
        headers.add(new KeyValuePair("ContainerName", "0004"));
        ArrayList params = ListPairUtil.addEntryPair(headers, new KeyValuePair("AuthenticationCode", CmpSignatureHolder.cmpSignature), "Roles", "CMP");
        params.add(new Pair("UserId", userId));
        sendJsonRequest(params, null, headers);
    }

    @Override
    public void onResponse(Pair<Integer, String> response) {
        String validFlag = null;
        String modifyDate = null;
        if (response != null && response.first == 200) {
            try {
                JSONObject json = new JSONObject(response.second);
                String code = json.getString("code");
                String data = json.optString("data");
                JSONObject item = data != null && data.length() > 0 ? new JSONObject(data) : null;
                if ("0".equals(code) && item != null) {
                    validFlag = item.getString("ValidFlag");
                    modifyDate = item.getString("PasswordModifyDate");
                }
            } catch (Exception e) {
                validFlag = null;
                modifyDate = null;
            }
        }
        if (listener != null) {
            listener.onCheckResult(validFlag, modifyDate);
        }
    }
}
