/*
 * Builds one Core and shares it with a CallManager and an AndroidAudioManager. The manager then
 * registers itself as the static instance that the rest of the SIP code reaches through
 * getInstance, getCore and the manager getters. startLibLinphone starts the core, and destroy
 * stops it and clears the instance. changeStatusToOnline registers the signed-in user's SIP
 * account on that core, or refreshes the registrations already there.
 */
package org.linphone;

import android.content.Context;
import android.content.SharedPreferences;

import org.linphone.call.AndroidAudioManager;
import org.linphone.call.CallManager;
import org.linphone.core.AccountCreator;
import org.linphone.core.Core;
import org.linphone.core.TransportType;
import org.linphone.settings.LinphonePreferences;

import app.addressbook.CallHelper;
import app.addressbook.SipPasswordReader;
import app.ralrivio.SipAccounts;

/** Holds the SIP core of the running engine, with its call and audio managers. */
public class LinphoneManager {
    /** The SIP domain the app's accounts register to and its calls are addressed in. */
    public static final String SIP_DOMAIN = "sip.example";

    public static LinphoneManager instance;

    public final Context context;
    public final Core core;
    public final CallManager callManager;
    public final AndroidAudioManager audioManager;
    public AccountCreator accountCreator;
    public boolean online;

    public LinphoneManager(Context context) {
        // Only the application context is kept, so a manager built from an activity does not hold
        // on to that activity.
        this.context = context.getApplicationContext();
        this.core = new Core();
        this.callManager = new CallManager(core);
        this.audioManager = new AndroidAudioManager(this.context, core);
        // The instance is published last, once the core and both managers exist.
        instance = this;
    }

    /**
     * With no instance, this only sets instance to null again, so repeated calls are harmless.
     */
    public static synchronized void destroy() {
        if (instance != null) {
            instance.core.stop();
        }
        instance = null;
    }

    public static synchronized boolean isInstantiated() {
        return instance != null;
    }

    public static synchronized LinphoneManager getInstance() {
        if (instance == null) {
            throw new RuntimeException("Linphone Manager should be created before accessed");
        }
        return instance;
    }

    /**
     * Unlike getInstance, this returns null instead of throwing, which is why the call screens
     * check for null. getCallManager and getAudioManager throw instead.
     */
    public static Core getCore() {
        return instance != null ? instance.core : null;
    }

    public static CallManager getCallManager() {
        return getInstance().callManager;
    }

    public static AndroidAudioManager getAudioManager() {
        return getInstance().audioManager;
    }

    public void startLibLinphone(boolean isPush) {
        core.start();
    }

    public AccountCreator getAccountCreator() {
        // Built on first request; the same creator is returned afterwards.
        if (accountCreator == null) {
            accountCreator = core.createAccountCreator(null);
        }
        return accountCreator;
    }

    public void enableDeviceRingtone(boolean enable) {
        audioManager.deviceRingtone = enable;
    }

    /**
     * Marks this user as reachable: the signed-in user's SIP account is registered (with the
     * password stored at first login) the first time, and registered again after that. Its SIP ID
     * is the login id with '@' as '_', as IncomingCallHandler dials and reads it.
     */
    public void changeStatusToOnline() {
        // online becomes true even when no account ends up registered below.
        online = true;
        // When the core already holds any proxy configuration, its registrations are refreshed and
        // nothing new is added.
        if (core.getProxyConfigList().length > 0) {
            core.refreshRegisters();
            return;
        }
        // The preference file is named base + ".preference.system". The base is the package name,
        // except for one package that maps to a fixed other base; for example, package a.b reads
        // a.b.preference.system.
        String prefName = "com.syriza.cmp.freecall".equals(context.getPackageName()) ? "com.syriza.cmp" : context.getPackageName();
        SharedPreferences prefs = context.getSharedPreferences(prefName + ".preference.system", Context.MODE_PRIVATE);
        String user = prefs.getString("current_user", "");
        String password = new SipPasswordReader().getSipPassword(context);
        // An empty user (the default when none is stored), or a null or empty password, registers
        // nothing.
        if (user.length() > 0 && password != null && password.length() > 0) {
            String displayName = CallHelper.buildDisplayName(prefs.getString("chinese_name", ""),
                    prefs.getString("english_name", ""), user, user);
            // Lowercasing with Locale.US keeps the ID the same whatever the device's language:
            // "Ann@X" becomes "ann_x". The account uses TLS and follows the AVPF preference.
            SipAccounts.registerAccount(user.toLowerCase(java.util.Locale.US).replace('@', '_'), SIP_DOMAIN, password, displayName,
                    TransportType.Tls, LinphonePreferences.instance().isAvpfEnabled());
        }
    }
}
