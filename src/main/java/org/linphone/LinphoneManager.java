package org.linphone;

import android.content.Context;

import org.linphone.core.Core;

/** Holds the SIP core for the running LinphoneService. */
public class LinphoneManager {
    public static LinphoneManager instance;

    public final Context context;
    public final Core core;
    public boolean online;

    public LinphoneManager(Context context) {
        this.context = context.getApplicationContext();
        this.core = new Core();
    }

    public static synchronized void createAndStart(Context context) {
        if (instance == null) {
            instance = new LinphoneManager(context);
        }
    }

    public static synchronized void destroy() {
        instance = null;
    }

    public static synchronized boolean isInstantiated() {
        return instance != null;
    }

    public static synchronized LinphoneManager getInstance() {
        if (instance == null) {
            throw new RuntimeException("Linphone Manager should be created before accessed");
        }
        return instance;
    }

    public static Core getCore() {
        return instance != null ? instance.core : null;
    }

    /** Marks this user as reachable and registers the SIP accounts again. */
    public void changeStatusToOnline() {
        online = true;
        core.refreshRegisters();
    }
}
