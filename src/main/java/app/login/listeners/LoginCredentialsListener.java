package app.login.listeners;

import com.syriza.cmp.login.LoginNewActivity;

import app.account.AccountCallbacks;

/**
 * 登入憑證結果 listener:取消時關閉進度,否則以帳號內存的資料交給 LoginNewActivity 登入。
 */
public class LoginCredentialsListener implements AccountCallbacks.LoginCredentialsCallback {

    public final LoginNewActivity activity;

    public LoginCredentialsListener(LoginNewActivity activity) {
        this.activity = activity;
    }

    /**
     * A cancelled pick only dismisses the progress. Otherwise the stored values go to
     * handleLoginResult with false (the account exists already), no token and no message; null
     * values make it report a failed login.
     */
    @Override
    public void onCredentials(boolean cancelled, final String user, final String companyId, final String chineseName, final String englishName, final String email, final String account) {
        if (cancelled) {
            activity.dismissProgress();
        } else {
            LoginNewActivity.handleLoginResult(activity, false, null, 0, user, companyId, chineseName, englishName, email, null, account);
        }
    }
}
