/*
 * Sends an unfriend request through the ApiRequest base and counts the Friends entries whose
 * Result is Y, as the add-friend task does. That count then drives one step of a batch delete held
 * by a DeleteResultCallback. A positive count is passed to addScrollOffset, and then the flow
 * either ends or starts the next batch. It ends when the callback has no items or ids left: the
 * progress dialog is dismissed, the total is toasted, the action mode finishes and contacts
 * reload. A zero count stops the whole flow with a failure toast.
 */
package friend;

import android.content.Context;
import android.util.Pair;
import android.widget.Toast;

import app.report.ApiConfig;
import app.report.ApiRequest;

import com.syriza.cmp.addressbook.AddressBookPersonalFragment;
import com.syriza.cmp.addressbook.DeleteResultCallback;
import com.syriza.cmp.freecall.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class UnFriendTask extends ApiRequest {
    public interface UnFriendListener {
    }

    public String userId;
    public ArrayList<String> userIds;
    public Context context;

    /**
     * Cast to DeleteResultCallback in onResponse; a null listener makes the response a no-op.
     */
    public UnFriendListener listener;

    public UnFriendTask(Context context, String userId, ArrayList<String> userIds, boolean testMode) {
        super(context, ApiRequest.getCoreApiUrl(context), "CAMPApp/UnFriend");
        // Overwrites the static ApiConfig.testMode shared by the whole process.
        ApiConfig.testMode = testMode;
        this.context = context;
        this.userId = userId;
        this.userIds = userIds;
    }

    @Override
    public void onResponse(Pair<Integer, String> response) {
        if (listener != null) {
            int numResults = 0;
            if ((response != null) && (response.first == 200)) {
                try {
                    JSONObject result = new JSONObject(response.second);
                    String errorCode = result.getString("code");
                    String message = result.getString("message");

                    String data = result.getString("data");
                    JSONObject dataObj = null;
                    if ((data != null) && (data.length() > 0)) {
                        dataObj = new JSONObject(data);
                    }

                    if (errorCode.equals("0")) {
                        JSONArray arrObj = dataObj.getJSONArray("Friends");
                        for (int i = 0; i < arrObj.length(); i++) {
                            JSONObject tmp = arrObj.getJSONObject(i);
                            String boo = tmp.getString("Result");
                            if ("Y".equalsIgnoreCase(boo)) {
                                numResults++;
                            }
                        }
                    } else {
                        if (message != null) {
                            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                        }
                    }
                } catch (Exception exception) {
                    // keep the count reached before the failure
                }


            } else {
                numResults = 0;
            }

            DeleteResultCallback callback = (DeleteResultCallback) listener;
            if (numResults != 0) {
                AddressBookPersonalFragment.addScrollOffset(callback.owner.owner, numResults);
                // The toast reads scrollOffset after this batch's count was passed to
                // addScrollOffset.
                if (callback.items.size() == 0 && callback.ids.size() == 0) {
                    callback.owner.owner.progressDialog.dismiss();
                    Toast.makeText(context, context.getString(R.string.delete_count) + callback.owner.owner.scrollOffset, Toast.LENGTH_LONG).show();
                    callback.actionMode.finish();
                    callback.owner.owner.reloadContacts();
                } else if (callback.ids.size() > 0) {
                    AddressBookPersonalFragment.runBatchOperation(callback.owner.owner, context, callback.actionMode, callback.ids, callback.items);
                } else if (callback.items.size() > 0) {
                    AddressBookPersonalFragment.runBatchAction(callback.owner.owner, context, callback.actionMode, callback.items);
                }
            } else {
                // On a zero count no further batch is started here; the dialog and action mode
                // close without reloading contacts.
                callback.owner.owner.progressDialog.dismiss();
                Toast.makeText(context, context.getString(R.string.delete_fail), Toast.LENGTH_LONG).show();
                callback.actionMode.finish();
            }
        }
    }
}
