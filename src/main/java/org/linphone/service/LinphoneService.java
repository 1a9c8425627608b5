/*
 * An Android service whose lifetime bounds the SIP engine. onCreate makes sure a LinphoneContext
 * exists for this application and starts it, and onDestroy destroys it. The static instance,
 * together with isReady, lets other code tell when the engine can be used. The service is sticky
 * and does not allow binding.
 */
package org.linphone.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.linphone.LinphoneContext;
import org.linphone.LinphoneManager;

/**
 * The app's SIP service: it keeps the SIP engine (LinphoneContext, its LinphoneManager and core)
 * running while it runs, creating and starting it when nobody did before.
 */
public class LinphoneService extends Service {
    public static LinphoneService instance;

    public static boolean isReady() {
        // All three must hold: the service created, the context ready and the manager
        // instantiated; ServiceWaitThread polls this.
        return instance != null && LinphoneContext.isReady() && LinphoneManager.isInstantiated();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The engine belongs to this process's application; one left from another is let go.
        if (LinphoneContext.isReady() && LinphoneContext.instance().getApplicationContext() != getApplicationContext()) {
            LinphoneContext.instance().destroy();
        }
        if (!LinphoneContext.isReady()) {
            new LinphoneContext(getApplicationContext());
            LinphoneContext.instance().start(false);
        }
        // Set last, so isReady stays false until the engine has been set up.
        instance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it has been killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cleared first, so isReady turns false before the engine is destroyed.
        instance = null;
        if (LinphoneContext.isReady()) {
            LinphoneContext.instance().destroy();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
