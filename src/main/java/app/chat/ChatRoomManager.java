/*
 * Keeps one shared manager that opens and tears down a SignalR-style hub connection for the
 * signed-in user and routes named hub events to callback handlers. The constructor fills the
 * handlers map, and both createConnection and dispatchEvent look event names up in it. connect
 * checks and records the session user, drops any old connection, then starts either an inbox
 * request or a message-list request depending on whether a latest message date is known.
 * createConnection builds the connection and proxy, binds five hub events to their handlers and
 * starts the transport. Screens attach and detach listeners by event name, keyed on the hash code
 * of a context or fragment.
 */
package app.chat;

import api.InboxRequest;
import api.MessageListRequest;
import app.callback.CallbackRegistry;
import app.callback.HubConnection;
import app.callback.HubProxy;
import app.callback.JsonCallback;
import app.chat.ui.ChatRoomFragment;
import app.config.UserSession;
import app.event.ClientCallHandler;
import app.event.ReadStatusHandler;
import app.model.Conversation2;
import app.model.UserInfo2;
import app.model.UserProfile;
import app.net.RetryPolicy;
import app.push2.PushPreferences;
import app.ui.AnalyticsLogger;
import app.ui.RequestCallback;
import app.ui.ResultCallback;
import app.util.StringUtils;

import android.content.Context;
import android.content.OperationApplicationException;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;

import com.syriza.cmp.freecall.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Established a connection with signalR server.
 */
public class ChatRoomManager {

    /**
     * The instance
     */
    public static ChatRoomManager instance;

    /**
     * Remember the signalr url to reduce time to get url string from resource
     */
    public static String signalrUrl;

    /**
     * The connection
     */
    public HubConnection connection = null;

    /**
     * The hub
     */
    public HubProxy hub = null;

    /**
     * Current connect state
     */
    public int connectionState = 1;

    /**
     * The connecting.
     */
    public boolean connecting = false;

    /**
     * The active conncetion
     */
    public HubConnection activeConnection = null;

    /**
     * The application context.
     */
    public Context context;


    /**
     * The handlers.
     */
    public HashMap<String, RequestCallback> handlers;

    /**
     * Check the current connection state.
     *
     * @param context the context
     */
    public static boolean ensureConnected(Context context) {
        // Starts a connection attempt as a side effect, but still returns false on that call, so
        // callers must check again later.
        return isConnected(context, true);
    }

    /**
     * Check the current connection state.
     *
     * @param context    the context
     */
    public static boolean isConnected(Context context, boolean tryConnect) {
        // getInstance creates the singleton on first use, so the manager here is never null.
        ChatRoomManager manager = ChatRoomManager.getInstance(context);
        // States 2 and 3 count as connected only while a hub proxy exists, while connect only
        // skips reconnecting at state 3.
        if (manager.hub != null &&
                (manager.connectionState == 3 ||
                        manager.connectionState == 2)) {
            return true;
        } else if (tryConnect) {
            // connect returns early while connecting is true, so repeated calls during an attempt
            // start no second one.
            manager.connect();
        }
        return false;
    }

    /**
     * Does nothing before the singleton exists or when no handler is registered under the event
     * name.
     */
    public static void dispatchEvent(String event, Bundle data, String cursor) {
        if (instance == null)
            return;
        RequestCallback callback = instance.handlers.get(event);
        if (callback != null)
            callback.onSuccess(data, cursor);
    }

    /**
     * Create the hub connection, subscribe the hub events and start it.
     *
     * @param manager the manager
     */
    public static void createConnection(ChatRoomManager manager) {
        String query = null;
        try {
            query = "&UserId=" + URLEncoder.encode(UserSession.userId, "utf-8");
        } catch (UnsupportedEncodingException e) {
            // the query stays null
        }
        // The resource string is read once and then reused from the static field for every later
        // connection.
        if (signalrUrl == null)
            signalrUrl = manager.context.getString(R.string.chatroom_signalr_url_SIGNALR);

        // The connection is stored on the manager before the proxy is created, so a later
        // disconnect can still stop it if proxy creation throws.
        HubConnection conn = manager.connection = new ChatHubConnection(manager, signalrUrl, manager.context, new RetryPolicy(3), query);
        try {
            // The casts require the proxy to be a CallbackRegistry and these five handlers to be
            // JsonCallbacks; the other handlers are not bound to the hub here.
            HubProxy proxy = manager.hub = conn.createHubProxy("socialHub");
            ((CallbackRegistry) proxy).addCallback("receiveMessage", (JsonCallback) manager.handlers.get("receiveMessage"));
            ((CallbackRegistry) manager.hub).addCallback("MobileJoinResult", (JsonCallback) manager.handlers.get("MobileJoinResult"));
            ((CallbackRegistry) manager.hub).addCallback("pushStateChange", (JsonCallback) manager.handlers.get("pushStateChange"));
            ((CallbackRegistry) manager.hub).addCallback("updateRead", (JsonCallback) manager.handlers.get("updateRead"));
            ((CallbackRegistry) manager.hub).addCallback("blockStatusChanged", (JsonCallback) manager.handlers.get("blockStatusChanged"));

            // activeConnection marks this connection as the current one; connect resets it to null
            // before each new attempt.
            HubConnection active = manager.connection;
            active.stateChangedHandler = null;
            active.errorHandler = null;
            manager.activeConnection = active;
            active.getTransport().start();
        } catch (OperationApplicationException e) {
            // Clearing the flag lets a later connect call get past its in-progress guard.
            manager.connecting = false;
            logConnectionError(manager.context, UserSession.userId, "createConnection exception " + e);
        }
    }

    /**
     * Get the shared instance, creating it when needed.
     *
     * @param context the context
     */
    public static ChatRoomManager getInstance(Context context) {
        // The context is used only by the first caller; later calls return the existing instance
        // and ignore their argument.
        if (instance == null)
            instance = new ChatRoomManager(context);
        return instance;
    }

    /**
     * The "[signalr]" prefix separates connection failures from the "[chat api]" failures logged
     * by logApiError.
     */
    public static void logConnectionError(Context context, String userId, String msg) {
        AnalyticsLogger.logError(context, 2, userId,
                StringUtils.concat("[signalr] fail to create connection, Error:", msg), null);
    }

    public static void logApiError(Context context, String userId, String msg) {
        AnalyticsLogger.logError(context, 2, userId, StringUtils.concat("[chat api] ", msg), null);
    }

    /**
     * The server's read dates are in: the room list shows them and may refresh again.
     */
    public static void onInboxRefreshed(ChatRoomFragment.ChatListAdapter inbox) {
        // The flag is cleared before reloading so the list is not left marked as refreshing.
        inbox.refreshing = false;
        inbox.fragment.loadData(inbox.fragment.getActivity(), false);
    }

    /**
     * Creates the manager and registers the event handlers.
     *
     * @param context The application context.
     */
    public ChatRoomManager(Context context) {
        // The application context is kept so the long-lived singleton holds no reference to a
        // single screen.
        this.context = context.getApplicationContext();
        handlers = new HashMap<>();
        // Each event name gets its own handler, built with a distinct index from 0 to 8;
        // updateRead alone uses ReadStatusHandler.
        handlers.put("fillMessageContainer", new ClientCallHandler(4));
        handlers.put("receiveMessage", new ClientCallHandler(8));
        handlers.put("openSingleChatWindow", new ClientCallHandler(7));
        handlers.put("openGroupChatWindow", new ClientCallHandler(6));
        handlers.put("deleteResult", new ClientCallHandler(3));
        handlers.put("getPreviousMessage", new ClientCallHandler(5));
        handlers.put("MobileJoinResult", new ClientCallHandler(1));
        handlers.put("pushStateChange", new ClientCallHandler(2));
        handlers.put("updateRead", new ReadStatusHandler());
        handlers.put("blockStatusChanged", new ClientCallHandler(0));
    }

    /**
     * Initial the hub proxy and connect to signalr server.
     */

    public void connect() {
        String tempid = UserSession.previousUserId;

        // Only true when a previous user was recorded and differs ignoring case; on the first run
        // previousUserId is null, so this is false.
        boolean userChanged = tempid != null && !(tempid.equalsIgnoreCase(UserSession.userId));
        if (userChanged) {
            Parcelable.Creator<UserProfile> creator = UserProfile.CREATOR;
            new ArrayList<>();
        }

        // The previous user is updated before the guard below, so the next call sees no change
        // even if this call returns early.
        UserSession.previousUserId = UserSession.userId;

        // Example: state 2 with a live hub makes isConnected return true, yet this condition still
        // reconnects because the state is not 3.
        if ((connection == null || hub == null || connectionState != 3 || userChanged) && !connecting) {

            // Loads the stored user info once when the session has no user id yet.
            if (UserSession.userId == null)
                UserSession.setUserInfo(UserInfo2.load(context));

            //check user id
            if (UserSession.userId == null || UserSession.userId.length() == 0)
                return;

            // Set before disconnecting and requesting so any overlapping connect call is turned
            // away.
            connecting = true;

            activeConnection = null;

            disconnect();

            PushPreferences prefs = new PushPreferences(context);
            // A missing preference gives the empty string, which falls back to the latest sent
            // date held by Conversation2.
            String lastDate = prefs.preferences.getString("latestmessagedate", "");
            if (lastDate.length() <= 0)
                lastDate = Conversation2.getLatestSentDate();

            // With no known date, the whole inbox is fetched; otherwise only messages after
            // lastDate are requested.
            if (lastDate == null) {
                InboxRequest task = new InboxRequest(context, UserSession.userId);
                task.listener = new CreateTeamCallback(this);
                task.execute(null, null);
            } else {
                MessageListRequest task = new MessageListRequest(context, UserSession.userId, lastDate, false);
                task.callback = new TeamInfoCallback(this);
                task.sendRequest(null, null);
            }
        }
    }

    /**
     * Destroy the connection and proxy.
     */
    public void disconnect() {
        // Clearing the proxy's callbacks detaches every bound event handler before the proxy is
        // dropped.
        if (hub != null) {
            ((CallbackRegistry) hub).callbacks.clear();
            hub = null;
        }
        if (connection != null) {
            connection.getTransport().stop();
            connection = null;
        }

        // Passes the application context's hash to MobileJoinResult's onError, the same key
        // addContextListener would use for that context.
        removeContextListener("MobileJoinResult", context);
    }

    /**
     * Get connection id.
     *
     * @return the connection id
     */
    public String getConnectionId() {
        // Returns the placeholder "@_@_" when there is no connection or it has no id yet.
        return connection == null || connection.connectionId == null ?
                "@_@_" :
                connection.connectionId;
    }


    /**
     * Listeners are keyed by hashCode, so the matching remove call must pass the same context
     * object.
     */
    public void addContextListener(String event, Context context, ResultCallback listener) {
        RequestCallback handler = handlers.get(event);
        if (handler != null)
            handler.requestWithCallback(context.hashCode(), listener);
    }


    public void addFragmentListener(String event, Fragment fragment, ResultCallback listener) {
        RequestCallback handler = handlers.get(event);
        if (handler != null)
            handler.requestWithCallback(fragment.hashCode(), listener);
    }

    public void removeContextListener(String event, Context context) {
        RequestCallback handler = handlers.get(event);
        if (handler != null)
            handler.onError(context.hashCode());
    }

    public void removeFragmentListener(String event, Fragment fragment) {
        RequestCallback handler = handlers.get(event);
        if (handler != null)
            handler.onError(fragment.hashCode());
    }

}
