package standin;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Friends: a user's profile as another user sees it (/core/CAMPApp/GetUserProfile) and adding
 * or removing friends (/core/CAMPApp/AddFriend, /core/CAMPApp/UnFriend). Users are the
 * "employees" and "partner_employees" rows by AccountId, with "profiles" filling in what a user
 * wrote about themselves. A friendship is a pair of "my_contacts" rows with DataType "F" (one per
 * side), so friends show in each other's personal contacts.
 */
public class FriendEndpoints {

    public static void register(StandInServer s) {
        // Answered as the bare profile object, not in the usual code/message/data wrapper.
        s.routes.put("/core/CAMPApp/GetUserProfile", request -> {
            JSONObject q = request.json();
            String me = q.optString("UserId");
            String other = q.optString("FriendUserId");
            JSONObject user = user(s, other);
            JSONObject answer = new JSONObject().put("UserId", other).put("Email", "").put("UserName", "")
                    .put("UserDescription", "").put("CompanyName", "").put("UserPhoto", "").put("Searchable", "N");
            if (user == null) {
                return StandInServer.json(answer.put("FriendStatus", "E"));
            }
            answer.put("UserId", user.optString("AccountId")).put("Email", user.optString("Email"))
                    .put("UserName", user.optString("EnglishName")).put("CompanyName", user.optString("CompanyName"))
                    .put("Searchable", "Y");
            JSONObject profile = s.find("profiles", "UserId", user.optString("AccountId"));
            if (profile != null) {
                answer.put("Email", profile.optString("Email")).put("UserName", profile.optString("Name"))
                        .put("UserDescription", profile.optString("Description"))
                        .put("CompanyName", profile.optString("CompanyName"));
                if (!profile.optString("Photo").isEmpty()) {
                    answer.put("UserPhoto", "http://127.0.0.1:" + StandInServer.PORT + "/core/Photo/" + profile.optString("Photo"));
                }
            }
            String status = me.equalsIgnoreCase(other) ? "M" : friendRow(s, me, user) != null ? "Y" : "N";
            return StandInServer.json(answer.put("FriendStatus", status));
        });

        // Each asked id answers "Y" when it became a friend now, "N" when it is no user, the
        // asking user, or a friend already.
        s.routes.put("/core/CAMPApp/AddFriend", request -> {
            JSONObject q = request.json();
            String me = q.optString("UserId");
            JSONObject self = user(s, me);
            JSONArray results = new JSONArray();
            JSONArray asked = q.optJSONArray("Friends");
            for (int i = 0; asked != null && i < asked.length(); i++) {
                String id = asked.getJSONObject(i).optString("FriendUserId");
                JSONObject friend = user(s, id);
                boolean added = self != null && friend != null && !me.equalsIgnoreCase(id) && friendRow(s, me, friend) == null;
                if (added) {
                    s.table("my_contacts").put(contactRow(me, friend));
                    if (friendRow(s, id, self) == null) {
                        s.table("my_contacts").put(contactRow(id, self));
                    }
                }
                results.put(new JSONObject().put("FriendUserId", id).put("Result", added ? "Y" : "N"));
            }
            return StandInServer.ok(new JSONObject().put("Friends", results));
        });

        // Each asked id answers "Y" when the friendship was there and is gone now.
        s.routes.put("/core/CAMPApp/UnFriend", request -> {
            JSONObject q = request.json();
            String me = q.optString("UserId");
            JSONObject self = user(s, me);
            JSONArray results = new JSONArray();
            JSONArray asked = q.optJSONArray("Friends");
            for (int i = 0; asked != null && i < asked.length(); i++) {
                String id = asked.getJSONObject(i).optString("FriendUserId");
                JSONObject friend = user(s, id);
                JSONObject row = friend == null ? null : friendRow(s, me, friend);
                if (row != null) {
                    StandInServer.removeRow(s.table("my_contacts"), row);
                    JSONObject back = self == null ? null : friendRow(s, id, self);
                    if (back != null) {
                        StandInServer.removeRow(s.table("my_contacts"), back);
                    }
                }
                results.put(new JSONObject().put("FriendUserId", id).put("Result", row != null ? "Y" : "N"));
            }
            return StandInServer.ok(new JSONObject().put("Friends", results));
        });
    }

    /** A user by their CAMP id, from the company directory or the partner directory. */
    static JSONObject user(StandInServer s, String campId) {
        JSONObject user = s.find("employees", "AccountId", campId);
        if (user == null || !"E".equals(user.optString("DataType"))) {
            user = s.find("partner_employees", "AccountId", campId);
        }
        return user;
    }

    /** The owner's "my_contacts" row naming the user as a friend, or null. */
    static JSONObject friendRow(StandInServer s, String owner, JSONObject user) throws Exception {
        JSONArray mine = s.table("my_contacts");
        for (int i = 0; i < mine.length(); i++) {
            JSONObject row = mine.getJSONObject(i);
            if ("F".equals(row.optString("DataType")) && owner.equalsIgnoreCase(row.optString("Owner"))
                    && user.optString("EmployeeId").equalsIgnoreCase(row.optString("PhonebookId"))) {
                return row;
            }
        }
        return null;
    }

    static JSONObject contactRow(String owner, JSONObject user) throws Exception {
        return new JSONObject().put("Owner", owner).put("CompanyId", user.optString("CompanyId"))
                .put("PhonebookId", user.optString("EmployeeId")).put("DataType", "F")
                .put("PartnerGroupId", user.optString("PartnerGroupId"));
    }
}
