/*
 * Handles the answer to a person query for the full profile screen; only the failure callback does
 * any work.
 */
package app.cymerix;

import android.app.Dialog;
import android.content.Context;
import android.widget.Toast;

import com.syriza.cmp.freecall.R;
import com.syriza.cmp.home.CymeRixInfo2Activity;

import app.model.ContactRecord;
import freecall.api.QueryPersonRequest;

public class ProfileLoadCallback implements QueryPersonRequest.PersonWithErrorListener {
    public final CymeRixInfo2Activity activity;

    public ProfileLoadCallback(CymeRixInfo2Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onPerson(Context context, ContactRecord result) {
    }

    /**
     * Stores whatever record came back, possibly null, on the activity, then refreshes the screen
     * and closes the progress dialog if one is set.
     */
    @Override
    public void onPersonFailed(Context context, ContactRecord contact, String errorMessage) {
        activity.userInfo = contact;
        activity.populateUserInfo();
        Dialog progressDialog = activity.progressDialog;
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // A toast appears only when no record came back. With a server message, that message sits
        // between the server-error and reopen-page strings; otherwise the connect-failed string
        // precedes the reopen-page text.
        if (contact == null) {
            if (errorMessage != null) {
                Toast.makeText(context, context.getString(R.string.error_message_server_error) +
                        errorMessage + context.getString(R.string.error_message_reopen_page), Toast.LENGTH_LONG).show();
            }
            else {
                Toast.makeText(context, context.getString(R.string.error_message_connect_failed) +
                        context.getString(R.string.error_message_reopen_page), Toast.LENGTH_LONG).show();
            }
        }
    }
}
