/*
 * Sets up a fixed-size slot array for a pool. The constructor rejects a non-positive maxPoolSize
 * and stores minPoolSize without checking it.
 */
package reuse;

import pool.ObjectPool;

/** A pool that keeps at most maxPoolSize instances, in an array made up front. */
public class SimpleObjectPool<T> implements ObjectPool<T> {
    public final Object[] pool;
    public final int minPoolSize;

    public SimpleObjectPool(int maxPoolSize, int minPoolSize) {
        if (maxPoolSize <= 0) {
            throw new IllegalArgumentException("The max pool size must be > 0");
        }
        this.pool = new Object[maxPoolSize];
        this.minPoolSize = minPoolSize;
    }
}
