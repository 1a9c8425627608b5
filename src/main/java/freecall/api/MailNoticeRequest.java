/*
 * Posts a mail notice for an account and tells the listener whether the server accepted it. Fill
 * the fields through the constructor, set listener, then call sendMailNotice. When the reply
 * arrives, onResponse reports through onSent, provided listener is non-null by then.
 */
package freecall.api;

import android.content.Context;
import android.util.Pair;

import com.syriza.cmp.freecall.R;

import java.util.ArrayList;

import app.model.KeyValuePair;

import org.json.JSONObject;

public class MailNoticeRequest extends FreeCallBaseRequest {
    public interface Listener {
        /**
         * Called with false for a non-200 status, a non-zero code, a missing key or malformed
         * JSON.
         */
        void onSent(Context context, boolean success);
    }

    public Context context;
    public String accountId;
    public boolean needToSend;
    public String createName;
    public String title;
    public String body;
    public Listener listener;

    public MailNoticeRequest(Context context,
                             String accountId,
                             String title,
                             String body,
                             boolean needToSend,
                             String createName,
                             boolean serial) {
        super(context, FreeCallBaseRequest.getFreeCallApiUrl(context), "FreeCall/AddMailNotice",
                        serial);
        this.context = context;

        this.accountId = accountId;
        this.title = title;
        this.body = body;
        this.needToSend = needToSend;
        this.createName = createName;
    }

    @Override
    public void onResponse(Pair<Integer, String> result) {
        if (this.listener != null) {
            boolean success = false;
            if (result != null && result.first.intValue() == 200) {
                try {
                    String content = result.second;
                    JSONObject json = new JSONObject(content);
                    String code = json.getString("code");
                    // The value is read only so that a reply without a message key counts as a
                    // failure.
                    json.getString("message");
                    String data = json.getString("data");
                    // a non-empty payload must still be valid JSON
                    if (data != null && data.length() > 0) {
                        new JSONObject(data);
                    }

                    // The code check comes last, so a "0" with invalid data still yields false.
                    if (code.equals("0")) {
                        success = true;
                    }
                } catch (Exception e) {

                }
            }
            // onSent is reached on every path, including a null result.
            this.listener.onSent(context, success);
        }
    }

    public void sendMailNotice() {
        ArrayList<KeyValuePair> headerList = new ArrayList<>();
        KeyValuePair header = new KeyValuePair("Roles", "QCall");
        headerList.add(header);

        ArrayList<Pair<String, String>> paramList = new ArrayList<>();
        paramList.add(new Pair<String, String>("AccountID", accountId));
        paramList.add(new Pair<String, String>("Title", title));
        paramList.add(new Pair<String, String>("Body", body));
        // The flag is sent as the text "1" or "0".
        paramList.add(new Pair<String, String>("NeedToSend", needToSend ? "1" : "0"));
        paramList.add(new Pair<String, String>("CreateName", createName));

        // The progress text comes from a string resource and is passed to sendJsonRequest with the
        // parameters and the Roles header.
        String message = context.getResources().getString(R.string.process_message_handle);
        sendJsonRequest(paramList, message, headerList);
    }
}
