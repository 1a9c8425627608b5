/*
 * Steps shared by the chat UI tests. newHost clears process-wide chat state and reloads the
 * server's chat tables from the seed file. chatTab signs Alice in and switches to the chat page.
 * call and send act as other users by making raw HTTP requests to StandInServer.running. Tests
 * call newHost first, and make any server-side setup that the list must show before calling
 * chatTab.
 */
package app.chat.ui;

import android.view.View;
import android.widget.TextView;

import com.syriza.cmp.freecall.Host;
import com.syriza.cmp.freecall.MainActivity;

import org.json.JSONObject;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Scanner;

import app.chat.ChatHelper;
import app.chat.ChatRoomManager;
import app.chat.db.ChatDbHelper;
import app.config.UserSession;
import standin.StandInServer;

/** Steps the chat tests share. */
public final class ChatSteps {

    /**
     * A fresh start for chat: no link or database left from an earlier test in this process, and
     * the server's rooms and messages as seeded.
     */
    public static Host newHost() throws Exception {
        // Static singletons outlive a single test in the same process, so the previous connection
        // is disconnected and the instance cleared before a new Host is built.
        if (ChatRoomManager.instance != null) {
            ChatRoomManager.instance.disconnect();
            ChatRoomManager.instance = null;
        }
        ChatDbHelper.closeDatabase();
        UserSession.setUserInfo(null);
        UserSession.previousUserId = null;
        ChatHelper.lastRoomId = null;
        Host host = new Host();
        StandInServer s = StandInServer.running;
        // The seed path is relative to the working directory, so the tests must run from the
        // module root.
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(new File("stubs/server/seed.json").toPath()), StandardCharsets.UTF_8));
        // Replacing the tables under the server's monitor keeps the swap from interleaving with
        // other code that synchronizes on the same object.
        synchronized (s) {
            s.state.put("chat_rooms", seed.getJSONArray("chat_rooms"));
            s.state.put("chat_messages", seed.getJSONArray("chat_messages"));
            // Teams, which the chat tab lists too, are made by the tests that need them.
            s.state.remove("teams");
        }
        return host;
    }

    /** Alice's main screen on its chat tab, synced with the server. */
    public static ChatRoomFragment chatTab(Host host) {
        MainActivity main = Host.signedIn(host, false);
        int tab = main.tabKeys.indexOf("chat");
        main.pager.setCurrentItem(tab, false);
        // settle lets the tab's first sync finish, so the returned fragment's adapter already
        // holds the rooms.
        host.settle();
        return (ChatRoomFragment) main.pages.get(tab);
    }

    /** A call another user's app makes: POSTs json (GETs when null) as userId; the answer. */
    public static String call(String path, String userId, JSONObject json) throws Exception {
        // The request always goes over plain HTTP to the local StandInServer port, and the UserId
        // header names the calling user.
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + StandInServer.PORT + path).openConnection();
        conn.setRequestProperty("UserId", userId);
        // With no body the connection stays a GET; setting doOutput is what turns it into a POST.
        if (json != null) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = conn.getResponseCode();
        // For status 400 and above the body comes on the error stream, because
        // HttpURLConnection.getInputStream throws for error codes.
        try (Scanner in = new Scanner(status < 400 ? conn.getInputStream() : conn.getErrorStream(), "UTF-8")) {
            // The \A delimiter reads the whole body as one token. The result is the status, a
            // space and the body, e.g. "400 " for an empty error body, which is why callers test
            // startsWith or strip four characters.
            return status + " " + (in.hasNext() ? in.useDelimiter("\\A").next() : "");
        }
    }

    /** Another member sends a text message to the room from their own app. */
    public static String send(String roomId, String userId, String name, String text) throws Exception {
        // SharingType "1" is the plain-text kind; other tests post 4 for stickers directly through
        // call.
        return call("/chat/v3/SendMessage", userId, new JSONObject().put("ConversationId", roomId)
                .put("FromUser", userId).put("FromUserName", name).put("Text", text).put("SharingType", "1"));
    }

    /**
     * Casts to TextView, so the id must name a TextView inside the given view.
     */
    public static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
