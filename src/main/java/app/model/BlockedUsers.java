/*
 * Holds one room's push and block state in the push_state layout. The blocked ids arrive either as
 * a ';'-joined string or are built from the server's member array.
 */
package app.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A room's row in push_state: roomName holds the push state ("N" is off), creator whether the
 * user blocked the room, createdAt whether others blocked it, and blockedUserIds the ids the user
 * blocked, joined with ';'. blockedUsers is built from blockedUserIds when first needed.
 */
public class BlockedUsers {
    public String roomId;
    public String roomName;
    public String creator;
    public String createdAt;
    public String blockedUserIds;
    public ArrayList<Member> blockedUsers;

    /**
     * The push state and block flags go into fields named roomName, creator and createdAt;
     * Conversation2.saveBlockStatus reads creator and createdAt for the block columns.
     */
    public BlockedUsers(String roomId, String pushState, String blockByMe, String blockByOthers, String blockedUserIds) {
        this.roomId = roomId;
        this.roomName = pushState;
        this.creator = blockByMe;
        this.createdAt = blockByOthers;
        this.blockedUserIds = blockedUserIds;
    }

    /**
     * members is the server's ConversationMemberInfo array: user id strings, or objects with
     * "UserId". Their ids are joined with ';', so ["u1", {"UserId":"u2"}] gives "u1;u2".
     */
    public BlockedUsers(String roomId, String pushState, String blockByMe, String blockByOthers, JSONArray members) {
        // Chains with a null string and then overwrites blockedUserIds, so after this constructor
        // it is never null. A null or empty array gives "".
        this(roomId, pushState, blockByMe, blockByOthers, (String) null);
        StringBuilder ids = new StringBuilder();
        if (members != null) {
            for (int i = 0; i < members.length(); i++) {
                JSONObject item = members.optJSONObject(i);
                String id = item != null ? item.optString("UserId", null) : members.optString(i, null);
                // Missing, null and empty ids are skipped, so the text never has an empty segment
                // or a doubled ';'.
                if (id != null && id.length() > 0) {
                    if (ids.length() > 0) {
                        ids.append(';');
                    }
                    ids.append(id);
                }
            }
        }
        this.blockedUserIds = ids.toString();
    }
}
