/*
 * Turns PackageMonitor's register and unregister into no-ops, so a monitor can be registered and
 * unregistered without a package manager service and never receives a package-change callback.
 */
package com.syriza.cmp.freecall;

import android.content.Context;
import android.os.Handler;
import android.os.UserHandle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host has no package manager service to tell of installed or removed apps: the share
 * button's list of apps (ActivityChooserModel) registers for that news and, here, hears none.
 */
@Implements(className = "com.android.internal.content.PackageMonitor", isInAndroidSdk = false)
public class HostPackageMonitor {

    @Implementation
    protected void register(Context context, UserHandle user, Handler handler) {
    }

    @Implementation
    protected void unregister() {
    }
}
