/*
 * Orders nodes depth-first so that each node comes after the nodes it depends on, and fails when
 * it finds a cycle. addNode registers a key with a null dependency list. visit recurses through a
 * node's list, using a visiting set to spot cycles and appending finished nodes to a result list.
 */
package graph;

import java.util.ArrayList;
import java.util.HashSet;

import maps.IndexedMap;

import pool.ObjectPool;

import reuse.SimpleObjectPool;

public final class DependencyGraph<T> {
    public final ObjectPool<ArrayList<T>> listPool = new SimpleObjectPool<>(10, 1);
    public final IndexedMap<T, ArrayList<T>> dependencies = new IndexedMap<>();
    public final ArrayList<T> sorted = new ArrayList<>();
    public final HashSet<T> visiting = new HashSet<>();

    public void addNode(T t) {
        // An existing key is left alone, so a dependency list already stored is never overwritten
        // with null.
        boolean contain = dependencies.indexOfKey(t) >= 0;
        if (!contain) dependencies.put(t, null);
    }

    // Depth-first visit: adds a node's dependencies before the node itself, throws on a cycle.
    public final void visit(T t, ArrayList<T> sorted, HashSet<T> visiting) {
        // A node already in the result is skipped, so shared dependencies are emitted only once.
        if (sorted.contains(t)) return;

        if (visiting.contains(t)) throw new RuntimeException("This graph contains cyclic dependencies");

        visiting.add(t);
        ArrayList<T> l = dependencies.getOrDefault(t, null);
        if (l != null) {
            int count = l.size();
            for (int i = 0; i < count; i++) {
                visit(l.get(i), sorted, visiting);
            }
        }
        visiting.remove(t);
        sorted.add(t);
    }
}
