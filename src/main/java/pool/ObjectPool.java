package pool;

/** A pool of reusable instances of T. */
public interface ObjectPool<T> {
}
