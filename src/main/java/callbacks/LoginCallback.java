/*
 * Handles the reply to CheckAuthorizationRequest during the welcome step, which has three
 * outcomes. No answer at all shows a toast. An answer that denies VoIP shows the activity's error
 * dialog. Permission stores every AccountInfo setting and moves on to startAccountLogin. The
 * settings also go into CallHelper.voipSettings, so the rest of the process sees them without
 * rereading preferences.
 */
package callbacks;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import app.addressbook.CallHelper;
import app.model.AccountInfo;

import com.syriza.cmp.freecall.R;
import com.syriza.cmp.freecall.login.WelcomeNew2Activity;

import freecall.api.CheckAuthorizationRequest;

/**
 * The authorization check of the welcome step: an account that may use VoIP has its settings
 * stored under the "fc_a_" keys CallHelper reads, then signs in to the SIP service; any other
 * answer ends the step with a message.
 */
public class LoginCallback implements CheckAuthorizationRequest.Listener {
    public final WelcomeNew2Activity activity;
    public final String currentUser;

    public LoginCallback(WelcomeNew2Activity activity, String currentUser) {
        this.activity = activity;
        this.currentUser = currentUser;
    }

    @Override
    public void onResult(Context context, AccountInfo info, String message) {
        // A reply that arrives after the welcome screen is destroyed is dropped, so no toast,
        // dialog or login follows.
        if (activity.destroyed) {
            return;
        }
        // Both values null means the request itself failed; the toast joins the two messages with
        // no separator.
        if (info == null && message == null) {
            Toast.makeText(context, context.getString(R.string.error_message_connect_failed)
                    + context.getString(R.string.error_message_reopen_app), Toast.LENGTH_LONG).show();
            return;
        }
        // A null info with a message shows the server's message, while an info that denies VoIP
        // shows its own explanation text.
        if (info == null || !info.useVoip) {
            WelcomeNew2Activity.showVoipErrorDialog(activity, info == null ? message : info.canUseVoipContent);
            return;
        }
        // The file is the package name plus ".preference.system", except that
        // com.syriza.cmp.freecall maps to com.syriza.cmp, giving com.syriza.cmp.preference.system.
        String prefName = context.getPackageName();
        if ("com.syriza.cmp.freecall".equals(prefName))
            prefName = "com.syriza.cmp";
        SharedPreferences.Editor editor = context.getSharedPreferences(prefName + ".preference.system", Context.MODE_PRIVATE).edit();
        editor.putBoolean("fc_a_usevoip", info.useVoip);
        editor.putBoolean("fc_a_calloutline", info.callOutLine);
        editor.putBoolean("fc_a_callgloballine", info.callGlobalLine);
        editor.putString("fc_a_companyid", info.companyId);
        editor.putString("fc_a_accountid", info.accountId);
        editor.putString("fc_a_compbxcode", info.compBxCode);
        editor.putString("fc_a_compbxcode_fc", info.compBxCodeFc);
        editor.putInt("fc_a_comextlen", info.comExtLen);
        editor.putString("fc_a_comsitecode", info.comSiteCode);
        editor.putString("fc_a_calloutprefixcode", info.callOutPrefixCode);
        editor.putString("fc_a_canusevoipcontent", info.canUseVoipContent);
        editor.putString("fc_a_calloutprefixcodeflag", info.callOutPrefixCodeFlag);
        editor.putString("fc_a_dialpaddefaulttype", info.dialPadDefaultType);
        editor.putString("fc_a_plant", info.plant);
        editor.putBoolean("fc_a_sipiceenable", info.sipIceEnable);
        editor.putBoolean("fc_a_sipsrtpenable", info.sipSrtpEnable);
        // commit writes synchronously, so the settings are stored before voipSettings is set and
        // the login starts.
        editor.commit();
        CallHelper.voipSettings = info;

        // Reached only on the allowed path; the SIP sign-in continues from here with the same
        // user.
        WelcomeNew2Activity.startAccountLogin(activity, context, currentUser);
    }
}
