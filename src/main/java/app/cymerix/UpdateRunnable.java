/*
 * Refreshes the full profile screen by calling its populateUserInfo each time it runs.
 */
package app.cymerix;

import com.syriza.cmp.home.CymeRixInfo2Activity;

public class UpdateRunnable implements Runnable  {
    public final CymeRixInfo2Activity activity;

    public UpdateRunnable(CymeRixInfo2Activity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.populateUserInfo();
    }
}
