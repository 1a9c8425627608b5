/*
 * Dialog button handler that finishes the RegisterActivity held by the given callback; it behaves
 * the same for every button index and sets no result.
 */
package app.login.listeners;

import android.content.DialogInterface;

/**
 * Dialog 確定鍵:關閉註冊 activity。
 */
public class RegisterFinishListener implements DialogInterface.OnClickListener {

    public final RegisterActivityCallback registerCallback;

    public RegisterFinishListener(RegisterActivityCallback registerCallback) {
        this.registerCallback = registerCallback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        registerCallback.activity.finish();
    }
}
