/*
 * Handles the reply to a request for a forgotten id or password on the ForgetIdPwdActivity reached
 * through a ForgetPwdCallback. The progress dialog is cleared first. A success code then shows a
 * message that closes the screen on OK. A first NameRequired answer reveals the name field, and
 * every other outcome toasts the failure with the server's message, leaving the screen open for
 * another try.
 */
package app.auth;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.Toast;

import com.syriza.cmp.freecall.R;
import com.syriza.cmp.login.ForgetIdPwdActivity;

import api.ApiResponse;
import app.login.listeners.ForgetPwdCallback;

/**
 * Asks the server to mail a forgotten login id (looked up by email) or a new password (looked up
 * by login id). The server can ask for the person's name as well when the value alone is not
 * enough; the name field is then shown for the next attempt.
 */
public class ForgetIdPwdRequest extends CoreRequest {

    /** Marker for the holder of the ForgetIdPwdActivity the response is shown in. */
    public interface ResultCallback {
    }

    public String accountValue;
    public String nameValue;
    public boolean forgetLoginId;
    public ResultCallback resultListener;

    public ForgetIdPwdRequest(Context context, String accountValue, String nameValue, boolean forgetLoginId) {
        super(context, "CAMPApp/ForgetLoginIdOrPassword");
        this.accountValue = accountValue;
        this.nameValue = nameValue;
        this.forgetLoginId = forgetLoginId;
    }

    @Override
    public void onResponse(Pair<Integer, String> response) {
        // This also ignores a null resultListener.
        if (!(resultListener instanceof ForgetPwdCallback)) {
            return;
        }
        final ForgetIdPwdActivity activity = ((ForgetPwdCallback) resultListener).activity;
        // The dialog is cleared before the finishing check, so it goes even when the screen is
        // closing.
        Dialog progressDialog = activity.progressDialog;
        if (progressDialog != null) {
            progressDialog.dismiss();
            activity.progressDialog = null;
        }
        if (activity.isFinishing()) {
            return;
        }

        // The screen stays open after a connection failure, so the user can try again.
        if (response == null || response.first != 200) {
            Toast.makeText(activity, R.string.error_message_connect_failed, Toast.LENGTH_LONG).show();
            return;
        }
        ApiResponse reply = ApiResponse.of(response.second);
        String code = reply == null ? null : reply.status;
        String message = reply == null ? null : reply.message;
        // NameRequired counts for "Y" or "y"; a missing data object or field counts as not
        // required.
        boolean nameRequired = reply != null && reply.data != null && "Y".equalsIgnoreCase(reply.data.optString("NameRequired"));

        if ("0".equals(code)) {
            // Done: the mail is on its way, and the screen closes once the message is read.
            new AlertDialog.Builder(activity)
                    .setMessage(TextUtils.isEmpty(message) ? activity.getString(R.string.send_success) : message)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.finish();
                        }
                    })
                    .setCancelable(false)
                    .show();
        } else if (nameRequired && activity.nameInput.getVisibility() != View.VISIBLE) {
            activity.nameInput.setVisibility(View.VISIBLE);
            // The line view is shown together with the name field.
            activity.line.setVisibility(View.VISIBLE);
            activity.nameInput.requestFocus();
            if (!TextUtils.isEmpty(message)) {
                // The server's message becomes the field's error text, so it shows right at the
                // field.
                activity.nameInput.setError(message);
            }
        } else {
            String text = activity.getString(R.string.failed);
            if (!TextUtils.isEmpty(message)) {
                // The generic failure text comes first and the server's message goes on the next
                // line; e.g. "Failed\nNo such account".
                text = text + "\n" + message;
            }
            Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
        }
    }
}
