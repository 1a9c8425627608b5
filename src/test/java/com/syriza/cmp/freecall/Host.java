package com.syriza.cmp.freecall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/**
 * Does the host's part under Robolectric: starts the activities and services the app asks for,
 * hands results back to the activity that asked, and lets the app's timers and threads run.
 */
public class Host {
    public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    public final List<Intent> intents = new ArrayList<>();
    public final List<Service> services = new ArrayList<>();

    public Host() {
        try {
            StandInServer.start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // Robolectric creates no manifest provider: ProcessLifecycleOwner needs its initializer.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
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
        for (int round = 0; round < 50; round++) {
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
                    controller.pause().stop().destroy();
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
            if (next != null && next.getComponent() != null) {
                try {
                    @SuppressWarnings("unchecked")
                    Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                    if (!stack.isEmpty()) {
                        stack.get(stack.size() - 1).pause();
                    }
                    stack.add(Robolectric.buildActivity(cls, next).setup());
                    intents.add(next);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                changed = true;
            }
            if (!changed && shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().equals(Duration.ZERO)) {
                break;
            }
        }
        return top();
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

    static void waitForBackgroundWork() {
        try {
            Thread.sleep(150);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
