/*
 * Parses the rule help JSON into one flat list. Each group contributes a header row followed by
 * its rules, so one list can show both. Header rows carry only a title. Rule rows carry a type, a
 * title and a value, and buildPrefix turns the type into a label.
 */
package phonerule;

import android.content.Context;

import com.syriza.cmp.freecall.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The company's phone rule help (FreeCall/QueryPhoneRuleHelp_V4), flattened for the rule list: a
 * JSON array of groups {"Title", "Rules": [{"Type", "Title", "Value"}]}, each group giving a
 * header row followed by its rules.
 */
public class PhoneRuleList {
    public static class PhoneRule {
        public boolean isHeader;
        public String type;
        public String title;
        public String value;

        /** The name of the rule's dial type, put before its title: QCall, extension or MVPN. */
        public String buildPrefix(Context context) {
            if ("1".equals(type)) {
                return context.getString(R.string.app_name_freecall);
            } else if ("2".equals(type)) {
                return context.getString(R.string.call_extnumber);
            } else if ("3".equals(type)) {
                return context.getString(R.string.call_MVPN);
            }
            // Any other type, including the empty string left by a missing Type field, gets no
            // label.
            return "";
        }
    }

    public final ArrayList<PhoneRule> rules = new ArrayList<>();

    /** Null for null or unreadable text. */
    public static PhoneRuleList parse(Context context, String json) {
        if (json == null) {
            return null;
        }
        try {
            PhoneRuleList list = new PhoneRuleList();
            JSONArray groups = new JSONArray(json);
            // [{"Title":"A","Rules":[r1,r2]}] yields three rows in order: header A, then r1, then
            // r2.
            for (int i = 0; i < groups.length(); i++) {
                JSONObject group = groups.getJSONObject(i);
                PhoneRule header = new PhoneRule();
                header.isHeader = true;
                // optString gives an empty string for a missing key, so titles are never null.
                header.title = group.optString("Title");
                list.rules.add(header);
                // A group without a Rules array gives a header with no rules after it.
                JSONArray items = group.optJSONArray("Rules");
                for (int j = 0; items != null && j < items.length(); j++) {
                    // getJSONObject throws when an entry is not an object, and the whole parse
                    // then returns null rather than a partial list.
                    JSONObject item = items.getJSONObject(j);
                    PhoneRule rule = new PhoneRule();
                    rule.type = item.optString("Type");
                    rule.title = item.optString("Title");
                    rule.value = item.optString("Value");
                    list.rules.add(rule);
                }
            }
            return list;
        } catch (JSONException e) {
            return null;
        }
    }
}
