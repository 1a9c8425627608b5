package app.login.listeners;

import com.syriza.cmp.login.LoginNewActivity;

import app.account.AccountCallbacks;

/**
 * 登入憑證結果 listener:成功時關閉進度,失敗時交給 LoginNewActivity 處理。
 */
public class LoginCredentialsListener implements AccountCallbacks.LoginCredentialsCallback {

    public final LoginNewActivity activity;

    public LoginCredentialsListener(LoginNewActivity activity) {
        this.activity = activity;
    }

    /**
     * On success only the progress is dismissed. On failure the fields and message go to
     * handleLoginResult with false, null and 0 for the rest.
     */
    @Override
    public void onCredentials(boolean isSuccess, final String shortDescription, final String longDescription, final String companyLogo, final String companyName, final String account, final String errorMessage) {
        if (isSuccess) {
            activity.dismissProgress();
        } else {
            LoginNewActivity.handleLoginResult(activity, false, null, 0, shortDescription, longDescription, companyLogo, companyName, account, null, errorMessage);
        }
    }
}
