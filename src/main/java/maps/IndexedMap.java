/*
 * Keys and values sit at matching positions in two public lists. indexOfKey's equals-based scan
 * finds one slot that serves both lists.
 */
package maps;

import java.util.ArrayList;

/**
 * A map kept in two parallel lists, so each entry has an index; meant for a few entries, where a
 * linear lookup is cheap.
 */
public class IndexedMap<K, V> {
    public final ArrayList<K> keys = new ArrayList<>();
    public final ArrayList<V> values = new ArrayList<>();

    /** The key's index, or -1 when it is absent. */
    public int indexOfKey(K key) {
        return keys.indexOf(key);
    }

    /** Sets the key's value, adding the key at the end when it is new; returns the old value. */
    public V put(K key, V value) {
        int index = indexOfKey(key);
        if (index >= 0) {
            // An existing key keeps its slot, and List.set hands back the value it replaced.
            return values.set(index, value);
        }
        // A new key is appended to both lists together, so the slots stay aligned: with three keys
        // present, the new one gets index 3.
        keys.add(key);
        values.add(value);
        return null;
    }

    /** The key's value (which may be null), or defaultValue when the key is absent. */
    public V getOrDefault(K key, V defaultValue) {
        int index = indexOfKey(key);
        // A key stored with a null value returns null here, not defaultValue.
        return index >= 0 ? values.get(index) : defaultValue;
    }
}
