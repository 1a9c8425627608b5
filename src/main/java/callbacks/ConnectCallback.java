/*
 * Keeps the welcome activity for the first-login listener and adds no behaviour of its own beyond
 * that reference.
 */
package callbacks;

import com.syriza.cmp.freecall.login.WelcomeNew2Activity;

import freecall.api.FirstLoginRequest;

/** Ties a first-login request to the welcome screen that sent it; the request does the rest. */
public class ConnectCallback implements FirstLoginRequest.Listener {
    public final WelcomeNew2Activity activity;

    public ConnectCallback(WelcomeNew2Activity activity) {
        this.activity = activity;
    }
}
