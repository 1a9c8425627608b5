/*
 * Prepares a signed-in main screen for call tests without going through the login UI.
 * storeVoipAccount writes the "fc_a_" VoIP settings into the system preferences and an encrypted
 * SIP password into the user's push preferences. It also clears CallHelper's caches so they are
 * rebuilt from those values. signedInWithVoip then grants call and audio permissions, makes media
 * clips short, and opens the main screen through Host. That start is when the SIP account
 * registers.
 */
package org.linphone;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.util.Base64;

import com.syriza.cmp.freecall.Host;
import com.syriza.cmp.freecall.MainActivity;
import com.syriza.cmp.freecall.R;
import com.syriza.cmp.library.FileUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import app.addressbook.CallHelper;
import app.push2.PushPreferences;
import app.ui.SessionStore;

/** Steps the call tests share. */
public class CallSteps {
    /**
     * The main screen of Alice (U1001@corp.example), signed in as the welcome step leaves a VoIP account: the
     * "fc_a_" settings of CheckAuthorization_V4 and the SIP password of FirstLogin, stored
     * encrypted. Her SIP account registers as the main screen starts the call service.
     */
    public static MainActivity signedInWithVoip(Host host, boolean callDnd) {
        Application app = RuntimeEnvironment.getApplication();
        storeVoipAccount(app);
        // Calling and recording need these permissions granted, or the call screens would stop at
        // a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.RECORD_AUDIO);
        // The tones (res/raw) play as short clips.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        // callDnd is passed through, so a test can start with do-not-disturb already on.
        MainActivity main = Host.signedIn(host, callDnd);
        host.settle();
        return main;
    }

    /** Alice's VoIP settings and SIP password as the welcome step stores them. */
    public static void storeVoipAccount(Context app) {
        // commit writes synchronously, so the values are present before the main screen reads
        // them.
        app.getSharedPreferences("com.syriza.cmp.preference.system", Context.MODE_PRIVATE).edit()
                .putString("current_user", "U1001@corp.example").putBoolean("fc_a_usevoip", true).putBoolean("fc_a_calloutline", true)
                .putBoolean("fc_a_callgloballine", false).putString("fc_a_companyid", "C001")
                .putString("fc_a_accountid", "U1001@corp.example").putString("fc_a_compbxcode", "PBX01")
                .putString("fc_a_compbxcode_fc", "FC01").putInt("fc_a_comextlen", 4)
                .putString("fc_a_comsitecode", "TPE").putString("fc_a_calloutprefixcode", "9")
                .putString("fc_a_calloutprefixcodeflag", "Y").putString("fc_a_dialpaddefaulttype", "0")
                .putString("fc_a_plant", "HQ").putBoolean("fc_a_sipiceenable", false)
                .putBoolean("fc_a_sipsrtpenable", false).commit();
        // The SIP password is kept in the user's own preference file.
        SessionStore.currentUser = "U1001@corp.example";
        // The password is encrypted with the app's R.string.ki key and Base64-encoded without line
        // breaks, the form this test code writes for the app to read.
        String pd = Base64.encodeToString(FileUtils.encrypt(app.getString(R.string.ki), "sip-alice-7Q2"), Base64.NO_WRAP);
        new PushPreferences(app).preferences.edit().putString("fc_sip_pd", pd).commit();
        // The helper's caches belong to the process, which the tests share.
        CallHelper.voipSettings = null;
        // Nulling these caches makes CallHelper rebuild them from the settings just written,
        // rather than reuse another test's in the same process.
        CallHelper.prefixRules = null;
        CallHelper.pbxIps = null;
    }
}
