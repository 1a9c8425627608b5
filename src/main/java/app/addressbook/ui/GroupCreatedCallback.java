/*
 * Completes group creation from the edit-group screen. A non-empty id from the server is returned
 * together with the names captured at construction, and the screen finishes. Otherwise a failure
 * toast is shown and RESULT_CANCELED is set, while the screen stays open.
 */
package app.addressbook.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.syriza.cmp.addressbook.AddressBookEditContactGroupActivity;
import app.contact.api.AddGroupDetailRequest;
import com.syriza.cmp.freecall.R;

public class GroupCreatedCallback implements AddGroupDetailRequest.AddGroupDetailListener {

    public final AddressBookEditContactGroupActivity activity;
    /**
     * The names are stored at construction and echoed back unchanged, not read from the server
     * reply.
     */
    public final String groupNameCh;
    public final String groupNameEng;
    public GroupCreatedCallback(AddressBookEditContactGroupActivity activity, String chName, String engName) {
        this.activity = activity;
        groupNameCh = chName;
        groupNameEng = engName;
    }

    @Override
    public void onGroupCreated(Context context, String result) {
        if (result != null && !result.isEmpty()) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("GroupId", result);
            returnIntent.putExtra("GroupNameCh", groupNameCh);
            returnIntent.putExtra("GroupNameEng", groupNameEng);
            activity.setResult(Activity.RESULT_OK, returnIntent);
            activity.finish();
        } else {
            Toast.makeText(activity.getApplicationContext(), R.string.add_fail,
                    Toast.LENGTH_SHORT).show();
            // The activity is not finished here, and a later successful call would replace this
            // result with RESULT_OK.
            activity.setResult(Activity.RESULT_CANCELED, null);
        }
    }
}
