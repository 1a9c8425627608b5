/*
 * Pairs an HttpSession with the RequestTask that runs in it; both are fixed at construction and
 * exposed as final fields.
 */
package app.request;

import app.http.HttpSession;
import app.task.RequestTask;

/** A request tied to the session it is sent in, with the task that does its work. */
public class SessionBoundRequest {
    public final HttpSession session;
    public final RequestTask task;

    public SessionBoundRequest(HttpSession session, RequestTask task) {
        this.session = session;
        this.task = task;
    }
}
