/*
 * Reads a client API reply into status, message and data. The public constructor throws on a body
 * that is not an object, while of() turns every failure, including a missing code, into null.
 * okData gives the payload only for status "0".
 */
package api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parsed body of a client API reply such as {"code":"0","message":"OK"}. status is the reply's
 * "code" ("0" means success), or the given default when the body has no code.
 */
public class ApiResponse {
    public String status;
    /** The reply's "message" ("" when it has none). */
    public String message;
    /** The reply's "data" (JSON text) as an object, or null when it is empty or not an object. */
    public JSONObject data;

    /**
     * Throws JSONException when json is not a JSON object.
     */
    public ApiResponse(String json, String defaultStatus) throws JSONException {
        this(new JSONObject(json), defaultStatus);
    }

    ApiResponse(JSONObject object, String defaultStatus) {
        // Falls back to the given default; for example, {"message":"x"} with default "1" gets
        // status "1".
        this.status = object.optString("code", defaultStatus);
        this.message = object.optString("message");
        // optString yields text whether data is a string or a nested object, so both forms are
        // parsed here; missing data gives "" and so null.
        String text = object.optString("data");
        try {
            this.data = text.length() > 0 ? new JSONObject(text) : null;
        } catch (JSONException e) {
            this.data = null;
        }
    }

    /** The reply in body, which must carry a "code"; null when it does not or is not a JSON object. */
    public static ApiResponse of(String body) {
        try {
            JSONObject object = new JSONObject(body);
            // getString throws when "code" is absent, so that case also returns null.
            return new ApiResponse(object, object.getString("code"));
        } catch (Exception e) {
            return null;
        }
    }

    /** The data of a successful reply (code "0"), else null. */
    public JSONObject okData() {
        return "0".equals(status) ? data : null;
    }
}
