package com.syriza.cmp.freecall;

import android.app.Activity;
import android.os.Bundle;

/**
 * The main screen that LauncherActivity opens once the user is signed in and the SIP service is
 * ready.
 */
public class MainActivity extends Activity {
    public static MainActivity instance;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
}
