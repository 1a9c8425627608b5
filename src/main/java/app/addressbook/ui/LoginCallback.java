/*
 * Handles a person lookup for ContactDetailFragment; only the failure path does any work. It
 * stores the returned record, redraws the details and dismisses any progress dialog. When no
 * record came back, it shows a long toast. The toast holds the server-error text, the error and a
 * reopen hint, or the connect-failed text and the hint when the error is null.
 */
package app.addressbook.ui;

import android.app.Dialog;
import android.content.Context;
import android.widget.Toast;

import app.model.ContactRecord;
import freecall.api.QueryPersonRequest;
import com.syriza.cmp.freecall.R;

public class LoginCallback implements QueryPersonRequest.PersonWithErrorListener {

    public final ContactDetailFragment controller;

    public LoginCallback(ContactDetailFragment controller) {
        this.controller = controller;
    }

    @Override
    public void onPerson(Context context, ContactRecord person) {
    }

    @Override
    public void onPersonFailed(Context context, ContactRecord person, String error) {
        // The record is stored and shown before the null check, so a null person sets qcallInfo to
        // null before any toast appears.
        controller.qcallInfo = person;
        controller.populateDetails();
        Dialog progressDialog = controller.progressDialog;
        // The progress dialog may not exist, so it is dismissed only when present.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        if (person == null) {
            if (error != null) {
                Toast.makeText(context, context.getString(R.string.error_message_server_error) + error + context.getString(R.string.error_message_reopen_page),
                        Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, context.getString(R.string.error_message_connect_failed) + context.getString(R.string.error_message_reopen_page),
                        Toast.LENGTH_LONG).show();
            }
        }
    }
}
