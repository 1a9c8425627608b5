/*
 * When the user confirms, starts a call to the confirmed callee through the profile screen's
 * startCall, passing true, "1" and true.
 */
package app.cymerix;

import android.content.Context;

import com.syriza.cmp.home.CymeRixInfo2Activity;

import app.addressbook.CallHelper;

public class ReloadCallback implements CallHelper.ConfirmCallback {
    public final CymeRixInfo2Activity activity;

    public ReloadCallback(CymeRixInfo2Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onConfirm(Context context, final String callee) {
        activity.startCall(true, callee, "1", true);
    }
}
