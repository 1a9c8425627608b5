/*
 * Implements the forgot-ID/password request callback only to hold the ForgetIdPwdActivity
 * reference; no method is overridden here.
 */
package app.login.listeners;

import com.syriza.cmp.login.ForgetIdPwdActivity;

import app.auth.ForgetIdPwdRequest;

/**
 * ForgetIdPwdActivity 的 ResultCallback,持有 activity 參照,不實作任何方法。
 */
public class ForgetPwdCallback implements ForgetIdPwdRequest.ResultCallback {

    public final ForgetIdPwdActivity activity;

    public ForgetPwdCallback(ForgetIdPwdActivity activity) {
        this.activity = activity;
    }
}
