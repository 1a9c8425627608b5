package app.callback;

/**
 * One server hub on a HubConnection; CallbackRegistry holds its named callbacks.
 */
public interface HubProxy {
}
