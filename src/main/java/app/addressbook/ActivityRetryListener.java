/*
 * Dialog button handler that logs the user out through the MainActivity it was built with,
 * whichever button was pressed.
 */
package app.addressbook;

import android.content.DialogInterface;

import com.syriza.cmp.freecall.MainActivity;

public class ActivityRetryListener implements DialogInterface.OnClickListener {
	public final MainActivity activity;

	public ActivityRetryListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.logout();
	}
}
