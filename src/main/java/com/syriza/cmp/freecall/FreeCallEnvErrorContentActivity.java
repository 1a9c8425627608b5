/*
 * Shows three checks: the CALL_PHONE and RECORD_AUDIO permissions and whether notifications are
 * on. Each check has a status text and a button that shows only while it fails. The caller's
 * extras give the first values, onResume reads them again from the system and PushSetting, and
 * permission results update them. Every change goes through showChecks, which redraws the rows and
 * sets the activity result.
 */
package com.syriza.cmp.freecall;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import app.notification.PushSetting;
import app.ui.PermissionUtils;

/**
 * Tells what keeps calls from working fully (the phone and microphone permissions, allowed
 * notifications) and lets the user fix each: a permission is asked for, notifications open the
 * app's notification settings. Each check is read again when the screen comes back.
 */
public class FreeCallEnvErrorContentActivity extends Activity {
    /**
     * Request codes that let onRequestPermissionsResult tell the two permission requests apart.
     */
    public static final int REQUEST_CALL_PHONE = 181;
    public static final int REQUEST_RECORD_AUDIO = 182;

    /**
     * Start from the extras, which default to false and so show as missing; each onResume replaces
     * them.
     */
    public boolean hasCallPermission, hasRecordPermission, allowPush;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_env_error);
        hasCallPermission = getIntent().getBooleanExtra("havePermission_CallPhone", false);
        hasRecordPermission = getIntent().getBooleanExtra("havePermission_RecordAudio", false);
        allowPush = getIntent().getBooleanExtra("allowPush", false);
        findViewById(R.id.btn_env_call_phone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PermissionUtils.requestPermission(FreeCallEnvErrorContentActivity.this, Manifest.permission.CALL_PHONE, REQUEST_CALL_PHONE);
            }
        });
        findViewById(R.id.btn_env_record_audio).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PermissionUtils.requestPermission(FreeCallEnvErrorContentActivity.this, Manifest.permission.RECORD_AUDIO, REQUEST_RECORD_AUDIO);
            }
        });
        findViewById(R.id.btn_env_push).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // From API 26 the app's own notification settings screen exists; older versions
                // open the app details screen, addressed by a package: URI.
                if (Build.VERSION.SDK_INT >= 26) {
                    intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                } else {
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                }
                // If no screen handles the intent, startActivity throws, the exception is dropped
                // and the tap does nothing.
                try {
                    startActivity(intent);
                } catch (Exception ignored) {
                }
            }
        });
        showChecks();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Read again on every return, so changes made in system settings or in the permission
        // dialogs show without restarting the screen.
        hasCallPermission = PermissionUtils.isPermissionGranted(this, Manifest.permission.CALL_PHONE);
        hasRecordPermission = PermissionUtils.isPermissionGranted(this, Manifest.permission.RECORD_AUDIO);
        allowPush = new PushSetting(this).isEnabled();
        showChecks();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CALL_PHONE) {
            hasCallPermission = PermissionUtils.allGranted(grantResults);
        } else if (requestCode == REQUEST_RECORD_AUDIO) {
            hasRecordPermission = PermissionUtils.allGranted(grantResults);
        }
        showChecks();
    }

    /** Each row says whether its check passes; its button shows only while it does not. */
    public void showChecks() {
        showCheck(R.id.env_call_phone, R.id.btn_env_call_phone, hasCallPermission);
        showCheck(R.id.env_record_audio, R.id.btn_env_record_audio, hasRecordPermission);
        showCheck(R.id.env_push, R.id.btn_env_push, allowPush);
        // Set on every redraw, so the caller gets the last state when the screen closes. For
        // example, granting both permissions while notifications stay off still gives
        // RESULT_CANCELED.
        setResult(hasCallPermission && hasRecordPermission && allowPush ? RESULT_OK : RESULT_CANCELED);
    }

    public void showCheck(int statusId, int buttonId, boolean ok) {
        ((TextView) findViewById(statusId)).setText(ok ? R.string.env_check_ok : R.string.env_check_missing);
        findViewById(buttonId).setVisibility(ok ? View.GONE : View.VISIBLE);
    }
}
