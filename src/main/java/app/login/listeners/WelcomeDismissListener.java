/*
 * Finishes the welcome activity for any button index and sets no result, so the caller gets any
 * earlier result or RESULT_CANCELED by default.
 */
package app.login.listeners;

import android.content.DialogInterface;

import com.syriza.cmp.login.WelcomeNew2Activity;

/**
 * Dialog 按鍵:關閉歡迎頁。
 */
public class WelcomeDismissListener implements DialogInterface.OnClickListener {

    public final WelcomeNew2Activity activity;

    public WelcomeDismissListener(WelcomeNew2Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
