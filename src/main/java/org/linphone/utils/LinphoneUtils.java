/*
 * A static helper that asks the current core to rescan video devices; with no core it does
 * nothing.
 */
package org.linphone.utils;

import org.linphone.LinphoneManager;
import org.linphone.core.Core;

public class LinphoneUtils {
    /** Lets the core look for cameras again (after the camera permission was granted). */
    public static void reloadVideoDevices() {
        Core core = LinphoneManager.getCore();
        if (core != null) {
            core.reloadVideoDevices();
        }
    }
}
