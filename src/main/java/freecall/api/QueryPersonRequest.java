/*
 * Looks up a person by account on behalf of a querying company and account, and hands the parsed
 * ContactRecord to one of three listener kinds. Set listener, and extras when wanted, then call
 * queryPerson. The reply reaches onResponse, which picks the callback by the listener's type.
 * Nothing is reported if listener is null when the reply arrives.
 */
package freecall.api;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import com.syriza.cmp.freecall.R;

import java.util.ArrayList;

import app.model.ContactRecord;
import app.model.KeyValuePair;

import org.json.JSONObject;

public class QueryPersonRequest extends FreeCallBaseRequest {
    /**
     * The base callback receives the record, or null when the lookup failed for any reason.
     */
    public interface PersonListener {
        void onPerson(Context context, ContactRecord record);
    }

    /**
     * This variant also receives this request's extras bundle as it was set.
     */
    public interface PersonWithExtrasListener extends PersonListener {
        void onPersonLoaded(Context context, ContactRecord record, Bundle extras);
    }

    /**
     * This variant also receives the server message, which is set only when the server answered
     * with a non-zero code.
     */
    public interface PersonWithErrorListener extends PersonListener {
        void onPersonFailed(Context context, ContactRecord record, String message);
    }

    public Context context;
    public String accountId;
    public String queryerCompanyId;
    public String queryerAccountId;
    public PersonListener listener;
    /**
     * The extras are not sent to the server; they are only passed back through onPersonLoaded.
     */
    public Bundle extras;

    public QueryPersonRequest(Context context,
                              String accountId,
                              String queryerCompanyId,
                              String queryerAccountId,
                              boolean serial) {
        super(context, FreeCallBaseRequest.getFreeCallApiUrl(context), "FreeCall/QueryPersonByCompanyID_V2", serial);
        this.context = context;
        this.accountId = accountId;
        this.queryerCompanyId = queryerCompanyId;
        this.queryerAccountId = queryerAccountId;
    }

    @Override
    public void onResponse(Pair<Integer, String> result) {
        if (this.listener != null) {
            String message = null;
            ContactRecord record = null;
            if (result != null && result.first.intValue() == 200) {
                try {
                    String content = result.second;
                    JSONObject json = new JSONObject(content);
                    String code = json.getString("code");
                    message = json.getString("message");
                    String data = json.getString("data");
                    // Empty data leaves item null, so a "0" code throws on item.getString and the
                    // record stays null.
                    JSONObject item = data != null && data.length() > 0 ? new JSONObject(data) : null;

                    if (code.equals("0")) {
                        ContactRecord parsed = new ContactRecord();
                        // CanUseVOIP, CanReceiveExtFree, IsRegisterApp and IsEffectiveAccount
                        // count as true only for "1". The two PBX flags below count as true only
                        // for "Y". Any other value gives false.
                        parsed.canUseVoip = "1".equals(item.getString("CanUseVOIP"));
                        parsed.accountId = item.getString("AccountID");
                        parsed.canReceiveExtFree = "1".equals(item.getString("CanReceiveExtFree"));
                        parsed.freeCallAccount = item.getString("FreeCallAccount");
                        parsed.companyId = item.getString("CompanyID");
                        parsed.companyPbxCode = item.getString("CompanyPBXCode");
                        parsed.aliasAccount = item.getString("AliasAccount");
                        parsed.canCallFromPbx = "Y".equals(item.getString("IsCanCallFromPBX"));
                        parsed.haveSettingPbx = "Y".equals(item.getString("IsHaveSettingPBX"));
                        parsed.sideCode = item.getString("SideCode");
                        parsed.sideCodeMvpn = item.getString("SideCodeMVPN");
                        parsed.registeredApp = "1".equals(item.getString("IsRegisterApp"));
                        parsed.effectiveAccount = "1".equals(item.getString("IsEffectiveAccount"));
                        // A person who is found is reported with a null message.
                        message = null;
                        record = parsed;
                    } else {
                        // a logging failure keeps the server message
                        try {
                            Log.v("API_QueryPerson", message);
                        } catch (Exception ignored) {
                        }
                    }
                } catch (Exception e) {
                    // Malformed JSON or a missing key reports a null record and a null message.
                    message = null;
                }
            }
            PersonListener l = this.listener;
            // The extras variant is checked first, so a listener implementing both subtypes
            // receives only onPersonLoaded.
            if (l instanceof PersonWithExtrasListener) {
                ((PersonWithExtrasListener)l).onPersonLoaded(context, record, extras);
            } else if (l instanceof PersonWithErrorListener) {
                ((PersonWithErrorListener)l).onPersonFailed(context, record, message);
            } else {
                // Plain listeners get no message, so a null record does not tell them whether the
                // server refused or the request failed.
                l.onPerson(context, record);
            }
        }
    }

    /**
     * Sends the three IDs as parameters with a Roles header. The listener and extras must be set
     * before the reply arrives.
     */
    public void queryPerson() {
        ArrayList<KeyValuePair> headerList = new ArrayList<>();
        KeyValuePair header = new KeyValuePair("Roles", "QCall");
        headerList.add(header);

        ArrayList<Pair<String, String>> paramList = new ArrayList<>();
        paramList.add(new Pair<String, String>("AccountID", this.accountId));
        paramList.add(new Pair<String, String>("QueryerCompanyID", this.queryerCompanyId));
        paramList.add(new Pair<String, String>("QueryerAccountID", this.queryerAccountId));

        String message = context.getResources().getString(R.string.loading_data);
        sendJsonRequest(paramList, message, headerList);
    }
}
