/*
 * Finishes the welcome activity on any dialog button without setting a result. The caller
 * therefore sees any result set earlier, or RESULT_CANCELED by default, which BaseAuthActivity's
 * request 15 branch answers by finishing too.
 */
package app.login.listeners;

import android.content.DialogInterface;

import com.syriza.cmp.login.WelcomeNew2Activity;

/**
 * Dialog 按鍵:關閉歡迎頁。
 * 與 {@link WelcomeExitListener} / {@link WelcomeQuitListener} 相同,僅 finish()。
 */
public class WelcomeCloseListener implements DialogInterface.OnClickListener {

    public final WelcomeNew2Activity activity;

    public WelcomeCloseListener(WelcomeNew2Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
