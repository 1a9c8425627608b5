/*
 * Implements the password login task's listener only to hold the LoginNewActivity reference; no
 * method is overridden here.
 */
package app.login.listeners;

import com.syriza.cmp.login.LoginNewActivity;

import app.auth.PasswordLoginTask;

/**
 * LoginNewActivity 的 LoginResultListener,持有 activity 參照,不實作任何方法。
 */
public class LoginActivityCallback implements PasswordLoginTask.LoginResultListener {

    public final LoginNewActivity activity;

    public LoginActivityCallback(LoginNewActivity activity) {
        this.activity = activity;
    }
}
