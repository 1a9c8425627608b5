/*
 * Fetches the agreement and fills the AgreementActivity reached through an AgreementCallback. The
 * progress dialog is cleared first. A success reply then fills the title and HTML and enables the
 * agree button, while any failure toasts and closes the screen.
 */
package app.auth;

import android.app.Dialog;
import android.content.Context;
import android.util.Pair;
import android.widget.Toast;

import com.syriza.cmp.freecall.R;
import com.syriza.cmp.login.AgreementActivity;

import java.util.ArrayList;

import org.json.JSONObject;

import api.ApiResponse;
import app.login.listeners.AgreementCallback;
import app.model.KeyValuePair;

/**
 * Loads the registration agreement shown by AgreementActivity: its id, title and HTML content.
 */
public class AgreementRequest extends CoreRequest {

    /** Marker for the holder of the AgreementActivity the response is shown in. */
    public interface ResultCallback {
    }

    public String url;
    public ResultCallback resultListener;

    public AgreementRequest(Context context) {
        super(context, "CAMPApp/GetAgreement");
        // fullUrl is the base URL joined with the path, as built by the CoreRequest constructor.
        url = fullUrl;
    }

    public void send(String url, String progressMessage, ArrayList<KeyValuePair> headers) {
        // Sends to the url passed in, which may differ from the field above, through the base
        // request's unsigned path.
        sendRequest(url, progressMessage, headers);
    }

    /**
     * Fills the screen and enables the agree button on code "0". Any failure toasts and closes the
     * screen, as there is nothing to agree to.
     */
    @Override
    public void onResponse(Pair<Integer, String> response) {
        // This also rejects a null resultListener, since instanceof is false for null.
        if (!(resultListener instanceof AgreementCallback)) {
            return;
        }
        AgreementActivity activity = ((AgreementCallback) resultListener).activity;
        // The dialog is dismissed before the finishing check, so it is cleared even when the
        // screen is already closing.
        Dialog progressDialog = activity.progressDialog;
        if (progressDialog != null) {
            progressDialog.dismiss();
            activity.progressDialog = null;
        }
        if (activity.isFinishing()) {
            return;
        }

        ApiResponse reply = replyOf(response);
        JSONObject item = reply == null ? null : reply.okData();
        if (item != null) {
            try {
                // A missing AgreementId throws and falls through to the toast and finish; a
                // missing Title or Content only shows as "".
                activity.agreementId = item.getString("AgreementId");
                activity.titleView.setText(item.optString("Title"));
                activity.contentView.loadDataWithBaseURL(null, item.optString("Content"), "text/html", "UTF-8", null);
                // The button stays disabled unless an agreement id was read.
                activity.agreeButton.setEnabled(true);
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Toast.makeText(activity, R.string.get_agreement_failed, Toast.LENGTH_LONG).show();
        activity.finish();
    }
}
