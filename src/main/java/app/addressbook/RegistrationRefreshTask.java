/*
 * Runs once after the connect button's one-second delay. If the network is reachable it asks the
 * core to refresh its registrations; otherwise, or when there is no core, it reports None so the
 * fragment offers the connect button again.
 */
package app.addressbook;

import org.linphone.LinphoneManager;
import org.linphone.core.Core;
import org.linphone.core.RegistrationState;

public class RegistrationRefreshTask implements Runnable {

    public final CallHistoryFragment fragment;

    public RegistrationRefreshTask(CallHistoryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        Core core = LinphoneManager.getCore();
        if (null != core) {
            if (core.isNetworkReachable()) {
                // No state is pushed to the fragment here, so the bar stays on the connecting
                // view.
                core.refreshRegisters();
            } else {
                fragment.updateConnectionState(RegistrationState.None);
            }
        } else {
            fragment.updateConnectionState(RegistrationState.None);
        }
    }
}
