/*
 * Sends the registration fields to the "CAMPApp/Register" endpoint through CoreRequest and turns
 * the answer into a dialog on the RegisterActivity that the listener holds. The constructor only
 * stores the fields. onResponse runs when the answer arrives: it dismisses the activity's progress
 * dialog, then treats the answer as a success only when the HTTP status is 200 and the parsed
 * status is "0". The listener must be a RegisterActivityCallback set before the answer comes;
 * otherwise the answer is dropped.
 */
package app.auth;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.syriza.cmp.freecall.R;
import com.syriza.cmp.login.RegisterActivity;

import api.ApiResponse;
import app.login.listeners.RegisterActivityCallback;
import app.login.listeners.RegisterCancelListener;
import app.login.listeners.RegisterFinishListener;

/**
 * Sends the registration form. The values are kept so the caller can build the body from them.
 */
public class RegisterRequest extends CoreRequest {

    /** Marker for the holder of the RegisterActivity the response is shown in. */
    public interface ResultCallback {
    }

    public String email;
    public String agreementId;
    public String password;
    public String name;
    public String englishName;
    public String sex;
    public String companyName;
    public String phone1;
    public String phone2;
    public String fax;
    public String country;
    public String postCode;
    public String address;
    /**
     * Only a RegisterActivityCallback makes onResponse act; null or any other holder drops the
     * answer silently.
     */
    public ResultCallback listener;

    public RegisterRequest(Context context, String email, String agreementId, String password, String name, String englishName, String sex, String companyName, String phone1, String phone2, String fax, String country, String postCode, String address) {
        super(context, "CAMPApp/Register");
        this.email = email;
        this.agreementId = agreementId;
        this.password = password;
        this.name = name;
        this.englishName = englishName;
        this.sex = sex;
        this.companyName = companyName;
        this.phone1 = phone1;
        this.phone2 = phone2;
        this.fax = fax;
        this.country = country;
        this.postCode = postCode;
        this.address = address;
    }

    /**
     * Success shows the server's message and closes the form on OK. Failure shows the reason with
     * OK, which keeps the form for another try, and Cancel, which closes it.
     */
    @Override
    public void onResponse(Pair<Integer, String> response) {
        if (!(listener instanceof RegisterActivityCallback)) {
            return;
        }
        RegisterActivityCallback callback = (RegisterActivityCallback) listener;
        RegisterActivity activity = callback.activity;
        // The progress dialog is dismissed and its reference cleared before the finishing check,
        // so even a closing activity never keeps a stale dialog.
        Dialog progressDialog = activity.progressDialog;
        if (progressDialog != null) {
            progressDialog.dismiss();
            activity.progressDialog = null;
        }
        // A finishing activity gets no dialog, since a window can no longer be shown on it.
        if (activity.isFinishing()) {
            return;
        }

        // code stays null when the status was 200 but ApiResponse.of gave null, which leads to the
        // failure dialog with only the "failed" text and no server message.
        String code = null;
        String message = null;
        if (response != null && response.first == 200) {
            ApiResponse reply = ApiResponse.of(response.second);
            if (reply != null) {
                code = reply.status;
                message = reply.message;
            }
        } else {
            // A null response or any status other than 200 is shown as a connection failure, never
            // as the server's own message.
            message = activity.getString(R.string.error_message_connect_failed);
        }

        // Only "0" is success; for example "1" or a null code opens the failure dialog. The
        // success dialog cannot be cancelled, so the user must press OK and RegisterFinishListener
        // always runs.
        if ("0".equals(code)) {
            new AlertDialog.Builder(activity)
                    .setMessage(TextUtils.isEmpty(message) ? activity.getString(R.string.done) : message)
                    .setPositiveButton(R.string.ok, new RegisterFinishListener(callback))
                    .setCancelable(false)
                    .show();
        } else {
            // With message "X" the text is two lines, the "failed" string then "X"; an empty
            // message leaves the single line.
            String text = activity.getString(R.string.failed);
            if (!TextUtils.isEmpty(message)) {
                text = text + "\n" + message;
            }
            new AlertDialog.Builder(activity)
                    .setMessage(text)
                    .setPositiveButton(R.string.ok, null)
                    .setNegativeButton(R.string.cancel, new RegisterCancelListener(callback))
                    .show();
        }
    }
}
