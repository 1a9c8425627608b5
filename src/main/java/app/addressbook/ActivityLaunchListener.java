/*
 * Launches an Intent when a dialog button is clicked and shows an alert if the launch fails. The
 * Pair holds the Intent in first and a display value in second; that value is formatted into the
 * failure message.
 */
package app.addressbook;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Pair;

import com.syriza.cmp.freecall.FreeCallPreferenceActivity;
import com.syriza.cmp.freecall.R;

public class ActivityLaunchListener implements DialogInterface.OnClickListener {
	public final Pair dialogPair;
	public final FreeCallPreferenceActivity activity;
	
	public ActivityLaunchListener(FreeCallPreferenceActivity activity, Pair dialogPair) {
		this.activity = activity;
		this.dialogPair = dialogPair;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		Intent intent = (Intent)dialogPair.first;
		// A null Intent makes the click do nothing.
		if (intent != null) {
			try {
				activity.startActivity(intent);
			} catch (Exception e) {
				new AlertDialog.Builder(activity).setIconAttribute(android.R.attr.alertDialogIcon)
						.setTitle(R.string.alert_title_open_activity_failed)
						.setMessage(activity.getString(R.string.alert_message_open_activity_failed, dialogPair.second))
						.setPositiveButton(R.string.ok, null).show();
			}
		}
	}
}
