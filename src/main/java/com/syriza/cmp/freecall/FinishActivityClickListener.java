/*
 * Dialog button handler that closes the upgrade dialog host's activity when the button it is
 * attached to is pressed.
 */
package com.syriza.cmp.freecall;

import android.content.DialogInterface;

public class FinishActivityClickListener implements DialogInterface.OnClickListener {
	
	public final MainActivity.UpgradeDialogHost host;
	
	public FinishActivityClickListener(MainActivity.UpgradeDialogHost upgradeDialogHost) {
		host = upgradeDialogHost;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		host.activity.finish();
	}
	
}
