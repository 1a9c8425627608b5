/*
 * The retry policy and address are fixed at construction. config stays assignable and is null
 * until set.
 */
package app.http;

import app.net.RetryPolicy;

/**
 * A client's HTTP session: how often a broken request is tried again, the address requests are
 * under (empty when each request names its own), and the session's config.
 */
public class HttpSession {
    public final RetryPolicy retryPolicy;
    public final String url;
    public HttpSessionConfig config;

    public HttpSession(RetryPolicy retryPolicy, String url) {
        this.retryPolicy = retryPolicy;
        this.url = url;
    }
}
