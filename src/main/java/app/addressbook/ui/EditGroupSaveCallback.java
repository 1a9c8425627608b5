/*
 * Handles the group-update result. On success it shows a toast, returns RESULT_OK with the boolean
 * extra "update" set to true to the launching activity and closes the screen. On failure it only
 * shows a toast and leaves the screen open for another try.
 */
package app.addressbook.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.syriza.cmp.addressbook.AddressBookEditContactGroupActivity;
import com.syriza.cmp.freecall.R;

import app.contact.api.UpdateGroupHeaderApi;

/**
 * Callback for a group update in AddressBookEditContactGroupActivity; on success
 * it returns an "update" result and closes the screen.
 */
public class EditGroupSaveCallback implements UpdateGroupHeaderApi.UpdateGroupHeaderListener {

    public final AddressBookEditContactGroupActivity activity;

    public EditGroupSaveCallback(AddressBookEditContactGroupActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onGroupUpdated(Context context, boolean success) {
        if (success) {
            Toast.makeText(activity.getApplicationContext(), R.string.update_success, Toast.LENGTH_SHORT).show();
            Intent result = new Intent();
            // The caller reads this extra from the result Intent, and it is set only on the
            // success path.
            result.putExtra("update", true);
            activity.setResult(Activity.RESULT_OK, result);
            activity.finish();
        } else {
            Toast.makeText(activity.getApplicationContext(), R.string.update_fail, Toast.LENGTH_SHORT).show();
        }
    }
}
