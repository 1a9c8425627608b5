/*
 * Dismisses the keyboard through InputMethodManager, using the focused view's window token; the
 * class keeps no state between calls.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Called when the user taps into a list or a search button: hides the soft keyboard of the
 * activity's focused view, if any.
 */
public class ChatTracker {

    public static void track(Activity activity) {
        View focus = activity.getCurrentFocus();
        // With no focused view there is no window token to pass, so nothing is hidden; the flag 0
        // asks for no special hiding behaviour.
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }
}
