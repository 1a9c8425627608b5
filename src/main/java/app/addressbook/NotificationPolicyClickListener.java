/*
 * Dialog click handler that sends the user from the preference activity to the system notification
 * policy access settings. It waits for a result under request code 10.
 */
package app.addressbook;

import android.content.DialogInterface;
import android.content.Intent;

import com.syriza.cmp.freecall.FreeCallPreferenceActivity;

public class NotificationPolicyClickListener implements DialogInterface.OnClickListener
{
    public final FreeCallPreferenceActivity activity;

    public NotificationPolicyClickListener(FreeCallPreferenceActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // Opens the system screen for Do Not Disturb access
        Intent intent = new Intent();
        intent.setAction("android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS");
        intent.addCategory("android.intent.category.DEFAULT");
        // These two flags keep the settings screen out of the back stack and out of the recents
        // list once the user leaves it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        try
        {
            // onActivityResult receives 10 as the request code. Any exception, such as no activity
            // for this action, is caught and ignored, so the click does nothing instead of
            // crashing.
            activity.startActivityForResult(intent, 10);
        }
        catch (Exception e)
        {
        }
    }
}
