package com.syriza.cmp.freecall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import org.linphone.service.LinphoneService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.push2.PushPreferences;
import app.ui.SessionStore;
import standin.StandInServer;

/**
 * Does the host's part under Robolectric: starts the activities and services the app asks for,
 * hands results back to the activity that asked, and lets the app's timers and threads run.
 */
public class Host {
    public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    public final List<Intent> intents = new ArrayList<>();
    public final List<Service> services = new ArrayList<>();
    /** Intents that name no activity of the app (sharing, viewing, pickers): other apps would take them. */
    public final List<Intent> toOtherApps = new ArrayList<>();
    /** Activities paused under one started above them: they resume when it closes. */
    final List<ActivityController<? extends Activity>> paused = new ArrayList<>();

    /** The host of the test before: its activities outlive it in the process-wide lifecycle. */
    static Host last;

    public Host() {
        // As in a new process, the last test's screens no longer follow the app's lifecycle.
        if (last != null) {
            for (ActivityController<? extends Activity> controller : last.stack) {
                if (controller.get() instanceof LifecycleObserver) {
                    ProcessLifecycleOwner.get().getLifecycle().removeObserver((LifecycleObserver) controller.get());
                }
            }
        }
        last = this;
        try {
            StandInServer.start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // Robolectric creates no manifest provider: ProcessLifecycleOwner needs its initializer.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        // The app's file provider, which shared and opened chat files are read through.
        Robolectric.setupContentProvider(ShareFileProvider.class, "com.syriza.cmp.freecall.fileprovider");
    }

    public Activity launch(Class<? extends Activity> cls) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), cls);
        return start(intent);
    }

    public Activity start(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            stack.add(Robolectric.buildActivity(cls, intent).setup());
            intents.add(intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return settle();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Runs until nothing more happens, and returns the activity on top. */
    public Activity settle() {
        Application app = RuntimeEnvironment.getApplication();
        int quietRounds = 0;
        for (int round = 0; round < 60; round++) {
            boolean changed = false;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            waitForBackgroundWork();
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = stack.size() - 1; i >= 0; i--) {
                Activity activity = stack.get(i).get();
                if (activity.isFinishing()) {
                    ActivityController<? extends Activity> controller = stack.remove(i);
                    Intent intent = intents.remove(i);
                    if (i > 0) {
                        try {
                            shadowOf(stack.get(i - 1).get()).receiveResult(intent,
                                    shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
                        } catch (RuntimeException notForResult) {
                            // started without a result
                        }
                    }
                    // One already paused under another is not paused twice.
                    if (!paused.remove(controller)) {
                        controller.pause();
                    }
                    controller.stop().destroy();
                    if (i > 0 && i == stack.size() && paused.remove(stack.get(i - 1))) {
                        stack.get(i - 1).resume();
                    }
                    changed = true;
                    break;
                }
            }
            Intent service = shadowOf(app).getNextStartedService();
            if (service != null) {
                startService(service);
                changed = true;
            }
            Intent next = shadowOf(app).getNextStartedActivity();
            int running = next == null || next.getComponent() == null ? -1 : singleTaskIndex(next);
            if (running >= 0) {
                // A singleTask activity already running takes the intent; those above it close.
                for (int j = stack.size() - 1; j > running; j--) {
                    stack.get(j).get().finish();
                }
                stack.get(running).newIntent(next);
                changed = true;
            } else if (next != null && next.getComponent() != null) {
                try {
                    @SuppressWarnings("unchecked")
                    Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                    if (!stack.isEmpty()) {
                        stack.get(stack.size() - 1).pause();
                        paused.add(stack.get(stack.size() - 1));
                    }
                    stack.add(Robolectric.buildActivity(cls, next).setup());
                    intents.add(next);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                changed = true;
            } else if (next != null) {
                toOtherApps.add(next);
            }
            // Three quiet rounds in a row give background requests time to answer.
            quietRounds = changed ? 0 : quietRounds + 1;
            if (quietRounds >= 3 && shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().equals(Duration.ZERO)) {
                break;
            }
        }
        return top();
    }

    /** Where a singleTask activity of the intent's class runs in the stack, or -1. */
    int singleTaskIndex(Intent intent) {
        try {
            ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(intent.getComponent(), 0);
            if (info.launchMode != ActivityInfo.LAUNCH_SINGLE_TASK) {
                return -1;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
        for (int i = 0; i < stack.size(); i++) {
            Activity activity = stack.get(i).get();
            if (!activity.isFinishing() && activity.getClass().getName().equals(intent.getComponent().getClassName())) {
                return i;
            }
        }
        return -1;
    }

    public void startService(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            services.add(Robolectric.buildService(cls, intent).create().startCommand(0, 1).get());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Starts from the state sign-in leaves (LoginNewActivity.handleLoginResult's preferences and
     * a ready SIP service) and launches the app until the main screen is up.
     */
    public static MainActivity signedIn(Host host, boolean callDnd) {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("com.syriza.cmp.preference.system", Context.MODE_PRIVATE).edit()
                .putString("current_user", "U1001@corp.example").putString("companyid", "C001")
                .putString("chinese_name", "Alice").putString("english_name", "Alice Chen")
                .putString("email", "alice@example.com").putString("login_account", "alice").commit();
        SessionStore.currentUser = "U1001@corp.example";
        new PushPreferences(app).setCallDnd(callDnd);
        // The account's own setting is the server's (CheckAuthorization_V4), which the main screen follows.
        try {
            StandInServer.running.find("accounts", "UserID", "U1001@corp.example").getJSONObject("Voip")
                    .put("DoNotDisturb", callDnd ? "1" : "0");
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
        host.startService(new Intent(app, LinphoneService.class));
        Activity top = host.launch(LauncherActivity.class);
        for (int i = 0; i < 5 && !(top instanceof MainActivity); i++) {
            top = host.settle();
        }
        return (MainActivity) top;
    }

    static void waitForBackgroundWork() {
        try {
            Thread.sleep(150);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
