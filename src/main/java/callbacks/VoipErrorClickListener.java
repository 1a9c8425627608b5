/*
 * A click handler that holds the welcome activity; which button was pressed is ignored, and every
 * click ends the step the same way.
 */
package callbacks;

import android.app.Activity;
import android.content.DialogInterface;

import com.syriza.cmp.freecall.login.WelcomeNew2Activity;

/** OK on the "can not use VoIP" dialog: the welcome step ends cancelled, which closes the app. */
public class VoipErrorClickListener implements DialogInterface.OnClickListener {
    public final WelcomeNew2Activity activity;

    public VoipErrorClickListener(WelcomeNew2Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The cancelled result is set before finish so the caller receives it in its activity
        // result.
        activity.setResult(Activity.RESULT_CANCELED);
        activity.finish();
    }
}
