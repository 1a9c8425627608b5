package org.linphone.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.linphone.LinphoneManager;

/** The app's SIP service: it owns the LinphoneManager (and its core) while it runs. */
public class LinphoneService extends Service {
    public static LinphoneService instance;

    public static boolean isReady() {
        return instance != null && LinphoneManager.isInstantiated();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LinphoneManager.createAndStart(this);
        instance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        instance = null;
        LinphoneManager.destroy();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
