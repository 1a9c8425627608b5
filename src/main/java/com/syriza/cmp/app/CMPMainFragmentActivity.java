package com.syriza.cmp.app;

import app.ui.AnalyticsLogger;
import app.ui.SessionStore;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import network.NetworkAlertFragmentActivity;

/**
 * Base fragment activity that logs app open, foreground, background and close events for the
 * current user while observing the process lifecycle.
 */
public class CMPMainFragmentActivity extends NetworkAlertFragmentActivity implements LifecycleObserver {

    /** True while addObserver replays the process lifecycle's current state to this activity. */
    private boolean replayingStart;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsLogger.installCrashHandler(getApplicationContext());
        // Only a fresh start logs an open. A recreation passes a non-null saved state and is not
        // logged again.
        if (savedInstanceState == null) {
            String packageName = getPackageName();
            // The freecall package uses the preference file of com.syriza.cmp, which is
            // "com.syriza.cmp.preference.system".
            if ("com.syriza.cmp.freecall".equals(packageName)) {
                packageName = "com.syriza.cmp";
            }
            SharedPreferences settings = getSharedPreferences(packageName + ".preference.system",Context.MODE_PRIVATE);

            // The user is loaded from preferences only while it is null. After that, an empty
            // string stands for no saved user.
            if (SessionStore.currentUser == null) {
                SessionStore.currentUser = settings.getString("current_user","");
            }
            AnalyticsLogger.logOpenApp(this,SessionStore.currentUser,settings.getString("devicetoken",""));
        }
        // Registered on every create, even after recreation. onDestroy removes it again.
        // While the app is already in the foreground, addObserver replays ON_START to this new
        // observer; that replay is not logged.
        replayingStart = true;
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        replayingStart = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        String packageName = getPackageName();
        if ("com.syriza.cmp.freecall".equals(packageName)) {
            packageName = "com.syriza.cmp";
        }
        SharedPreferences settings = getSharedPreferences(packageName + ".preference.system",Context.MODE_PRIVATE);
        if (SessionStore.currentUser == null) {
            SessionStore.currentUser = settings.getString("current_user","");
        }
        // A recreation, such as after rotation, logged no open, so it logs no close either.
        if (!isChangingConfigurations()) {
            AnalyticsLogger.logCloseApp(this,SessionStore.currentUser);
        }

        // Remove this observer from the process lifecycle
        ProcessLifecycleOwner.get().getLifecycle().removeObserver(this);
    }

    /**
     * This is the process-wide ON_START, sent when the app comes to the foreground. Every
     * registered instance logs it.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    private void onStartLifecycle()
    {
        if (replayingStart) {
            return;
        }
        String packageName = getPackageName();
        if ("com.syriza.cmp.freecall".equals(packageName)) {
            packageName = "com.syriza.cmp";
        }
        SharedPreferences settings = getSharedPreferences(packageName + ".preference.system",Context.MODE_PRIVATE);
        Context context = getApplicationContext();
        if (SessionStore.currentUser == null) {
            SessionStore.currentUser = settings.getString("current_user","");
        }
        AnalyticsLogger.logActiveApp(context, SessionStore.currentUser);
    }

    /**
     * This is the process-wide ON_STOP, sent when the app as a whole leaves the foreground.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private void onStopLifecycle()
    {
        String packageName = getPackageName();
        if ("com.syriza.cmp.freecall".equals(packageName)) {
            packageName = "com.syriza.cmp";
        }
        SharedPreferences settings = getSharedPreferences(packageName + ".preference.system",Context.MODE_PRIVATE);
        if (SessionStore.currentUser == null) {
            SessionStore.currentUser = settings.getString("current_user","");
        }
        AnalyticsLogger.logBackgroundApp(this,SessionStore.currentUser);
    }
}
