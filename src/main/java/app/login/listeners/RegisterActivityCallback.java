/*
 * Holds the RegisterActivity through which RegisterCancelListener and RegisterFinishListener
 * finish it; no method is overridden here.
 */
package app.login.listeners;

import com.syriza.cmp.login.RegisterActivity;

import app.auth.RegisterRequest;

/**
 * RegisterActivity 的 ResultCallback,持有 activity 參照,不實作任何方法。
 */
public class RegisterActivityCallback implements RegisterRequest.ResultCallback {

    public final RegisterActivity activity;

    public RegisterActivityCallback(RegisterActivity activity) {
        this.activity = activity;
    }
}
