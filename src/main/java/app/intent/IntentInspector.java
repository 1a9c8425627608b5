/*
 * Static checks on an incoming Intent. checkIntent delegates to isLoginIntent, which needs both a
 * data URI and one of four actions.
 */
package app.intent;

import android.content.Intent;

/**
 * Tells intents that carry a job for the main screen (a call or a link to open, with its data)
 * from a plain start of the app.
 */
public class IntentInspector {

    /** True when the launcher should hand the intent to the main screen instead of welcoming. */
    public static boolean checkIntent(Intent intent) {
        return isLoginIntent(intent);
    }

    /** The action travels as the "action" extra once a trampoline has cleared the intent's own. */
    public static boolean isLoginIntent(Intent intent) {
        // Without data there is nothing to call or open, so such an intent counts as a plain start
        // even with a matching action.
        if (intent == null || intent.getData() == null) {
            return false;
        }
        String action = intent.getStringExtra("action");
        // The extra takes precedence over the intent's own action. For example, action VIEW with
        // extra ACTION_CALL is judged as CALL.
        if (action == null) {
            action = intent.getAction();
        }
        // Calling equals on the constants makes a null action give false.
        return Intent.ACTION_CALL.equals(action) || Intent.ACTION_DIAL.equals(action)
                || Intent.ACTION_VIEW.equals(action) || Intent.ACTION_SENDTO.equals(action);
    }
}
