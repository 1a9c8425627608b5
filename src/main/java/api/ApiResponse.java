package api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parsed body of a client API reply such as {"code":"0","message":"OK"}. status is the reply's
 * "code" ("0" means success), or the given default when the body has no code.
 */
public class ApiResponse {
    public String status;

    /**
     * Throws JSONException when json is not a JSON object.
     */
    public ApiResponse(String json, String defaultStatus) throws JSONException {
        JSONObject object = new JSONObject(json);
        this.status = object.optString("code", defaultStatus);
    }
}
