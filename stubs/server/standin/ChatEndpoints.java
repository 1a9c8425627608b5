package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Chat: rooms ("chat_rooms": RoomId, RoomType "" one-to-one or ad-hoc group, "P" group, "D" department, "H"
 * helper, GroupName, Description, Members [{Name,UserId}], CreateDate, and per user Notify,
 * Blocked, Hidden and Purged) and their messages ("chat_messages", with ReadBy, the users who read
 * them). The app's chat API (/chat/), the older message API (/chatlite/) and the real-time hub
 * (/signalr/, long polling: each connection has a queue of hub calls that poll hands out).
 */
public class ChatEndpoints {
    /** How long a poll waits for a hub call. */
    static final long POLL_MILLIS = 10000;

    final StandInServer s;
    final Map<String, Connection> connections = new HashMap<>();
    String lastDate = "";
    /** The bytes of each file message, by message id, as uploaded; /chat/file/{id} gives them back. */
    final Map<String, byte[]> files = new HashMap<>();

    static class Connection {
        String userId;
        JSONArray queue = new JSONArray();
        long seen = System.currentTimeMillis();
    }

    ChatEndpoints(StandInServer s) {
        this.s = s;
    }

    public static void register(StandInServer s) {
        ChatEndpoints c = new ChatEndpoints(s);
        // hub
        s.routes.put("/signalr/negotiate", r -> {
            // This negotiate answers only a ConnectionId, and the poll and send calls below find
            // the connection by a connectionId query value. Classic ASP.NET SignalR's negotiate
            // also returns a ConnectionToken, a protocol version and timeouts, and its transports
            // name the connection by connectionToken.
            Connection conn = new Connection();
            conn.userId = r.query.get("UserId");
            String id = UUID.randomUUID().toString();
            c.connections.put(id, conn);
            return StandInServer.json(new JSONObject().put("ConnectionId", id));
        });
        s.routes.put("/signalr/poll", r -> {
            Connection conn = c.connections.get(r.query.get("connectionId"));
            if (conn == null) {
                return new StandInServer.Response(404, "{\"message\":\"no such connection\"}");
            }
            // A poll is held for at most POLL_MILLIS (10 seconds), and its answer carries only M.
            // ASP.NET SignalR long polling holds a request up to its connection timeout, 110
            // seconds by default, and its replies also carry a message cursor C that the next poll
            // sends back.
            long until = System.currentTimeMillis() + POLL_MILLIS;
            // The wait lets go of the server while it waits, so other requests (and pushes) go on.
            while (conn.queue.length() == 0 && System.currentTimeMillis() < until) {
                s.wait(Math.max(1, until - System.currentTimeMillis()));
            }
            conn.seen = System.currentTimeMillis();
            JSONArray calls = conn.queue;
            conn.queue = new JSONArray();
            return StandInServer.json(new JSONObject().put("M", calls));
        });
        s.routes.put("/signalr/send", r -> {
            Connection conn = c.connections.get(r.query.get("connectionId"));
            JSONObject call = r.json();
            JSONObject answer = new JSONObject().put("I", call.optString("I"));
            if (conn == null) {
                return StandInServer.json(answer.put("E", "no such connection"));
            }
            if ("MobileJoin".equalsIgnoreCase(call.optString("M"))) {
                c.queue(conn, "MobileJoinResult", new JSONArray().put("OK"));
                return StandInServer.json(answer.put("R", true));
            }
            return StandInServer.json(answer.put("E", "no such method"));
        });

        // opening rooms
        s.routes.put("/chat/v3/v3_OpenSingleChat", r -> {
            JSONObject q = r.json();
            String me = q.optString("userId"), other = q.optString("targetUserId");
            if (other.isEmpty() || other.equalsIgnoreCase(me)) {
                return new StandInServer.Response(400, "cannot chat with this user");
            }
            JSONObject room = null;
            JSONArray rooms = s.table("chat_rooms");
            for (int i = 0; i < rooms.length(); i++) {
                JSONObject row = rooms.getJSONObject(i);
                if (row.optString("RoomType").isEmpty() && isMember(row, me) && isMember(row, other)
                        && row.getJSONArray("Members").length() == 2) {
                    room = row;
                }
            }
            if (room == null) {
                room = c.newRoom("", "", "");
                addMember(room, q.optString("userName"), me);
                addMember(room, q.optString("targetName"), other);
            }
            room.getJSONObject("Hidden").remove(me);
            return StandInServer.json(roomAnswer(room));
        });
        s.routes.put("/chat/v3/OpenGroupChat", r -> {
            JSONObject q = r.json();
            // An ad-hoc group: like a one-to-one room its type is "" (the app stores it so), but it
            // has more members, and members can be added.
            JSONObject room = c.newRoom("", "", "");
            JSONArray members = q.optJSONArray("members");
            for (int i = 0; members != null && i < members.length(); i++) {
                addMember(room, members.getJSONObject(i).optString("Name"), members.getJSONObject(i).optString("UserId"));
            }
            addMember(room, c.name(q.optString("userId")), q.optString("userId"));
            return StandInServer.json(roomAnswer(room));
        });
        s.routes.put("/chat/v5/AddressBook/OpenDeptChat", r -> {
            JSONObject q = r.json();
            JSONObject room = c.room(q.optString("RoomId"));
            if (room == null) {
                room = c.newRoom("D", q.optString("Description"), q.optString("Description"));
                room.put("RoomId", q.optString("RoomId"));
            }
            JSONArray members = q.optJSONArray("Members");
            for (int i = 0; members != null && i < members.length(); i++) {
                addMember(room, members.getJSONObject(i).optString("Name"), members.getJSONObject(i).optString("UserId"));
            }
            addMember(room, q.optString("UserName"), q.optString("UserId"));
            room.getJSONObject("Hidden").remove(q.optString("UserId"));
            return StandInServer.json(roomAnswer(room).put("RoomType", "D").put("Description", room.optString("Description")));
        });

        // messages
        StandInServer.Handler send = r -> {
            JSONObject q = r.json();
            JSONObject room = c.room(q.optString("ConversationId"));
            String from = q.optString("FromUser");
            if (room == null || !isMember(room, from)) {
                return new StandInServer.Response(400, "not a member of this chat");
            }
            if (room.getJSONObject("Blocked").length() > 0) {
                return new StandInServer.Response(400, "this chat is blocked");
            }
            JSONObject m = new JSONObject();
            m.put("ConversationId", room.getString("RoomId"));
            m.put("MessageId", q.optString("MessageId", UUID.randomUUID().toString()));
            m.put("FromUser", from);
            m.put("FromUserName", q.optString("FromUserName"));
            m.put("Text", q.optString("Text"));
            m.put("SharingType", q.optInt("SharingType", 1));
            m.put("SystemMessageType", "");
            if (q.has("Questions") && !q.isNull("Questions")) {
                m.put("Questions", q.getString("Questions"));
                m.put("IsAnswer", q.optString("IsAnswer"));
            }
            c.post(room, m);
            return StandInServer.json(new JSONObject().put("MessageId", m.getString("MessageId")));
        };
        s.routes.put("/chat/v3/SendMessage", send);
        // A file message: the multipart form's fields, and the file as its "file" part.
        s.routes.put("/chat/v3/SendFile", r -> {
            String type = r.header("Content-Type");
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).split(";")[0];
            JSONObject fields = new JSONObject();
            String fileName = null, content = null;
            byte[] bytes = null;
            // Split as ISO-8859-1 text, one char a byte, so the file's bytes come back exactly.
            java.nio.charset.Charset latin = java.nio.charset.StandardCharsets.ISO_8859_1;
            for (String part : new String(r.raw, latin).split(java.util.regex.Pattern.quote(boundary))) {
                int split = part.indexOf("\r\n\r\n");
                if (split < 0) {
                    continue;
                }
                String head = part.substring(0, split);
                String value = part.substring(split + 4, Math.max(split + 4, part.length() - 2));
                java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(head);
                java.util.regex.Matcher file = java.util.regex.Pattern.compile("filename=\"=\\?utf-8\\?B\\?([^?]*)\\?=\"").matcher(head);
                if (file.find()) {
                    fileName = new String(java.util.Base64.getDecoder().decode(file.group(1)), "UTF-8");
                    bytes = value.getBytes(latin);
                    content = new String(bytes, java.nio.charset.StandardCharsets.UTF_8);
                } else if (name.find()) {
                    fields.put(name.group(1), new String(value.getBytes(latin), java.nio.charset.StandardCharsets.UTF_8));
                }
            }
            if (fileName == null) {
                return new StandInServer.Response(400, "no file");
            }
            JSONObject room = c.room(fields.optString("ConversationId"));
            String from = fields.optString("FromUser");
            if (room == null || !isMember(room, from)) {
                return new StandInServer.Response(400, "not a member of this chat");
            }
            JSONObject m = new JSONObject().put("ConversationId", room.getString("RoomId"))
                    .put("MessageId", fields.optString("MessageId")).put("FromUser", from)
                    .put("FromUserName", fields.optString("FromUserName")).put("Text", fileName)
                    .put("SharingType", fields.optInt("SharingType", 3)).put("SystemMessageType", "")
                    .put("FileContent", content).put("ImageFiles", new JSONObject().put("Title", fileName)
                            .put("Url", "http://127.0.0.1:" + StandInServer.PORT + "/chat/file/" + fields.optString("MessageId")));
            c.files.put(m.getString("MessageId"), bytes);
            c.post(room, m);
            return StandInServer.json(new JSONObject().put("MessageId", m.getString("MessageId")));
        });
        // file/{messageId}: a file message's bytes, as they were uploaded
        s.routes.put("/chat/file/", r -> {
            byte[] bytes = c.files.get(r.path.substring("/chat/file/".length()));
            if (bytes == null) {
                return new StandInServer.Response(404, "no such file");
            }
            StandInServer.Response file = new StandInServer.Response(200, "");
            file.bytes = bytes;
            return file;
        });
        s.routes.put("/chat/Helper/client/Message", send);
        // readstatus/roomId/{room}/{message}: the user (header UserId) read the room up to that message
        s.routes.put("/chat/readstatus/roomId/", r -> {
            String[] parts = r.path.substring("/chat/readstatus/roomId/".length()).split("/");
            String me = r.header("UserId");
            JSONObject room = c.room(parts[0]);
            if (room == null || me == null) {
                return new StandInServer.Response(400, "no such chat");
            }
            JSONObject last = parts.length > 1 ? s.find("chat_messages", "MessageId", parts[1]) : null;
            String until = last == null ? c.now() : last.getString("SentDate");
            String when = c.now();
            Map<String, JSONArray> receipts = new HashMap<>();
            JSONArray mine = new JSONArray();
            for (JSONObject m : c.messages(room.getString("RoomId"))) {
                JSONArray readBy = m.getJSONArray("ReadBy");
                String from = m.getString("FromUser");
                if (!from.equalsIgnoreCase(me) && m.getString("SentDate").compareTo(until) <= 0 && !StandInServer.contains(readBy, me)) {
                    readBy.put(me);
                    m.put("ReadDate", when);
                    JSONObject receipt = receipt(m);
                    if (!receipts.containsKey(from)) {
                        receipts.put(from, new JSONArray());
                    }
                    receipts.get(from).put(receipt);
                    if (!receipts.containsKey(me)) {
                        receipts.put(me, new JSONArray());
                    }
                    receipts.get(me).put(receipt);
                }
                if (from.equalsIgnoreCase(me)) {
                    mine.put(receipt(m));
                }
            }
            for (Map.Entry<String, JSONArray> e : receipts.entrySet()) {
                c.push(e.getKey(), "updateRead", new JSONArray().put(e.getValue()));
            }
            return StandInServer.json(mine);
        });

        // room states
        s.routes.put("/chat/pushstate/userId/", r -> {
            String me = r.path.substring("/chat/pushstate/userId/".length());
            JSONArray states = new JSONArray();
            for (JSONObject room : c.roomsOf(me)) {
                states.put(blockState(room, me).put("Notify", room.getJSONObject("Notify").optString(me, "Y")));
            }
            return StandInServer.json(states);
        });
        s.routes.put("/chat/pushstate/roomId/", r -> {
            JSONObject room = c.room(r.path.substring("/chat/pushstate/roomId/".length()));
            String me = r.json().optString("UserId");
            if (room == null || !isMember(room, me)) {
                return new StandInServer.Response(400, "not a member of this chat");
            }
            String notify = "N".equals(r.json().optString("Notify")) ? "N" : "Y";
            room.getJSONObject("Notify").put(me, notify);
            c.push(me, "pushStateChange", new JSONArray().put(new JSONObject().put("RoomId", room.getString("RoomId")).put("Notify", notify)));
            return StandInServer.json(new JSONObject());
        });
        s.routes.put("/chat/v3/BlockChat", r -> {
            JSONObject q = r.json();
            JSONObject room = c.room(q.optString("RoomId"));
            String me = q.optString("UserId");
            if (room == null || !isMember(room, me)) {
                return new StandInServer.Response(400, "not a member of this chat");
            }
            if (q.optBoolean("Block")) {
                room.getJSONObject("Blocked").put(me, true);
            } else {
                room.getJSONObject("Blocked").remove(me);
            }
            JSONArray members = room.getJSONArray("Members");
            for (int i = 0; i < members.length(); i++) {
                String user = members.getJSONObject(i).getString("UserId");
                c.push(user, "blockStatusChanged", new JSONArray().put(new JSONArray().put(blockState(room, user))));
            }
            return StandInServer.json(blockState(room, me));
        });
        s.routes.put("/chat/v3/DeleteChatRoom", r -> {
            JSONObject q = r.json();
            JSONObject room = c.room(q.optString("ConversationId"));
            if (room == null || !isMember(room, q.optString("UserId"))) {
                return new StandInServer.Response(400, "not a member of this chat");
            }
            room.getJSONObject("Hidden").put(q.optString("UserId"), true);
            return StandInServer.json(new JSONObject());
        });
        s.routes.put("/chat/v3/PurgeMessage", r -> {
            JSONObject q = r.json();
            JSONObject room = c.room(q.optString("ConversationId"));
            if (room == null || !isMember(room, q.optString("FromUser"))) {
                return new StandInServer.Response(400, "not a member of this chat");
            }
            room.getJSONObject("Purged").put(q.optString("FromUser"), c.now());
            return StandInServer.json(new JSONObject());
        });
        s.routes.put("/chat/v3/LeaveGroup", r -> {
            JSONObject q = r.json();
            JSONObject room = c.room(q.optString("windowId"));
            String me = q.optString("userId");
            if (room == null || !isMember(room, me)) {
                return new StandInServer.Response(400, "not a member of this chat");
            }
            JSONArray members = room.getJSONArray("Members");
            for (int i = members.length() - 1; i >= 0; i--) {
                if (me.equalsIgnoreCase(members.getJSONObject(i).getString("UserId"))) {
                    members.remove(i);
                }
            }
            JSONObject m = new JSONObject().put("ConversationId", room.getString("RoomId"))
                    .put("MessageId", UUID.randomUUID().toString()).put("FromUser", me)
                    .put("FromUserName", q.optString("userName")).put("Text", q.optString("userName") + " left")
                    .put("SharingType", 1).put("SystemMessageType", "leave");
            c.post(room, m);
            return StandInServer.json(new JSONObject());
        });

        // Invites people into a room (WindowId) a member (UserId) is in; the others get a system message.
        s.routes.put("/chat/v3/AddMember", r -> {
            JSONObject q = r.json();
            JSONObject room = c.room(q.optString("WindowId"));
            String me = q.optString("UserId");
            if (room == null || !isMember(room, me)) {
                return new StandInServer.Response(400, "not a member of this chat");
            }
            JSONArray invited = q.optJSONArray("MembersToBeInvited");
            StringBuilder names = new StringBuilder();
            for (int i = 0; invited != null && i < invited.length(); i++) {
                JSONObject m = invited.getJSONObject(i);
                if (!isMember(room, m.optString("UserId"))) {
                    addMember(room, m.optString("Name"), m.optString("UserId"));
                    names.append(names.length() > 0 ? ", " : "").append(m.optString("Name"));
                }
            }
            if (names.length() > 0) {
                c.post(room, new JSONObject().put("ConversationId", room.getString("RoomId"))
                        .put("MessageId", UUID.randomUUID().toString()).put("FromUser", me)
                        .put("FromUserName", c.name(me)).put("Text", names + " joined")
                        .put("SharingType", 1).put("SystemMessageType", "join"));
            }
            return StandInServer.json(roomAnswer(room).put("RoomType", room.optString("RoomType")));
        });

        // The user's chat helpers ("chat_helpers": UserId, HelperId, HelperName, HelperNickName, HelperPic,
        // HelperDescription, ModifyDate, Trees), for the personal list of the chat picker.
        s.routes.put("/core/CAMPApp/QueryHelperList", r -> {
            String me = r.json().optString("UserId");
            JSONArray helpers = new JSONArray();
            JSONArray all = s.table("chat_helpers");
            for (int i = 0; i < all.length(); i++) {
                if (me.equalsIgnoreCase(all.getJSONObject(i).optString("UserId"))) {
                    helpers.put(all.getJSONObject(i));
                }
            }
            return StandInServer.ok(helpers);
        });

        // the older message API
        s.routes.put("/chatlite/InboxList", r -> {
            String me = r.query.get("id");
            JSONArray inbox = new JSONArray();
            for (JSONObject room : c.roomsOf(me)) {
                // The newest 20 messages come with the inbox; older ones are asked for by room.
                JSONArray messages = new JSONArray();
                boolean read = true;
                List<JSONObject> visible = c.visible(room, me);
                for (int i = 0; i < visible.size(); i++) {
                    JSONObject shown = c.messageFor(visible.get(i), room, me);
                    read &= shown.getBoolean("isRead");
                    if (i >= visible.size() - 20) {
                        messages.put(shown);
                    }
                }
                inbox.put(new JSONObject().put("ConversationId", room.getString("RoomId")).put("isRead", read)
                        .put("Members", room.getJSONArray("Members")).put("Messages", messages));
            }
            return StandInServer.json(inbox);
        });
        s.routes.put("/chatlite/InboxListInfo", r -> {
            String me = r.query.get("id");
            JSONArray info = new JSONArray();
            for (JSONObject room : c.roomsOf(me)) {
                JSONObject row = new JSONObject().put("ConversationId", room.getString("RoomId"));
                for (JSONObject m : c.visible(room, me)) {
                    if (!c.messageFor(m, room, me).getBoolean("isRead")) {
                        row.put("UnReadFisrtMessageDate", m.getString("SentDate"));
                        break;
                    }
                }
                info.put(row.put("isRead", !row.has("UnReadFisrtMessageDate")));
            }
            return StandInServer.json(info);
        });
        // MessageLite/{user}?newestDate=d: messages after d; MessageLite/{user}/{room}/{d}: up to 20 before d
        s.routes.put("/chatlite/MessageLite/", r -> {
            String[] parts = r.path.substring("/chatlite/MessageLite/".length()).split("/");
            String me = parts[0];
            if (parts.length >= 3) {
                JSONObject room = c.room(parts[1]);
                List<JSONObject> older = new ArrayList<>();
                for (JSONObject m : room == null ? new ArrayList<JSONObject>() : c.visible(room, me)) {
                    if (m.getString("SentDate").compareTo(parts[2]) < 0) {
                        older.add(c.messageFor(m, room, me));
                    }
                }
                return StandInServer.json(new JSONArray(older.subList(Math.max(0, older.size() - 20), older.size())));
            }
            String newest = r.query.get("newestDate");
            JSONArray messages = new JSONArray();
            for (JSONObject room : c.roomsOf(me)) {
                for (JSONObject m : c.visible(room, me)) {
                    if (newest == null || m.getString("SentDate").compareTo(newest) > 0) {
                        messages.put(c.messageFor(m, room, me));
                    }
                }
            }
            return StandInServer.json(new JSONObject().put("deleteFlag", "false").put("message", messages));
        });
    }

    /** A server time later than any given before: yyyy-MM-ddTHH:mm:ss.SSS. */
    String now() {
        String date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US).format(new Date());
        while (date.compareTo(lastDate) <= 0) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                break;
            }
            date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US).format(new Date());
        }
        lastDate = date;
        return date;
    }

    /** The room with this id, or null. */
    JSONObject room(String roomId) throws Exception {
        JSONObject room = s.find("chat_rooms", "RoomId", roomId);
        if (room != null) {
            ensureStates(room);
        }
        return room;
    }

    JSONObject newRoom(String type, String groupName, String description) throws Exception {
        JSONObject room = new JSONObject().put("RoomId", "R" + UUID.randomUUID().toString().substring(0, 8))
                .put("RoomType", type).put("GroupName", groupName).put("Description", description)
                .put("Members", new JSONArray()).put("CreateDate", now());
        ensureStates(room);
        s.table("chat_rooms").put(room);
        return room;
    }

    String name(String userId) {
        JSONObject account = s.find("accounts", "UserID", userId);
        return account == null ? userId : account.optString("ChineseName");
    }

    static void addMember(JSONObject room, String name, String userId) throws Exception {
        if (userId != null && !userId.isEmpty() && !isMember(room, userId)) {
            room.getJSONArray("Members").put(new JSONObject().put("Name", name).put("UserId", userId));
        }
    }

    static boolean isMember(JSONObject room, String userId) {
        JSONArray members = room.optJSONArray("Members");
        for (int i = 0; members != null && i < members.length(); i++) {
            if (members.optJSONObject(i).optString("UserId").equalsIgnoreCase(userId)) {
                return true;
            }
        }
        return false;
    }

    static JSONObject roomAnswer(JSONObject room) throws Exception {
        return new JSONObject().put("RoomId", room.getString("RoomId")).put("Members", room.getJSONArray("Members"))
                .put("CreateDate", room.getString("CreateDate"));
    }

    static JSONObject receipt(JSONObject m) throws Exception {
        return new JSONObject().put("MessageId", m.getString("MessageId")).put("ConversationId", m.getString("ConversationId"))
                .put("FromUser", m.getString("FromUser")).put("WhoReadLatestModifyDate", m.optString("ReadDate"))
                .put("ReadCount", m.getJSONArray("ReadBy").length());
    }

    static JSONObject blockState(JSONObject room, String userId) throws Exception {
        JSONObject blocked = room.getJSONObject("Blocked");
        boolean others = false;
        JSONArray mine = new JSONArray();
        for (Iterator<String> it = blocked.keys(); it.hasNext(); ) {
            String user = it.next();
            if (user.equalsIgnoreCase(userId)) {
                mine.put(room.getJSONArray("Members").length() == 2 ? otherMember(room, userId) : "");
            } else {
                others = true;
            }
        }
        return new JSONObject().put("RoomId", room.getString("RoomId")).put("BlockByMe", mine.length() > 0 ? "Y" : "N")
                .put("BlockByOthers", others ? "Y" : "N").put("ConversationMemberInfo", mine);
    }

    static String otherMember(JSONObject room, String userId) {
        JSONArray members = room.optJSONArray("Members");
        for (int i = 0; i < members.length(); i++) {
            String id = members.optJSONObject(i).optString("UserId");
            if (!id.equalsIgnoreCase(userId)) {
                return id;
            }
        }
        return "";
    }

    /** The rooms the user is in and has not deleted (a new message shows a deleted room again). */
    List<JSONObject> roomsOf(String userId) throws Exception {
        List<JSONObject> rooms = new ArrayList<>();
        JSONArray all = s.table("chat_rooms");
        for (int i = 0; i < all.length(); i++) {
            JSONObject room = all.getJSONObject(i);
            ensureStates(room);
            if (isMember(room, userId) && !room.getJSONObject("Hidden").has(userId)) {
                rooms.add(room);
            }
        }
        return rooms;
    }

    static void ensureStates(JSONObject room) throws Exception {
        for (String key : new String[]{"Notify", "Blocked", "Hidden", "Purged"}) {
            if (!room.has(key)) {
                room.put(key, new JSONObject());
            }
        }
    }

    List<JSONObject> messages(String roomId) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        JSONArray all = s.table("chat_messages");
        for (int i = 0; i < all.length(); i++) {
            JSONObject m = all.getJSONObject(i);
            if (m.getString("ConversationId").equals(roomId)) {
                if (!m.has("ReadBy")) {
                    m.put("ReadBy", new JSONArray());
                }
                list.add(m);
            }
        }
        return list;
    }

    /** The room's messages the user sees: those after the user last cleared the room. */
    List<JSONObject> visible(JSONObject room, String userId) throws Exception {
        String purged = room.getJSONObject("Purged").optString(userId, "");
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject m : messages(room.getString("RoomId"))) {
            if (m.getString("SentDate").compareTo(purged) > 0) {
                list.add(m);
            }
        }
        return list;
    }

    /** A message as the user gets it: read for its sender and those who read it. */
    JSONObject messageFor(JSONObject m, JSONObject room, String userId) throws Exception {
        boolean member = isMember(room, userId);
        JSONObject shown = new JSONObject(m.toString());
        shown.remove("ReadBy");
        shown.remove("ReadDate");
        shown.remove("FileContent");
        shown.put("isRead", m.getString("FromUser").equalsIgnoreCase(userId) || StandInServer.contains(m.getJSONArray("ReadBy"), userId));
        shown.put("CanChat", member && room.getJSONObject("Blocked").length() == 0);
        shown.put("Members", room.getJSONArray("Members"));
        shown.put("GroupName", room.optString("GroupName"));
        shown.put("RoomType", room.optString("RoomType"));
        shown.put("Description", room.optString("Description"));
        return shown;
    }

    /** Stores a message in the room, shows the room again to all, and pushes it to every member. */
    void post(JSONObject room, JSONObject m) throws Exception {
        ensureStates(room);
        m.put("SentDate", now());
        m.put("ReadBy", new JSONArray());
        s.table("chat_messages").put(m);
        room.put("Hidden", new JSONObject());
        JSONArray members = room.getJSONArray("Members");
        List<String> users = new ArrayList<>();
        for (int i = 0; i < members.length(); i++) {
            users.add(members.getJSONObject(i).getString("UserId"));
        }
        // The sender gets the message too, unless it tells that the sender left the room.
        if (!users.contains(m.getString("FromUser")) && !"leave".equals(m.optString("SystemMessageType"))) {
            users.add(m.getString("FromUser"));
        }
        for (String user : users) {
            push(user, "receiveMessage", new JSONArray().put(messageFor(m, room, user)));
        }
    }

    /** Queues a hub call for each of the user's live connections; long-silent ones are dropped. */
    void push(String userId, String method, JSONArray args) throws Exception {
        long stale = System.currentTimeMillis() - 3 * POLL_MILLIS;
        for (Iterator<Map.Entry<String, Connection>> it = connections.entrySet().iterator(); it.hasNext(); ) {
            Connection conn = it.next().getValue();
            if (conn.seen < stale) {
                it.remove();
            } else if (userId.equalsIgnoreCase(conn.userId)) {
                queue(conn, method, args);
            }
        }
    }

    void queue(Connection conn, String method, JSONArray args) throws Exception {
        conn.queue.put(new JSONObject().put("H", "socialHub").put("M", method).put("A", args));
        s.notifyAll();
    }
}
