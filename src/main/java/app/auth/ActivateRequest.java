package app.auth;

import android.content.Context;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

import app.addressbook.ui.ListPairUtil;
import app.model.KeyValuePair;
import app.model.LoginInfo;
import app.report.ApiRequest;
import app.ui.CmpSignatureHolder;

/**
 * Asks the server for the company login information (descriptions, logo and company name) that
 * belongs to an account or a company id, as entered on the activate screen or known after login.
 */
public class ActivateRequest extends ApiRequest {

    /** Gets the company id and the login information, or null and null on any failure. */
    public interface LoginResultCallback {
        void onLoginResult(String companyId, LoginInfo info);
    }

    /** Gets the raw response and the login information, which is null on any failure. */
    public interface ResponseListener {
        void onResponse(Pair<Integer, String> response, LoginInfo result);
    }

    public String account;
    public ResponseListener listener;
    public LoginResultCallback resultListener;

    public ActivateRequest(Context context, String account) {
        super(context, getCoreApiUrl(context), "CAMPApp/GetCompanyLoginInfo");
        this.account = account;
    }

    public void start() {
        ArrayList<KeyValuePair> headers = new ArrayList<>();
        headers.add(new KeyValuePair("ContainerName", "0004"));
        ArrayList params = ListPairUtil.addEntryPair(headers, new KeyValuePair("AuthenticationCode", CmpSignatureHolder.cmpSignature), "Roles", "CMP");
        params.add(new Pair("Account", account));
        sendJsonRequest(params, null, headers);
    }

    /**
     * On code "0" the info carries the queried value as its account and now as its date; callers
     * that know better overwrite both.
     */
    @Override
    public void onResponse(Pair<Integer, String> response) {
        String companyId = null;
        LoginInfo info = null;
        if (response != null && response.first == 200) {
            try {
                JSONObject json = new JSONObject(response.second);
                String code = json.getString("code");
                String data = json.optString("data");
                JSONObject item = data != null && data.length() > 0 ? new JSONObject(data) : null;
                if ("0".equals(code) && item != null) {
                    companyId = item.optString("CompanyID");
                    info = new LoginInfo(item.optString("LoginShortDescription"),
                            item.optString("LoginLongDescription"),
                            item.optString("CompanyLogoPath"),
                            item.optString("CompanyName"),
                            account, new Date().getTime());
                }
            } catch (Exception e) {
                companyId = null;
                info = null;
            }
        }
        if (listener != null) {
            listener.onResponse(response, info);
        }
        if (resultListener != null) {
            resultListener.onLoginResult(companyId, info);
        }
    }
}
