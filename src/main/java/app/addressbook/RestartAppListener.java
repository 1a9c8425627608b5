/*
 * Dialog button handler for when MainActivity is running. It removes the first SIP account, clears
 * the activity's services and then relaunches through LauncherActivity.
 */
package app.addressbook;

import android.content.DialogInterface;

import com.syriza.cmp.freecall.LauncherActivity;
import com.syriza.cmp.freecall.MainActivity;

import app.ralrivio.SipAccounts;

public class RestartAppListener implements DialogInterface.OnClickListener {
	public RestartAppListener(MainActivity activity) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (MainActivity.isRunning()) {
			MainActivity activity = MainActivity.instance;
			SipAccounts.deleteFirstAccount();
			activity.serviceManager.clearServices();
			LauncherActivity.relaunch(activity, false);
		}
	}
}
