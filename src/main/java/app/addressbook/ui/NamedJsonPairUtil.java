package app.addressbook.ui;

import android.util.Pair;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Static helper to add a (name, JSONArray) pair to a list.
 */
public final class NamedJsonPairUtil {

    /**
     * Stores name as first and array as second. Duplicate names are appended as separate entries.
     */
    public static void addNamedArray(String name, JSONArray array, ArrayList list) {
        list.add(new Pair(name, array));
    }
}
