/*
 * Sends an add-friend request through the ApiRequest base to the core API. When the response
 * arrives, it counts how many entries of the returned Friends array have a Result of Y. Nothing
 * happens on response unless listener is set, and then listener is cast to ScanAddFriendCallback.
 * A positive count shows a success toast and finishes the scanning fragment's activity with
 * RESULT_OK and the callback's scan intent, while zero shows a failure toast.
 */
package friend;

import android.app.Activity;
import android.content.Context;
import android.util.Pair;
import android.widget.Toast;

import app.friend.qrcode.ScanAddFriendCallback;
import app.report.ApiConfig;
import app.report.ApiRequest;

import com.syriza.cmp.freecall.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddFriendTask extends ApiRequest {
    public interface AddFriendListener {
    }

    public String friendId;
    public ArrayList<String> friendIds;
    public Context context;

    /**
     * Must be a ScanAddFriendCallback by the time a response arrives, since onResponse casts it;
     * left null, the response is ignored.
     */
    public AddFriendListener listener;

    public AddFriendTask(Context context, String friendId, ArrayList<String> friendIds, boolean testMode) {
        super(context, ApiRequest.getCoreApiUrl(context), "CAMPApp/AddFriend");
        // ApiConfig.testMode is static, so each constructed task overwrites it for the whole
        // process.
        ApiConfig.testMode = testMode;
        this.context = context;
        this.friendId = friendId;
        this.friendIds = friendIds;
    }

    @Override
    public void onResponse(Pair<Integer, String> response) {
        if (listener != null) {
            int numResults = 0;
            // Only status 200 is parsed; a null response or any other status keeps the count at
            // zero.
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

                    // Code "0" is success; a Friends array with Results Y, n and y counts 2, since
                    // the match ignores case.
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

            ScanAddFriendCallback callback = (ScanAddFriendCallback) listener;
            if (numResults > 0) {
                Toast.makeText(context, R.string.addressbook_personal_add_success, Toast.LENGTH_SHORT).show();
                Activity activity = callback.scanFragment.getActivity();
                activity.setResult(Activity.RESULT_OK, callback.scanIntent);
                activity.finish();
            } else {
                Toast.makeText(context, R.string.add_fail, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
