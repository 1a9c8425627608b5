/*
 * Dialog button handler that records, in the push preferences, that upgrade prompts are muted and
 * which version the choice applies to.
 */
package com.syriza.cmp.freecall;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import app.push2.PushPreferences;

public class SaveUpgradeNoAlertListener implements DialogInterface.OnClickListener {
	
	public final MainActivity.UpgradeDialogHost host;
	public final Context context;
	public final String version;
	
	public SaveUpgradeNoAlertListener(
			MainActivity.UpgradeDialogHost upgradeDialogHost,
			Context context, String version) {
		this.host = upgradeDialogHost;
		this.context = context;
		this.version = version;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		SharedPreferences.Editor editor = new PushPreferences(context).preferences.edit();
		// The flag and version are written together in one synchronous commit, so a later check
		// can compare the stored version with a newer one.
		editor.putBoolean("flag_upgrade_no_alert", true);
		editor.putString("flag_upgrade_no_alert_version", version);
		editor.commit();
	}
	
}
