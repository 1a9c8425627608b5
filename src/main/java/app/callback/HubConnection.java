/*
 * Keeps a long-polling link. Transport's thread negotiates a connection id and then polls again
 * and again. Each hub call or state change it receives is posted to the main thread, where
 * onReceived routes the call by its lower-cased hub and method names into the registries built
 * with createHubProxy. invoke sends the client's own calls on a fresh thread and reports the
 * result on the main thread. connectionId is written by the polling thread and read by invoke's
 * threads. Hubs must be registered before Transport.start. The link ends when stop clears the
 * thread field or when failures exceed retryPolicy.maxRetries.
 */
package app.callback;

import android.content.OperationApplicationException;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;

import app.net.RetryPolicy;

/**
 * The real-time link to the server's signalr endpoint, by long polling under url:
 * "negotiate" answers {"ConnectionId":id}; "poll?connectionId=id" answers, once there are any,
 * the hub calls queued for this connection, {"M":[{"H":hub,"M":method,"A":[args]}]}; "send"
 * takes the client's own hub call {"H","M","A","I"} and answers {"I","R"} or {"I","E":error}.
 * Hub calls, answers and state changes reach the main thread.
 */
public class HubConnection {
    /**
     * Zero is not a state, which lets Transport.post use 0 to mark a hub call instead of a state
     * change.
     */
    public static final int DISCONNECTED = 1, RECONNECTING = 2, CONNECTED = 3;

    public String url;
    /** Appended to the negotiate and poll URLs, e.g. "&UserId=u1". */
    public String queryString;
    /**
     * Replaced on every successful negotiate and read by invoke's threads; while it is still null,
     * invoke sends an empty id.
     */
    public String connectionId;
    public int state = DISCONNECTED;
    public RetryPolicy retryPolicy;
    /** When set, hears every state change: connected or not, and the state's name. */
    public StatusCallback stateChangedHandler;
    /** When set, hears the error that ends the link. */
    public StatusCallback errorHandler;
    /**
     * Keyed by the lower-cased hub name, so lookups in onReceived ignore case; a second proxy with
     * the same name replaces the first.
     */
    public final HashMap<String, CallbackRegistry> hubs = new HashMap<>();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final Transport transport = new Transport();
    /**
     * Incremented on the thread that calls invoke; the first call carries "I" = "1", the next "2".
     */
    public int invocationId;

    public HubConnection(String url, String queryString, RetryPolicy retryPolicy) {
        this.url = url;
        this.queryString = queryString == null ? "" : queryString;
        this.retryPolicy = retryPolicy;
    }

    /** A hub's callbacks can only be set up before the link starts. */
    public HubProxy createHubProxy(String name) throws OperationApplicationException {
        // onReceived reads the hubs map once calls arrive, so registration is refused while a
        // polling thread is set; after stop clears it, proxies can be added again.
        if (transport.thread != null) {
            throw new OperationApplicationException("a hub proxy is created before the connection starts");
        }
        CallbackRegistry hub = new CallbackRegistry(this, name);
        hubs.put(name.toLowerCase(Locale.US), hub);
        return hub;
    }

    public Transport getTransport() {
        return transport;
    }

    public void onStateChanged(int newState) {
        state = newState;
        if (stateChangedHandler != null) {
            // The first argument is true only for CONNECTED; the text is "reconnecting" for
            // RECONNECTING and "disconnected" for every other value.
            stateChangedHandler.onStatus(newState == CONNECTED,
                    newState == CONNECTED ? "connected" : newState == RECONNECTING ? "reconnecting" : "disconnected");
        }
    }

    public void onError(String error) {
        if (errorHandler != null) {
            errorHandler.onStatus(false, error);
        }
    }

    /** Hands a hub call from the server to the callback registered under its hub and method. */
    public void onReceived(JSONObject call) {
        // A missing "H" or "M" becomes an empty string, so an unknown hub or method is dropped
        // without error; a missing "A" becomes an empty array.
        CallbackRegistry hub = hubs.get(call.optString("H").toLowerCase(Locale.US));
        JsonCallback callback = hub == null ? null : hub.callbacks.get(call.optString("M").toLowerCase(Locale.US));
        if (callback != null) {
            JSONArray args = call.optJSONArray("A");
            callback.onJson(args == null ? new JSONArray() : args);
        }
    }

    /**
     * Calls a method of a server hub; the callback hears true, or false with the error text.
     */
    public void invoke(final String hub, final String method, final JSONArray args, final StatusCallback callback) {
        // The id is taken on the caller's thread before the worker starts, so two calls made in a
        // row get distinct, ordered ids.
        final String id = String.valueOf(++invocationId);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String error;
                try {
                    JSONObject call = new JSONObject().put("H", hub).put("M", method).put("A", args).put("I", id);
                    // The POST passes no owner, so Transport.stop does not cut off an invoke in
                    // flight. A reply with "E" gives that text as the error. A reply without "E"
                    // counts as success, whatever "R" holds.
                    JSONObject answer = new JSONObject(request("send?connectionId=" + encode(connectionId), call.toString(), null));
                    error = answer.has("E") ? answer.optString("E") : null;
                } catch (Exception e) {
                    // Any exception, such as a non-200 status or a reply that is not JSON, becomes
                    // the error text through toString.
                    error = e.toString();
                }
                final String result = error;
                // The result always reaches the callback on the main thread; with a null callback
                // the call is fire-and-forget.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onStatus(result == null, result);
                        }
                    }
                });
            }
        }).start();
    }

    /** GETs (body null) or POSTs under url and returns the answer; any status but 200 throws. */
    public String request(String path, String body, Transport owner) throws IOException {
        // url and path are joined with no separator added; for example ".../signalr/" and
        // "negotiate?clientProtocol=1.5" give ".../signalr/negotiate?clientProtocol=1.5".
        HttpURLConnection conn = (HttpURLConnection) new URL(url + path).openConnection();
        conn.setConnectTimeout(10000);
        // A poll that gets no answer within 60 s throws, and the polling loop counts that as a
        // failed round.
        conn.setReadTimeout(60000);
        if (owner != null) {
            // Recording the connection lets stop disconnect it from another thread, which makes
            // the blocked read throw so the loop can see it was stopped.
            owner.pending = conn;
        }
        try {
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                OutputStream out = conn.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            // The status is checked before the body is read, so an error page is never returned as
            // an answer.
            if (conn.getResponseCode() != 200) {
                throw new IOException("signalr " + path + ": " + conn.getResponseCode());
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) != -1; ) {
                text.write(buf, 0, n);
            }
            in.close();
            return text.toString("UTF-8");
        } finally {
            // Runs on success and on failure alike, so every connection is released.
            conn.disconnect();
        }
    }

    static String encode(String value) throws IOException {
        // null becomes "", so a missing connection id is sent as "connectionId=".
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }

    /**
     * The polling thread. A failed round counts against the retry policy (the link is then
     * reconnecting and negotiates again); one more failure than it allows ends the link.
     */
    public class Transport implements Runnable {
        /**
         * The loop runs only while this field equals the current thread. stop and the give-up path
         * set it to null, and a new start replaces it, so an older thread exits at its next check.
         */
        public volatile Thread thread;
        /**
         * Not cleared when a request ends, so stop may disconnect a connection that has already
         * finished, which has no effect.
         */
        public volatile HttpURLConnection pending;

        public void start() {
            thread = new Thread(this, "signalr");
            thread.setDaemon(true);
            thread.start();
        }

        public void stop() {
            // The thread is cleared before the disconnect and interrupt, so the exceptions they
            // cause are seen as a stop and are not counted as failures.
            Thread running = thread;
            thread = null;
            HttpURLConnection conn = pending;
            if (conn != null) {
                conn.disconnect();
            }
            if (running != null) {
                running.interrupt();
            }
        }

        @Override
        public void run() {
            int failures = 0;
            boolean connected = false;
            while (thread == Thread.currentThread()) {
                try {
                    // Negotiates on the first pass and again after any failure, because the catch
                    // sets connected to false; the new id replaces the old one.
                    if (connectionId == null || !connected) {
                        // queryString is appended as it stands, e.g. "&UserId=u1" after
                        // "clientProtocol=1.5".
                        JSONObject negotiated = new JSONObject(request("negotiate?clientProtocol=1.5" + queryString, null, this));
                        connectionId = negotiated.getString("ConnectionId");
                        connected = true;
                        failures = 0;
                        // Failures reset here and after every successful poll, so only consecutive
                        // failed rounds count toward the limit.
                        post(null, CONNECTED);
                    }
                    JSONObject answer = new JSONObject(request("poll?connectionId=" + encode(connectionId) + queryString, null, this));
                    JSONArray calls = answer.optJSONArray("M");
                    // A missing "M" means no calls this round; the calls are posted in the order
                    // received, so the main thread runs them in that order.
                    for (int i = 0; calls != null && i < calls.length(); i++) {
                        post(calls.getJSONObject(i), 0);
                    }
                    failures = 0;
                } catch (Exception e) {
                    // A failure caused by stop ends the loop without counting or reporting
                    // anything.
                    if (thread != Thread.currentThread()) {
                        break;
                    }
                    failures++;
                    // With maxRetries 2, the first two consecutive failures sleep 500 ms and 1000
                    // ms, and the third ends the link. Clearing thread also makes post drop
                    // anything still queued for this link.
                    if (failures > retryPolicy.maxRetries) {
                        thread = null;
                        final String error = e.toString();
                        // Posted directly rather than through post, so the error and DISCONNECTED
                        // still reach the main thread after thread is cleared; the error is
                        // reported first.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                onError(error);
                                onStateChanged(DISCONNECTED);
                            }
                        });
                        break;
                    }
                    // RECONNECTING is posted only on the first failure of a connected link, not on
                    // every retry.
                    if (connected) {
                        connected = false;
                        post(null, RECONNECTING);
                    }
                    try {
                        // The wait grows linearly with the failure count; an interrupt from stop
                        // wakes it and ends the loop.
                        Thread.sleep(500L * failures);
                    } catch (InterruptedException stopped) {
                        break;
                    }
                }
            }
        }

        // A hub call (newState 0) or a state change, run on the main thread while this link runs.
        void post(final JSONObject call, final int newState) {
            // The thread is captured when the message is queued, so each message stays tied to the
            // link run that produced it.
            final Thread self = thread;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Drops the message if the link has stopped or a later start has replaced the
                    // thread, so no stale call or state change runs after that.
                    if (self == null || thread != self) {
                        return;
                    }
                    if (call != null) {
                        onReceived(call);
                    } else {
                        onStateChanged(newState);
                    }
                }
            });
        }
    }
}
