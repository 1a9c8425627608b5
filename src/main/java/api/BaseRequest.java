/*
 * Sits between ApiRequest and the chat requests. The final onResponse(Pair) classifies the raw
 * reply with errorOf and hands the reply and the error to the subclass's two-argument onResponse.
 * Host URLs come from string resources on first use and are then cached for the process. Both send
 * paths copy showProgress onto the inherited task before starting it, and the static helpers give
 * every subclass the same status, error and room-id result shapes.
 */
package api;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import com.syriza.cmp.freecall.R;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import app.chat.ChatRoomManager;
import app.model.KeyValuePair;
import app.report.ApiRequest;
import app.util.StringUtils;

/**
 * Base of the chat and sticker requests. Like ApiRequest it wraps one HttpRequestTask2, but a
 * subclass receives the reply together with an error text, which is null only for a reply with a
 * status from 200 to 399.
 */
public abstract class BaseRequest extends ApiRequest {
    /**
     * Filled lazily by the getters below, then reused for every request.
     */
    public static String apiHostUrl, legacyHostUrl, stickerUrl;

    /** Whether the progress dialog shows while the request runs (it needs a progress message). */
    public boolean showProgress;

    public BaseRequest(Context context, String baseUrl, String path, boolean showProgress) {
        super(context, baseUrl, path);
        this.showProgress = showProgress;
    }

    /** The chat API host (rooms, messages, read and push state). */
    public static String getApiHostUrl(Context context) {
        if (apiHostUrl == null) {
            apiHostUrl = context.getString(R.string.chat_api_url);
        }
        return apiHostUrl;
    }

    /** The older chat host (MessageLite, InboxListInfo). */
    public static String getLegacyHostUrl(Context context) {
        if (legacyHostUrl == null) {
            legacyHostUrl = context.getString(R.string.chat_legacy_api_url);
        }
        return legacyHostUrl;
    }

    /** The sticker shop host. */
    public static String getBaseUrl(Context context) {
        if (stickerUrl == null) {
            stickerUrl = context.getString(R.string.sticker_api_url);
        }
        return stickerUrl;
    }

    public abstract void onResponse(Pair<Integer, String> data, String error);

    @Override
    public final void onResponse(Pair<Integer, String> response) {
        onResponse(response, errorOf(response));
    }

    /**
     * The error text of a reply: null for a status from 200 to 399, otherwise the same texts
     * ApiRequest shows (a 400 reply adds its body).
     */
    public String errorOf(Pair<Integer, String> response) {
        // These negative statuses come from the task, not the server: -2 or no reply reads as a
        // failed connection, and -1 as a timeout.
        if (response == null || response.first == -2) {
            return context.getString(R.string.error_message_connect_failed);
        } else if (response.first == -1) {
            return context.getString(R.string.error_message_socket_timeout);
        } else if (response.first < 200 || response.first >= 400) {
            if (response.first == HttpURLConnection.HTTP_BAD_REQUEST) {
                return context.getString(R.string.error_message_server_error) + response.second;
            }
            return context.getString(R.string.error_message_server_error) + "error code: " + response.first;
        }
        return null;
    }

    /** The reply's status, or -1 when there is no reply. */
    public static int statusOf(Pair<Integer, String> data) {
        // The same -1 as a timeout, so callers tell the two cases apart by the error text.
        return data != null ? data.first : -1;
    }

    /** The error with the text of resId put before it (when both are given). */
    public String prefixError(int resId, String error) {
        // If either value is missing the error passes through unchanged, so a success stays null.
        if (error != null && resId != 0) {
            return StringUtils.concat(context.getString(resId), "\n", error);
        }
        return error;
    }

    /** A result naming the room under "ChatRoomID". */
    public static Bundle roomResult(String roomId) {
        Bundle result = new Bundle();
        result.putString("ChatRoomID", roomId);
        return result;
    }

    /** Tells the room list the room is gone; no messages were bulk-deleted in an open window. */
    public static void dispatchRoomRemoved(String roomId) {
        Bundle event = roomResult(roomId);
        // Uses the same event name as MessagePurgeRequest, so receivers read deleteflag to tell
        // the two cases apart.
        event.putBoolean("deleteflag", false);
        ChatRoomManager.dispatchEvent("deleteResult", event, null);
    }

    /** POSTs params as one JSON object, with the given headers. */
    public void send(ArrayList<? extends Pair<String, ?>> params, String progressMessage, ArrayList<KeyValuePair> headers) {
        // Copied on every send because the inherited task reads its own flag.
        task.showProgress = showProgress;
        sendJsonRequest(params, progressMessage, headers);
    }

    /** GETs the request's URL with the given headers. */
    public void sendRequest(String progressMessage, ArrayList<KeyValuePair> headers) {
        task.showProgress = showProgress;
        // Resolves to the inherited three-argument sendRequest with fullUrl, not back to this
        // method.
        sendRequest(fullUrl, progressMessage, headers);
    }
}
