package app.task;

/** The work of one request, run within a session. */
public interface RequestTask {
}
