/*
 * ServiceStarter calls onReady once the SIP service is up, and that is the point where this
 * callback finishes the welcome step.
 */
package callbacks;

import app.ralrivio.ServiceStarter;

import com.syriza.cmp.freecall.login.WelcomeNew2Activity;

/** Ends the welcome step once the SIP service is up. */
public class RegisterCallback implements ServiceStarter.ReadyCallback {
    public final WelcomeNew2Activity activity;

    public RegisterCallback(WelcomeNew2Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onReady() {
        // A destroyed welcome screen is left alone, so completeWelcome never runs after
        // destruction.
        if (!activity.destroyed) {
            activity.completeWelcome();
        }
    }
}
