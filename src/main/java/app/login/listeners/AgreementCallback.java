/*
 * Implements the agreement request callback only to hold the AgreementActivity reference; no
 * method is overridden here.
 */
package app.login.listeners;

import com.syriza.cmp.login.AgreementActivity;

import app.auth.AgreementRequest;

/**
 * AgreementActivity 的 ResultCallback,持有 activity 參照,不實作任何方法。
 */
public class AgreementCallback implements AgreementRequest.ResultCallback {

    public final AgreementActivity activity;

    public AgreementCallback(AgreementActivity activity) {
        this.activity = activity;
    }
}
