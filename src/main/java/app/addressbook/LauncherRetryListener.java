package app.addressbook;

import com.syriza.cmp.freecall.LauncherActivity;

import app.ralrivio.ServiceStarter;

/**
 * Opens the main screen with the saved intent once the service starter is ready.
 */
public class LauncherRetryListener implements ServiceStarter.ReadyCallback {
	public final LauncherActivity launcher;

	public LauncherRetryListener(LauncherActivity launcher) {
		this.launcher = launcher;
	}

	@Override
	public void onReady() {
		// Reuses the intent kept on the launcher, so the main screen gets the original launch
		// data.
		launcher.openMainScreen(launcher.savedIntent);
	}
}
