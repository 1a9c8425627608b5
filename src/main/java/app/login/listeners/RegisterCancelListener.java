/*
 * Dialog button handler that finishes the RegisterActivity reached through the given callback,
 * whatever button index it is passed, without setting a result.
 */
package app.login.listeners;

import android.content.DialogInterface;

/**
 * Dialog 按鍵:關閉註冊 activity。
 */
public class RegisterCancelListener implements DialogInterface.OnClickListener {

    public final RegisterActivityCallback registerCallback;

    public RegisterCancelListener(RegisterActivityCallback registerCallback) {
        this.registerCallback = registerCallback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        registerCallback.activity.finish();
    }
}
