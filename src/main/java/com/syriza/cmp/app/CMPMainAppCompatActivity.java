/*
 * Base activity that reports app usage to AnalyticsLogger: an open on a fresh create, a close on a
 * destroy that is not a configuration change, and active or background whenever the whole process
 * enters or leaves the foreground. Those foreground events come from ProcessLifecycleOwner; each
 * instance adds itself as an observer in onCreate and removes itself in onDestroy, so the observer
 * methods run only between those two calls. Every logging path first fills the shared
 * SessionStore.currentUser from the preference key "current_user" if it is still null.
 */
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

import com.syriza.cmp.freecall.MainActivity;

import network.NetworkAlertActivity;

public class CMPMainAppCompatActivity extends NetworkAlertActivity implements LifecycleObserver {

    /** True while addObserver replays the process lifecycle's current state to this activity. */
    private boolean replayingStart;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs on every create, recreations included, before any of the logging below.
        AnalyticsLogger.installCrashHandler(getApplicationContext());
        // Saved state means the activity is being recreated, so the open event and the devicetoken
        // read happen only on a first creation.
        if (savedInstanceState == null) {
            String packageName = getPackageName();
            // The freecall package reads the same preference file as com.syriza.cmp, which is
            // "com.syriza.cmp.preference.system".
            if ("com.syriza.cmp.freecall".equals(packageName)) {
                packageName = "com.syriza.cmp";
            }
            SharedPreferences settings = getSharedPreferences(packageName + ".preference.system",Context.MODE_PRIVATE);

            // Only a null user is loaded; an empty string, which getString returns when the key is
            // absent, counts as loaded and is never read again.
            if (SessionStore.currentUser == null) {
                SessionStore.currentUser = settings.getString("current_user","");
            }
            AnalyticsLogger.logOpenApp(this,SessionStore.currentUser,settings.getString("devicetoken",""));
        }
        // Added on every create, including recreation. onDestroy removes it again.
        // While the app is already in the foreground, addObserver replays ON_START to this new
        // observer; that replay is not logged.
        replayingStart = true;
        // addObserver delivers events up to the process's current state synchronously before it
        // returns, which is why the flag can be cleared on the very next line.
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
     * ProcessLifecycleOwner sends ON_START when the first activity of the process starts, not when
     * this one does, and every live registered instance receives it.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    private void onStartLifecycle()
    {
        if (replayingStart) {
            return;
        }
        startSync();
    }

    /**
     * ON_STOP arrives only after the last activity of the process has stopped, with a short delay,
     * so moving between the app's own activities does not produce it.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private void onStopLifecycle()
    {
        stopSync();
    }

    public void stopSync()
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

    /**
     * Public, so subclasses may call it directly; such calls bypass the replayingStart check,
     * which lives only in onStartLifecycle.
     */
    public void startSync()
    {
        String packageName = getPackageName();
        if ("com.syriza.cmp.freecall".equals(packageName)) {
            packageName = "com.syriza.cmp";
        }
        SharedPreferences settings = getSharedPreferences(packageName + ".preference.system",Context.MODE_PRIVATE);
        // The active event is logged with the application context, while stopSync passes the
        // activity itself.
        Context context = getApplicationContext();
        if (SessionStore.currentUser == null) {
            SessionStore.currentUser = settings.getString("current_user","");
        }
        AnalyticsLogger.logActiveApp(context, SessionStore.currentUser);
    }

    /**
     * Reports true only when this instance is the freecall MainActivity or a subclass of it; every
     * other subclass reports false.
     */
    @Override
    public boolean isNetworkAlertEnable() {
        if(this instanceof MainActivity)
            return true;
        else
            return false;
    }

}
