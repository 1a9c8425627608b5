/*
 * A stateless static helper that hides the soft keyboard through InputMethodManager; unlike
 * ChatTracker.track, it tolerates a null activity.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/** The soft keyboard. */
public class KeyboardUtils {

    /** Hides the keyboard from the activity's focused view, if any. */
    public static void hideKeyboard(Activity activity) {
        // A null activity returns at once instead of failing on getCurrentFocus.
        if (activity == null) {
            return;
        }
        View focus = activity.getCurrentFocus();
        // With no focused view there is no window token, so the keyboard is left as it is.
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }
}
