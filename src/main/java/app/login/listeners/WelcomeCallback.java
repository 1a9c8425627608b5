package app.login.listeners;

import com.syriza.cmp.login.WelcomeNew2Activity;

import app.auth.LogoutRequest;

/**
 * WelcomeNew2Activity 的 LogoutCallback,持有 activity 參照,不實作任何方法。
 */
public class WelcomeCallback implements LogoutRequest.LogoutCallback {

    public final WelcomeNew2Activity activity;

    /**
     * The activity reference is fixed at construction and never replaced.
     */
    public WelcomeCallback(WelcomeNew2Activity activity) {
        this.activity = activity;
    }
}
