package app.addressbook;

import android.content.DialogInterface;

import com.syriza.cmp.freecall.LauncherActivity;

/**
 * Dialog click listener that finishes the launcher and relaunches it with false.
 */
public class ExitDialogClickListener implements DialogInterface.OnClickListener {
	public final LauncherActivity activity;

	public ExitDialogClickListener(LauncherActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Runs for any button. The current launcher finishes before the new one is started.
		activity.finish();
		LauncherActivity.relaunch(activity, false);
	}
}
