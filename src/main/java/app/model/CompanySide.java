/*
 * Holds a site's dialing values in two forms: the raw strings as received, and the forms
 * parseReplaceData derives from them.
 */
package app.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialing rules of one company site, from FreeCall/GetCompanySideInformation and the sideInfo
 * table (ContactTable type 2).
 */
public class CompanySide {
    public String companyId;
    public String plant;
    public String sideCode;
    public String mvpnCode;
    /**
     * Already an int here; nothing in this class parses it.
     */
    public int extensionLength;
    /** Raw values as received; callers clear them once parseReplaceData has run. */
    public String replaceData;
    public String outLinePrefixCode;
    public String globalLinePrefixCode;

    /** Parsed forms kept by parseReplaceData. */
    public JSONArray replaceRules;
    public String outLinePrefix;
    public String globalLinePrefix;

    /**
     * Keeps the replace data as JSON, a single object being taken as a one-rule list, and the
     * two prefix codes with null turned into "". Throws when the replace data is not JSON; the
     * prefixes are kept either way.
     */
    public void parseReplaceData(String replaceData, String outLinePrefixCode, String globalLinePrefixCode)
            throws JSONException {
        // Trimmed, so " 9 " is kept as "9". These are set before the replace data is parsed, which
        // is why a parse failure leaves them in place.
        outLinePrefix = outLinePrefixCode == null ? "" : outLinePrefixCode.trim();
        globalLinePrefix = globalLinePrefixCode == null ? "" : globalLinePrefixCode.trim();
        // Reset to empty first, so blank data, or data that fails to parse, leaves an empty list
        // rather than the previous rules.
        replaceRules = new JSONArray();
        String data = replaceData == null ? "" : replaceData.trim();
        if (data.length() == 0) {
            return;
        }
        // {"a":1} becomes the one-rule list [{"a":1}], an array text is parsed as it is, and text
        // starting with anything else throws from the JSONArray constructor.
        if (data.startsWith("{")) {
            replaceRules.put(new JSONObject(data));
        } else {
            replaceRules = new JSONArray(data);
        }
    }
}
