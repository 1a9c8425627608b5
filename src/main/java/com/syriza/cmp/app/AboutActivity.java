/*
 * Shows the app name followed by the installed version name, in a padded TextView built in code
 * with no layout file.
 */
package com.syriza.cmp.app;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.syriza.cmp.freecall.R;

/**
 * The "About" row of the More tab: the app's name and version.
 */
public class AboutActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_about);
        // Stays empty when the lookup fails or the version name is null, so only the name shows;
        // otherwise a space separates the name from the version.
        String version = "";
        try {
            String name = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            version = name == null ? "" : " " + name;
        } catch (PackageManager.NameNotFoundException e) {
            // the running package is always found
        }
        TextView text = new TextView(this);
        // Converts 16dp to pixels; at density 2.0 the padding is 32 px on each side.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        text.setText(getString(R.string.app_name_freecall) + version);
        setContentView(text);
    }
}
