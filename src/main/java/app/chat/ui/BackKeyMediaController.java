/*
 * A MediaController that consumes the back key itself, so the playing screen closes instead of the
 * shown controls taking the key.
 */
package app.chat.ui;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.widget.MediaController;

/**
 * The player's controls. The back key, which the shown controls would otherwise take, closes the
 * playing screen.
 */
public class BackKeyMediaController extends MediaController {
    public final Activity activity;

    public BackKeyMediaController(Context context, Activity activity, boolean useFastForward) {
        super(context, useFastForward);
        this.activity = activity;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Both the down and the up of back are consumed so the controller never acts on either;
        // only the up hides the controls and finishes, so one press finishes once.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                hide();
                activity.finish();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
