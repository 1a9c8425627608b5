/*
 * Sends one signed request carrying the account or company id, and turns a successful reply into a
 * company id and a LoginInfo. It then hands these to whichever of the two callbacks are set. Any
 * failure reaches both callbacks as null values.
 */
package app.auth;

import android.content.Context;
import android.util.Pair;

import java.util.Date;

import org.json.JSONObject;

import api.ApiResponse;
import app.model.LoginInfo;

/**
 * Asks the server for the company login information (descriptions, logo and company name) that
 * belongs to an account or a company id, as entered on the activate screen or known after login.
 */
public class ActivateRequest extends CoreRequest {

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
        super(context, "CAMPApp/GetCompanyLoginInfo");
        this.account = account;
    }

    public void start() {
        sendSigned("Account", account);
    }

    /**
     * On code "0" the info carries the queried value as its account and now as its date; callers
     * that know better overwrite both.
     */
    @Override
    public void onResponse(Pair<Integer, String> response) {
        String companyId = null;
        LoginInfo info = null;
        ApiResponse reply = replyOf(response);
        JSONObject item = reply == null ? null : reply.okData();
        if (item != null) {
            // Unlike AccountCheck, missing fields read as "" here, not null, so a success reply
            // with an empty data object still yields a LoginInfo.
            companyId = item.optString("CompanyID");
            info = new LoginInfo(item.optString("LoginShortDescription"),
                    item.optString("LoginLongDescription"),
                    item.optString("CompanyLogoPath"),
                    item.optString("CompanyName"),
                    account, new Date().getTime());
        }
        // Both callbacks may be set. The raw-response listener runs first and then the result
        // listener, and both get the same LoginInfo object.
        if (listener != null) {
            listener.onResponse(response, info);
        }
        if (resultListener != null) {
            resultListener.onLoginResult(companyId, info);
        }
    }
}
