/*
 * The JSON is parsed once, in the constructor, into the final entries list in array order. Callers
 * read the entries' fields directly.
 */
package app.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The company's rule buttons for the dial pad (FreeCall/QueryPhoneRuleForDialPad): a JSON array
 * of {"Type", "Label", "PrefixNumber"}. Type "1" is a QCall number, "2" an extension and "3" an
 * MVPN number; the prefix number is dialed in front of the typed one.
 */
public class DialPadRule {
    public static class PhoneRuleEntry {
        public String type;
        public String label;
        public String prefixNumber;
    }

    public final ArrayList<PhoneRuleEntry> entries = new ArrayList<>();

    /** Text that is not such an array gives no entries. */
    public DialPadRule(String json) {
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                PhoneRuleEntry entry = new PhoneRuleEntry();
                // optString gives "" for a missing key, so no field of a parsed entry is null.
                entry.type = item.optString("Type");
                entry.label = item.optString("Label");
                entry.prefixNumber = item.optString("PrefixNumber");
                entries.add(entry);
            }
        } catch (JSONException e) {
            // A failure partway clears the entries already added, so the list is always all
            // elements or none. For example, if the third element is not an object, the two
            // entries before it are dropped.
            entries.clear();
        }
    }
}
