/*
 * Posts to the core API's "CAMPApp/QueryHelperList" through ApiRequest and parses the reply into
 * ChatGroup helpers, each with optional Tree entries. onResponse calls the listener exactly once.
 * The listener gets null for a non-200 status, a code other than "0", or any parse error. It gets
 * an empty list when the call succeeds but has no data.
 */
package app.chat;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.model.ChatGroup;
import app.report.ApiRequest;

/**
 * Asks the core API for the user's chat helpers (each with its trees), for the personal chat
 * list. The caller builds the body and headers (ContainerName, AuthenticationCode, Roles, UserId,
 * CompanyId); the listener gets the helpers, or null when no answer could be read.
 */
public class ChatListLoader extends ApiRequest {
    /**
     * These fill each helper's owner fields; they are never taken from the reply.
     */
    public String userId, companyId;
    public ChatListLoaderCallback listener;

    public ChatListLoader(Context context, String userId, String companyId, boolean showErrors) {
        super(context, getCoreApiUrl(context), "CAMPApp/QueryHelperList");
        this.userId = userId;
        this.companyId = companyId;
        this.showErrors = showErrors;
    }

    @Override
    public void onResponse(Pair<Integer, String> response) {
        ArrayList<ChatGroup> helpers = null;
        if (response != null && response.first == 200) {
            try {
                JSONObject json = new JSONObject(response.second);
                // A missing "code" throws and gives null; any value but "0" also leaves helpers
                // null, which looks the same to the listener as a failed request.
                if ("0".equals(json.getString("code"))) {
                    String data = json.optString("data");
                    // "data" holds a JSON array encoded as a string; when it is missing or empty,
                    // the listener gets an empty list, not null.
                    JSONArray rows = data.length() > 0 ? new JSONArray(data) : new JSONArray();
                    // Created before the loop, but any exception later in the loop resets the
                    // result to null, so the listener never sees a partial list.
                    helpers = new ArrayList<>();
                    for (int i = 0; i < rows.length(); i++) {
                        JSONObject row = rows.getJSONObject(i);
                        // HelperId is required, and a missing one fails the whole list; the other
                        // fields become "" when absent.
                        ChatGroup helper = new ChatGroup(companyId, userId, row.getString("HelperId"), row.optString("HelperName"),
                                row.optString("HelperNickName"), row.optString("HelperPic"), row.optString("HelperDescription"),
                                row.optString("ModifyDate"));
                        JSONArray trees = row.optJSONArray("Trees");
                        // When "Trees" is missing or empty, helper.trees is left as ChatGroup sets
                        // it rather than set to an empty list.
                        if (trees != null && trees.length() > 0) {
                            helper.trees = new ArrayList<>();
                            for (int j = 0; j < trees.length(); j++) {
                                JSONObject t = trees.getJSONObject(j);
                                // TreeId is required just as HelperId is: one tree without it
                                // fails the whole list.
                                helper.trees.add(helper.new Tree(t.getString("TreeId"), t.optString("EventStatus"),
                                        t.optString("TreeTypeId"), t.optString("TreeTypeName"), t.optString("TreeGroupId"),
                                        t.optString("TreeGroupName"), t.optString("TreeDescription")));
                            }
                        }
                        helpers.add(helper);
                    }
                }
            } catch (Exception e) {
                // String.valueOf keeps the log call working when the exception has no message.
                Log.e("API_QueryHelperList", String.valueOf(e.getMessage()));
                helpers = null;
            }
        }
        // Runs on failure too, so the caller always hears back; with a null listener the result is
        // dropped.
        if (listener != null) {
            listener.onHelpersLoaded(context, helpers);
        }
    }

    public interface ChatListLoaderCallback {
        /** The user's helpers in the server's order, or null on failure. */
        default void onHelpersLoaded(Context context, ArrayList<ChatGroup> helpers) {
        }
    }
}
