package app.addressbook.ui;

import android.util.Pair;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Static helper to add a Pair to a list and return a new empty JSONArray.
 */
public final class JsonArrayUtil {

    /**
     * The pair is appended to list. The returned JSONArray is new and unrelated to it.
     */
    public static JSONArray collectPair(ArrayList list, Pair pair) {
        list.add(pair);
        return new JSONArray();
    }
}
