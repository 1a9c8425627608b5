/*
 * Builds the app's settings screen from the preference XML and wires each entry's tap or change
 * handler in onCreate. Some entries open other screens of the app or system settings pages. The
 * do-not-disturb switch confirms its change in a dialog and then sends it to the server, and echo
 * calibration runs on the Linphone audio manager. Entries that cannot work on the running device
 * are removed: notification and DND settings below API 26, and autostart when no device power
 * manager screen is found. Work that waits on another activity or a permission grant finishes in
 * onActivityResult or onRequestPermissionsResult, keyed by the request codes declared at the top.
 */
package com.syriza.cmp.freecall;

import app.ui.SessionStore;
import app.ui.AnalyticsLogger;
import app.ui.PermissionUtils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.util.Pair;
import android.view.MenuItem;
import android.widget.Toast;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import app.model.KeyValuePair;

import app.addressbook.ActivityLaunchListener;
import app.addressbook.CallHelper;
import app.addressbook.NotificationPolicyClickListener;
import app.addressbook.PreferenceHolder;

import app.push2.PushPreferences;

import app.ralrivio.EchoCalibrationListener;
import app.ralrivio.SipAccounts;

import freecall.api.DoNotDisturbRequest;

import org.linphone.LinphoneManager;
import org.linphone.compatibility.Compatibility;
import org.linphone.utils.DeviceUtils;

public class FreeCallPreferenceActivity extends PreferenceActivity {

    public static final int DEFAULT_VALUE = 0;

    /**
     * Request code for the home-menu chooser; onActivityResult has no case for it, so that result
     * goes on to the superclass.
     */
    private static final int REQUEST_CHANGE_HOME = 2;
    /**
     * Under this code, onActivityResult opens the DND settings page, but only once DND settings
     * access has been granted.
     */
    private static final int REQUEST_DND_SETTINGS = 10;
    /**
     * Request code for the create-document picker used on API 30 and above to save the call log.
     */
    private static final int REQUEST_SAVE_LINPHONE_LOG = 3;

    /**
     * Permission request codes matched in onRequestPermissionsResult: 200 resumes echo calibration
     * and 160 resumes log export, each only when every requested permission was granted.
     */
    private static final int PERM_CALIBRATION = 200;
    private static final int PERM_STORAGE_SAVE_LINPHONE_LOG = 160;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        // Every key used below must exist in this XML: findPreference returns null for an unknown
        // key, and its results are used unchecked.
        addPreferencesFromResource(R.xml.preference);

        // 切換首頁選單
        this.findPreference("key_pref_menu_home")
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @SuppressWarnings("ConstantConditions")
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Intent intent = new Intent(FreeCallPreferenceActivity.this, FreeCallMenuHomeListActivity.class);
                        // Every tap both starts the chooser and logs the view; returning true
                        // marks the click as handled.
                        startActivityForResult(intent, REQUEST_CHANGE_HOME);

                        Context context = FreeCallPreferenceActivity.this;
                        String packageName = context.getPackageName();
                        // Preference file name: the freecall package maps to
                        // "com.syriza.cmp.preference.system", and any other package uses
                        // "<package>.preference.system". The user is read from "current_user" only
                        // when SessionStore has none, defaulting to "".
                        SharedPreferences sharedPreferences = context.getSharedPreferences(("com.syriza.cmp.freecall"
                                .equals(packageName) ? "com.syriza.cmp" : packageName) + ".preference.system", Context.MODE_PRIVATE);
                        if (SessionStore.currentUser == null) {
                            SessionStore.currentUser = sharedPreferences.getString("current_user", "");
                        }
                        String session = SessionStore.currentUser;
                        // The view is logged under the name HomeSetting with the current user,
                        // which is the empty string when none was stored.
                        AnalyticsLogger.logOpenView(FreeCallPreferenceActivity.this, session, "HomeSetting");
                        return true;
                    }
                });

        // The tabs' order on the main screen.
        this.findPreference("key_pref_menu_sort")
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        startActivity(new Intent(FreeCallPreferenceActivity.this, FreeCallMenuSortListActivity.class));
                        return true;
                    }
                });

        /*
         * 開啟  / 關閉  勿擾模式
         *
         */
        final PushPreferences preferences = new PushPreferences(this);
        // The switch is seeded from PushPreferences each time the screen is created, so its shown
        // state follows that store rather than the switch's own saved value.
        android.preference.SwitchPreference callDndPreference = (android.preference.SwitchPreference) this
                .findPreference("key_pref_call_dnd");
        callDndPreference.setChecked(preferences.isCallDnd());
        callDndPreference
                .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                        // Returning true lets the switch flip at once; the dialog only confirms
                        // it. Cancel, Back or a tap outside flips it back to !newValue. OK sends
                        // the change to the server, with PreferenceHolder given the new value, the
                        // user and the preference.
                        new AlertDialog.Builder(FreeCallPreferenceActivity.this)
                                .setIconAttribute(android.R.attr.alertDialogIcon)
                                .setTitle(R.string.pref_call_dnd)
                                .setMessage(R.string.alert_message_change_dnd)
                                .setPositiveButton(android.R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Context context = FreeCallPreferenceActivity.this;
                                                String packageName = context.getPackageName();
                                                // The user lookup repeats the home-menu handler's
                                                // fallback to the system preference file.
                                                SharedPreferences sharedPreferences = context.getSharedPreferences(("com.syriza.cmp.freecall"
                                                        .equals(packageName) ? "com.syriza.cmp" : packageName) + ".preference.system", Context.MODE_PRIVATE);
                                                if (SessionStore.currentUser == null) {
                                                    SessionStore.currentUser = sharedPreferences.getString("current_user", "");
                                                }
                                                String session = SessionStore.currentUser;
                                                // newValue is the switch's new state as a Boolean;
                                                // it is sent as DoNotDisturb "1" or "0", so
                                                // switching on sends 1.
                                                boolean doNotDisturb = (Boolean) newValue;
                                                DoNotDisturbRequest req = new DoNotDisturbRequest(FreeCallPreferenceActivity.this, session, doNotDisturb, true);
                                                // PreferenceHolder is handed the new value, the user
                                                // and the switch as this request's listener.
                                                req.listener = new PreferenceHolder(FreeCallPreferenceActivity.this, doNotDisturb, session, preference);
                                                ArrayList<KeyValuePair> roles = new ArrayList<>();
                                                // This request passes a one-entry roles list as the
                                                // third argument of sendJsonRequest, where the
                                                // phone-rule request passes null.
                                                roles.add(new KeyValuePair("Roles", "QCall"));
                                                ArrayList params = new ArrayList<>();
                                                params.add(new Pair("AccountID", req.accountId));
                                                params.add(new Pair("DoNotDisturb", req.doNotDisturb ? "1" : "0"));
                                                req.sendJsonRequest(params, req.context.getResources().getString(R.string.process_message_update), roles);
                                            }
                                        })
                                .setNegativeButton(android.R.string.cancel,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                ((android.preference.SwitchPreference) preference).setChecked(!((Boolean) newValue));
                                            }
                                        })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(DialogInterface dialog) {
                                                ((android.preference.SwitchPreference) preference).setChecked(!((Boolean) newValue));
                                            }
                                        })
                                .show();
                        return true;
                    }
                });

        // 回音校正
        findPreference("key_pref_audio_echo_canceller_cal")
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // When requestRecordAudio returns true, calibration starts now. Otherwise
                        // nothing starts here, and onRequestPermissionsResult starts it under
                        // PERM_CALIBRATION if all grants succeed.
                        if (PermissionUtils.requestRecordAudio(FreeCallPreferenceActivity.this)) {
                            // 開始回音校正
                            startEcCalibration2();
                        }
                        return true;
                    }
                });

        // 設定-應用程式
        this.findPreference("key_pref_app_settings")
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Opens this app's details page in system settings, in a new task that is
                        // kept out of the history stack and the recents list.
                        Intent zenIntent = new Intent();
                        zenIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        zenIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        zenIntent.setData(Uri.parse("package:" + FreeCallPreferenceActivity.this.getPackageName()));
                        zenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        zenIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        zenIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        // Any exception from startActivity, such as no activity handling the
                        // action, is swallowed, so the tap then does nothing.
                        try {
                            startActivity(zenIntent);
                        } catch (Exception ignored) {
                        }
                        return true;
                    }
                });

        // ACTION_APP_NOTIFICATION_SETTINGS and EXTRA_APP_PACKAGE exist from API 26. On older
        // systems, the notification and DND entries are removed from the key_pref_app category
        // instead of being wired.
        if (Build.VERSION.SDK_INT >= 26) {

            // 設定-應用程式、通知
            this.findPreference("key_pref_app_notif_settings")
                    .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            Intent zenIntent = new Intent();
                            zenIntent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);

                            zenIntent.putExtra(Settings.EXTRA_APP_PACKAGE, FreeCallPreferenceActivity.this.getPackageName());

                            zenIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            zenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            zenIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            zenIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                            try {
                                startActivity(zenIntent);
                            } catch (Exception ignored) {
                            }
                            return true;
                        }
                    });

            // 設定-應用程式、勿擾模式
            this.findPreference("key_pref_app_dnd")
                    .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            // Without DND settings access, a dialog first explains the permission,
                            // and its OK button goes to NotificationPolicyClickListener. With
                            // access, the DND settings open directly.
                            if (!Compatibility.isDoNotDisturbSettingsAccessGranted(FreeCallPreferenceActivity.this)) {
                                new AlertDialog.Builder(FreeCallPreferenceActivity.this)
                                        .setIconAttribute(android.R.attr.alertDialogIcon)
                                        .setTitle(R.string.pref_app_dnd)
                                        .setMessage(R.string.pref_grant_read_dnd_settings_permission_desc)
                                        .setPositiveButton(android.R.string.ok, new NotificationPolicyClickListener(FreeCallPreferenceActivity.this))
                                        .setNegativeButton(android.R.string.cancel, null)
                                        .show();
                            } else {
                                openDndSettings();
                            }
                            return true;
                        }
                    });
        } else {
            PreferenceCategory category = (PreferenceCategory) this.findPreference("key_pref_app");
            category.removePreference(this.findPreference("key_pref_app_notif_settings"));
            category.removePreference(this.findPreference("key_pref_app_dnd"));
        }

        // 設備耗電管理
        final Pair powerManagerInfo = DeviceUtils.getDevicePowerManagerIntentAndActivityLabel(this);
        if (null != powerManagerInfo) {
            // 設定-應用程式、自動啟動
            this.findPreference("key_pref_app_autostart")
                    .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            new AlertDialog.Builder(FreeCallPreferenceActivity.this)
                                    .setIconAttribute(android.R.attr.alertDialogIcon)
                                    .setTitle(R.string.device_power_saver_dialog_title)
                                    .setMessage(getString(R.string.device_power_saver_dialog_message, powerManagerInfo.second))
                                    .setPositiveButton(android.R.string.ok, new ActivityLaunchListener(FreeCallPreferenceActivity.this, powerManagerInfo))
                                    .setNegativeButton(android.R.string.cancel, null)
                                    .show();
                            return true;
                        }
                    });
        } else {
            PreferenceCategory category = (PreferenceCategory) this.findPreference("key_pref_app");
            category.removePreference(this.findPreference("key_pref_app_autostart"));
        }

        // 選單中的儲存linphone Log功能
        if (Build.VERSION.SDK_INT >= 30) {

            Preference pref = this.findPreference("key_pref_SendLinPhoneDebugLog");
            // The summary is cleared only on this path; older systems keep the summary from the
            // XML.
            pref.setSummary("");
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("application/x-gzip"); // mime type
                    intent.putExtra(Intent.EXTRA_TITLE, "QCall_log.gz");

                    startActivityForResult(intent, REQUEST_SAVE_LINPHONE_LOG);
                    return true;
                }
            });

        } else {
            Preference pref = this.findPreference("key_pref_SendLinPhoneDebugLog");
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Same pattern as calibration: a false return defers the export to
                    // onRequestPermissionsResult under PERM_STORAGE_SAVE_LINPHONE_LOG.
                    if (PermissionUtils.requestWriteStorage(FreeCallPreferenceActivity.this)) {
                        CallHelper.exportLogFile(FreeCallPreferenceActivity.this);
                    }
                    return true;
                }
            });
        }
    }

    /*
     * 回音校正
     */
    public final void startEcCalibration2() {
        // Marks the calibration row as calibrating before anything else. The listener is added to
        // the Linphone core before calibration starts, so it is in place when the result comes
        // back, and it carries an EchoCalibrationCallback bound to this screen. Each call adds
        // another listener to the core.
        Preference pref = this.findPreference("key_pref_audio_echo_canceller_cal");
        pref.setSummary(R.string.ec_calibrating);
        SipAccounts.PreferenceCallback callback = new EchoCalibrationCallback(this);
        LinphoneManager.getCore().addListener(new EchoCalibrationListener(this, callback));
        LinphoneManager.getAudioManager().startEcCalibration();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
            /*
             * Called when the user taps the Home button
             */
                onBackPressed();
                return true;
            default:
                // Unlike the phone-rule screen, other menu items here go to the superclass.
                return super.onOptionsItemSelected(item);
        }
    }

    /*
     * 開啟勿擾模式設定, 失敗時改開優先模式設定
     */
    public final void openDndSettings() {
        // Tries the general zen mode settings page first. If starting it throws, the priority-mode
        // page is tried with the same new-task, no-history and no-recents flags, and a second
        // failure is ignored.
        Intent zenIntent = new Intent();
        zenIntent.setAction("android.settings.ZEN_MODE_SETTINGS");
        zenIntent.addCategory(Intent.CATEGORY_DEFAULT);
        zenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        zenIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        zenIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        try {
            startActivity(zenIntent);
        } catch (Exception ignored) {
            Intent priorityIntent = new Intent();
            priorityIntent.setAction("android.settings.ZEN_MODE_PRIORITY_SETTINGS");
            priorityIntent.addCategory(Intent.CATEGORY_DEFAULT);
            priorityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            priorityIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            priorityIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            try {
                startActivity(priorityIntent);
            } catch (Exception ignoredAgain) {
            }
        }
    }

    /*
     * Activity執行後回呼
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_DND_SETTINGS:
                //Had permissions
                if (Compatibility.isDoNotDisturbSettingsAccessGranted(this)) {
                    openDndSettings();
                }
                break;

            case REQUEST_SAVE_LINPHONE_LOG:
                // 選單中的儲存linphone Log功能
            {
                // A cancelled picker brings back no intent or no URI, so nothing is written and no
                // toast appears.
                Uri uri = null;
                if (data != null) {
                    uri = data.getData();
                }
                if (uri != null) {
                    ParcelFileDescriptor parcelFileDescriptor = null;
                    try {
                        //Use ParcelFileDescriptor to write file
                        parcelFileDescriptor = getContentResolver().openFileDescriptor(uri, "w");
                        //Get FileDescriptor
                        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                        //Write to file
                        CallHelper.exportLogToDescriptor(this, fileDescriptor);
                    } catch (FileNotFoundException e) {
                        // A target that cannot be opened for writing and an I/O error during
                        // export both show the same save_fail toast.
                        Toast.makeText(this, R.string.save_fail, Toast.LENGTH_SHORT).show();
                    } catch (IOException e) {
                        Toast.makeText(this, R.string.save_fail, Toast.LENGTH_SHORT).show();
                    }

                    // Closing runs after both the success and the failure paths, and an
                    // IOException from close is dropped.
                    try {
                        if (parcelFileDescriptor != null) {
                            parcelFileDescriptor.close();
                        }
                    } catch (IOException ignored) {
                    }
                }
            }
            break;

            default:
                // REQUEST_CHANGE_HOME and any other unmatched code end up here.
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handled codes return before the superclass call, so only unmatched codes reach
        // super.onRequestPermissionsResult.
        switch (requestCode) {
            case PERM_STORAGE_SAVE_LINPHONE_LOG: {
                if (PermissionUtils.allGranted(grantResults)) {
                    CallHelper.exportLogFile(this);
                }
                return;
            }
            case PERM_CALIBRATION: {
                if (PermissionUtils.allGranted(grantResults)) {
                    // 開始回音校正
                    startEcCalibration2();
                }
                return;
            }
            default:
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /** The calibration's callback: the screen whose calibration row shows the result. */
    public static class EchoCalibrationCallback implements SipAccounts.PreferenceCallback {
        public final FreeCallPreferenceActivity activity;

        public EchoCalibrationCallback(FreeCallPreferenceActivity activity) {
            this.activity = activity;
        }
    }
}
