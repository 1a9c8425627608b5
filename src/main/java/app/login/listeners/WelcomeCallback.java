/*
 * Implements the product info request callback only to hold the WelcomeNew2Activity reference; no
 * method is overridden here.
 */
package app.login.listeners;

import com.syriza.cmp.login.WelcomeNew2Activity;

import app.auth.ProductInfoRequest;

/**
 * WelcomeNew2Activity 的 ProductInfoRequest ResultCallback,持有 activity 參照,不實作任何方法。
 */
public class WelcomeCallback implements ProductInfoRequest.ResultCallback {

    public final WelcomeNew2Activity activity;

    public WelcomeCallback(WelcomeNew2Activity activity) {
        this.activity = activity;
    }
}
