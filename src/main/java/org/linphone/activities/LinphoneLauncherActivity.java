/*
 * Relays the launching intent to LauncherActivity, moving its action into an "action" extra and
 * clearing the action, then finishes itself.
 */
package org.linphone.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.syriza.cmp.freecall.LauncherActivity;

public class LinphoneLauncherActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        intent.setClass(this, LauncherActivity.class);
        intent.putExtra("action", intent.getAction());
        intent.setAction(null);
        startActivity(intent);
        finish();
    }
}
