/*
 * On each resume, aligns the night mode with the dark-mode preference, switching to night when the
 * preference is on but the system is not.
 */
package org.linphone.activities;

import android.content.res.Configuration;
import android.os.Bundle;

import theme.NightModeDelegate;

import network.NetworkAlertActivity;

import org.linphone.settings.LinphonePreferences;

public abstract class ThemeableActivity extends NetworkAlertActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
        // Apply the dark mode preference as the night mode setting
        switch (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) {
            case Configuration.UI_MODE_NIGHT_UNDEFINED:
            case Configuration.UI_MODE_NIGHT_NO:
                if (LinphonePreferences.instance().isDarkModeEnabled())
                    NightModeDelegate.setNightMode(2); // night mode
                break;
            case Configuration.UI_MODE_NIGHT_YES:
                break;
            default:
                // Any other night-mode value returns here, so the day-mode step below is skipped.
                return;
        }

        // Reached for every known mode; with the preference off this forces day mode, even when
        // the system reports night.
        if (!LinphonePreferences.instance().isDarkModeEnabled())
        	NightModeDelegate.setNightMode(1); // day mode
	}
}
