/*
 * Logs out on a dialog button press through MainActivity's current instance, but only while the
 * activity is still running.
 */
package app.addressbook;

import android.content.DialogInterface;

import com.syriza.cmp.freecall.MainActivity;

public class LogoutConfirmListener implements DialogInterface.OnClickListener {

	public LogoutConfirmListener(MainActivity activity) {

	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (MainActivity.isRunning()) {
			MainActivity.instance.logout();
		}
	}
}
