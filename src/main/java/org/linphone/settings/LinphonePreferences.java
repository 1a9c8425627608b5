/*
 * A lazily created singleton that reads and writes flags in the private linphone_preferences file,
 * and counts or removes accounts through the core's proxy config list. setContext must be called
 * first. Until then every flag read returns its default, writes are dropped and the config path is
 * null. Account calls go through LinphoneManager.getCore and give 0, or do nothing, when no core
 * exists.
 */
package org.linphone.settings;

import android.content.Context;
import android.content.SharedPreferences;

import org.linphone.LinphoneManager;
import org.linphone.core.Core;
import org.linphone.core.ProxyConfig;

/** The SIP engine's settings: its own preference file, and the accounts kept by the core. */
public class LinphonePreferences {
    public static LinphonePreferences instance;

    public Context context;

    /**
     * synchronized, so two first callers cannot each build an instance.
     */
    public static synchronized LinphonePreferences instance() {
        if (instance == null) {
            instance = new LinphonePreferences();
        }
        return instance;
    }

    public void setContext(Context context) {
        // Keeps the application context rather than the caller's, so the singleton holds no
        // screen.
        this.context = context.getApplicationContext();
    }

    /** Null until the engine has been created. */
    public SharedPreferences prefs() {
        return context == null ? null : context.getSharedPreferences("linphone_preferences", Context.MODE_PRIVATE);
    }

    public boolean isDarkModeEnabled() {
        SharedPreferences prefs = prefs();
        // False both without a context and when the key was never stored.
        return prefs != null && prefs.getBoolean("dark_mode", false);
    }

    public boolean isAvpfEnabled() {
        SharedPreferences prefs = prefs();
        return prefs != null && prefs.getBoolean("avpf", false);
    }

    public boolean isDeviceRingtoneEnabled() {
        SharedPreferences prefs = prefs();
        // Unlike the other flags this one defaults to true, also when no context is set.
        return prefs == null || prefs.getBoolean("device_ringtone", true);
    }

    public void enableDeviceRingtone(boolean enable) {
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            // apply changes the in-memory value at once and writes the file in the background.
            prefs.edit().putBoolean("device_ringtone", enable).apply();
        }
    }

    /** The configuration the account creator starts from. */
    public String getDefaultDynamicConfigFile() {
        return context == null ? null : context.getFilesDir().getAbsolutePath() + "/default_assistant_create.rc";
    }

    public int getAccountCount() {
        Core core = LinphoneManager.getCore();
        return core == null ? 0 : core.getProxyConfigList().length;
    }

    public void deleteAccount(int n) {
        Core core = LinphoneManager.getCore();
        if (core != null) {
            ProxyConfig[] configs = core.getProxyConfigList();
            // An index outside the list is ignored; with two accounts, n = 2 removes nothing.
            if (n >= 0 && n < configs.length) {
                core.removeProxyConfig(configs[n]);
            }
        }
    }
}
