package app.addressbook.ui;

import java.util.ArrayList;

import app.model.KeyValuePair;

/**
 * Static helper that adds an entry and a new KeyValuePair to a list and
 * returns a new empty ArrayList.
 */
public final class ListPairUtil {

    /**
     * Appends two items in order: entry, then a new pair (value, label). The returned list is new
     * and unrelated to list.
     */
    public static ArrayList addEntryPair(ArrayList list, KeyValuePair entry, String value, String label) {
        list.add(entry);
        list.add(new KeyValuePair(value, label));
        return new ArrayList();
    }
}
