/*
 * Handles the authorization check. If VoIP is not allowed, it deletes the first SIP account and
 * shows a non-cancelable alert whose OK button is wired to RestartAppListener. Otherwise it copies
 * a changed do-not-disturb value into the preferences, the static flag and the toolbar icon.
 */
package app.addressbook;

import android.content.Context;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import app.model.AccountInfo;
import app.ralrivio.SipAccounts;
import app.push2.PushPreferences;
import freecall.api.CheckAuthorizationRequest;

import com.syriza.cmp.freecall.MainActivity;
import com.syriza.cmp.freecall.R;

public class VoipCheckCallback implements CheckAuthorizationRequest.Listener {

    public final MainActivity activity;

    public VoipCheckCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(Context ctx, AccountInfo accountInfo, String errorCode) {
        // A null account or a stopped main activity skips both branches, but statusLoaded is still
        // cleared below.
        if (MainActivity.isRunning() && null != accountInfo) {
            if (!accountInfo.useVoip) {
                String message = accountInfo.canUseVoipContent;
                SipAccounts.deleteFirstAccount();
                // When the server sends no message, the built-in text is shown instead.
                if (TextUtils.isEmpty(message)) {
                    message = activity.getString(R.string.alert_message_can_not_use_voip);
                }
                new AlertDialog.Builder(activity).setIconAttribute(android.R.attr.alertDialogIcon)
                        .setTitle(R.string.alert_title_can_not_use_voip).setMessage(message)
                        .setPositiveButton(R.string.ok, new RestartAppListener(activity)).setCancelable(false).show();
            } else if (MainActivity.isDoNotDisturb(ctx) != accountInfo.doNotDisturb) {
                PushPreferences settings = new PushPreferences(activity);
                settings.setCallDnd(accountInfo.doNotDisturb);
                MainActivity.doNotDisturb = accountInfo.doNotDisturb;
                activity.updateDndIcon(MainActivity.doNotDisturb);
            }
        }
        // Runs on every path, including skipped and failed checks.
        activity.statusLoaded = false;
    }
}
