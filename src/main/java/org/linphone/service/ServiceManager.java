/*
 * Holds a context for stopping LinphoneService. clearServices removes every proxy config from the
 * core, when a core exists, and then stops the service.
 */
package org.linphone.service;

import android.content.Context;
import android.content.Intent;

import org.linphone.LinphoneManager;
import org.linphone.core.Core;

/** The main screen's hold on the SIP service, to shut it down before the app starts over. */
public class ServiceManager {
    public final Context context;

    public ServiceManager(Context context) {
        this.context = context;
    }

    /** Drops the SIP accounts and stops the service, which stops the engine. */
    public void clearServices() {
        Core core = LinphoneManager.getCore();
        if (core != null) {
            // Skipped when there is no core; the service is stopped either way.
            core.clearProxyConfig();
        }
        context.stopService(new Intent(context, LinphoneService.class));
    }
}
