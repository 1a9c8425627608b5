/*
 * Sends one signed request with the user id to the account check and passes ValidFlag and
 * PasswordModifyDate to the callback. start() sends the request and onResponse reads the reply, so
 * listener must be set before the response arrives.
 */
package app.auth;

import android.content.Context;
import android.util.Pair;

import org.json.JSONObject;

import api.ApiResponse;

/**
 * Asks whether an account is still valid and when its password was last changed.
 */
public class AccountCheck extends CoreRequest {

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
        super(context, "CAMPApp/CheckAccount");
        this.userId = userId;
    }

    public void start() {
        sendSigned("UserId", userId);
    }

    @Override
    public void onResponse(Pair<Integer, String> response) {
        String validFlag = null;
        String modifyDate = null;
        ApiResponse reply = replyOf(response);
        // A non-200 response, an unreadable body or a reply without success data all leave both
        // values null.
        JSONObject item = reply == null ? null : reply.okData();
        if (item != null) {
            try {
                // getString throws when either field is missing, so both values are reported null
                // together, never one without the other.
                validFlag = item.getString("ValidFlag");
                modifyDate = item.getString("PasswordModifyDate");
            } catch (Exception e) {
                validFlag = null;
                modifyDate = null;
            }
        }
        // Without a callback the result is dropped.
        if (listener != null) {
            listener.onCheckResult(validFlag, modifyDate);
        }
    }
}
