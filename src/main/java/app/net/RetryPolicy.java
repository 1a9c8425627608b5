/*
 * Holds only the retry count as a public, mutable int; nothing here checks it, so zero or negative
 * values are stored as given.
 */
package app.net;

/**
 * How often a broken link is tried again before it gives up.
 */
public class RetryPolicy {
    public int maxRetries;

    public RetryPolicy(int maxRetries) {
        this.maxRetries = maxRetries;
    }
}
