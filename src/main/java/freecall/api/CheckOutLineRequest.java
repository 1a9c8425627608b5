/*
 * Asks the server whether a number may be dialled on the out line. On the reply it either places
 * the pending outgoing call or shows a no-permission toast. The listener field must hold a
 * CallScreenBinder, whose presenter holds the pending intent used for the call.
 */
package freecall.api;

import android.content.Context;
import android.util.Pair;

import com.syriza.cmp.freecall.R;

import app.ralrivio.CallScreenBinder;
import app.ralrivio.IncomingCallHandler;

import org.json.JSONObject;

public class CheckOutLineRequest extends FreeCallBaseRequest {
    public interface Listener {

    }

    public Context context;
    public String accountId;
    public String number;
    public Listener listener;

    public CheckOutLineRequest(Context context, String accountId, String number, boolean serial) {
        super(context, FreeCallBaseRequest.getFreeCallApiUrl(context), "FreeCall/CheckCanCallOutLine", serial);
        this.context = context;
        this.accountId = accountId;
        this.number = number;
    }

    @Override
    public void onResponse(Pair<Integer, String> result) {
        if (this.listener != null) {
            // Stays false for a non-200 status, a non-zero code, a missing key or bad JSON, so
            // every failure ends in the toast.
            boolean isConform = false;
            if (result != null && result.first.intValue() == 200) {
                try {
                    String content = result.second;
                    JSONObject json = new JSONObject(content);
                    String code = json.getString("code");
                    // The value is read only so that a reply without a message key counts as a
                    // failure.
                    json.getString("message");
                    String data = json.getString("data");
                    JSONObject item = data != null && data.length() > 0 ? new JSONObject(data) : null;

                    if (code.equals("0")) {
                        // The check passes only when isPassCheck is exactly "1".
                        isConform = "1".equals(item.getString("isPassCheck"));
                    }
                } catch (Exception e) {

                }
            }
            // The listener is used only as this binder, so an object of another type fails the
            // cast.
            CallScreenBinder binder = (CallScreenBinder) this.listener;
            if (isConform) {
                IncomingCallHandler handler = binder.presenter;
                handler.placeOutgoingCall(handler.pendingIntent);
            } else {
                binder.presenter.showToast(context.getString(R.string.alert_message_no_permission_outline), 1);
            }
            // Cleared on both paths, and only after placeOutgoingCall has read it.
            binder.presenter.pendingIntent = null;
        }
    }
}
