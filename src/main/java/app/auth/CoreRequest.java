/*
 * Base for the sign-in requests. It fixes the core host from getCoreApiUrl, offers a plain JSON
 * send and a signed one-field send, and unwraps a 200 body into an ApiResponse. Subclasses call
 * start or send, then read their reply in onResponse through replyOf.
 */
package app.auth;

import android.content.Context;
import android.util.Pair;

import java.util.ArrayList;

import api.ApiResponse;
import app.addressbook.ui.ListPairUtil;
import app.model.KeyValuePair;
import app.report.ApiRequest;
import app.ui.CmpSignatureHolder;

/**
 * Base of the sign-in requests to the core host (CAMPApp/...), whose replies read
 * {"code","message","data"}.
 */
public abstract class CoreRequest extends ApiRequest {

    public CoreRequest(Context context, String path) {
        super(context, getCoreApiUrl(context), path);
    }

    /** POSTs params as one JSON object, with the given headers. */
    public void send(ArrayList params, String progressMessage, ArrayList<KeyValuePair> headers) {
        sendJsonRequest(params, progressMessage, headers);
    }

    /** POSTs one field with the app's signature and role, to container 0004. */
    public void sendSigned(String name, String value) {
        ArrayList<KeyValuePair> headers = new ArrayList<>();
        headers.add(new KeyValuePair("ContainerName", "0004"));
        // The authentication code and the "Roles"/"CMP" pair lead the parameters.
        ArrayList params = ListPairUtil.addEntryPair(headers, new KeyValuePair("AuthenticationCode", CmpSignatureHolder.cmpSignature), "Roles", "CMP");
        // The caller's single field goes after the fixed ones.
        params.add(new Pair(name, value));
        sendJsonRequest(params, null, headers);
    }

    /** The reply of a 200 response, or null for any other response or a body that is not a reply. */
    public static ApiResponse replyOf(Pair<Integer, String> response) {
        // A null response gives null too; e.g. (500, body) gives null, and (200, body) gives
        // whatever ApiResponse.of makes of the body.
        return response != null && response.first == 200 ? ApiResponse.of(response.second) : null;
    }
}
