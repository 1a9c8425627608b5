package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Teams (PelroNia meetings) under /freecall/FreeCall/: the "teams" table holds TeamID, RoomID,
 * DialNumber, TeamName, RoomType ("2" video, "1" audio), CompanyID, AccountID and CreateName (the
 * creator), CreateDate, isTempTeam, ConversationID, MeetingNow and Members [{AccountID,
 * AccountName, isInFSRoom}]. AddNewMemberToPelroNia creates a team (no TeamID) or sets an existing
 * team's member list; only the creator may remove members, and the creator always stays.
 */
public class TeamEndpoints {
    public static void register(StandInServer s) {
        s.routes.put("/freecall/FreeCall/QueryPelroNia", request -> {
            JSONObject q = request.json();
            String company = q.optString("CompanyId"), user = q.optString("UserId");
            JSONArray rooms = new JSONArray();
            JSONArray teams = s.table("teams");
            for (int i = 0; i < teams.length(); i++) {
                JSONObject team = teams.getJSONObject(i);
                if (team.optString("CompanyID").equalsIgnoreCase(company) && member(team, user) != null) {
                    JSONObject room = new JSONObject();
                    for (String key : new String[]{"MeetingNow", "AccountID", "CreateDate", "CreateName", "DialNumber",
                            "RoomID", "RoomType", "TeamID", "TeamName", "isTempTeam", "ConversationID"}) {
                        room.put(key, team.optString(key));
                    }
                    room.put("TeamPeopleCount", team.getJSONArray("Members").length());
                    rooms.put(room);
                }
            }
            return StandInServer.ok(rooms);
        });

        s.routes.put("/freecall/FreeCall/QueryTeamMember", request -> members(s, request, false));
        s.routes.put("/freecall/FreeCall/QueryFSRoomMember", request -> members(s, request, true));

        s.routes.put("/freecall/FreeCall/CheckDialNumberIsTeamOwn", request -> {
            JSONObject q = request.json();
            JSONObject team = s.find("teams", "DialNumber", q.optString("DialNumber"));
            return StandInServer.ok(team != null && member(team, q.optString("AccountID")) != null ? "Y" : "N");
        });

        s.routes.put("/freecall/FreeCall/AddNewMemberToPelroNia", request -> {
            JSONObject q = request.json();
            String user = q.optString("AccountID");
            JSONObject account = s.find("accounts", "UserID", user);
            if (account == null) {
                return StandInServer.result("1", "No such account", null);
            }
            JSONArray given = q.optJSONArray("Members");
            if (given == null) {
                return StandInServer.result("1", "Members are required", null);
            }
            JSONObject team;
            if (q.optString("TeamID").isEmpty()) {
                String name = q.optString("TeamName").trim();
                if (name.isEmpty()) {
                    return StandInServer.result("1", "The team needs a name", null);
                }
                JSONArray teams = s.table("teams");
                int n = teams.length() + 1;
                while (s.find("teams", "TeamID", "T" + n) != null) {
                    n++;
                }
                team = new JSONObject().put("TeamID", "T" + n).put("RoomID", "R" + n).put("DialNumber", String.valueOf(8800 + n))
                        .put("TeamName", name).put("RoomType", "2".equals(q.optString("RoomType")) ? "2" : "1")
                        .put("CompanyID", account.optString("CompanyID")).put("AccountID", user)
                        .put("CreateName", user).put("isTempTeam", "N").put("MeetingNow", "N")
                        .put("CreateDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()))
                        .put("ConversationID", q.optString("ConversationID"))
                        .put("Members", new JSONArray().put(newMember(s, user, null)));
                teams.put(team);
            } else {
                team = s.find("teams", "TeamID", q.optString("TeamID"));
                if (team == null) {
                    return StandInServer.result("1", "No such team", null);
                }
                if (member(team, user) == null) {
                    return StandInServer.result("1", "You are not a member of this team", null);
                }
            }
            // The given list becomes the member list; the creator always stays.
            JSONArray old = team.getJSONArray("Members");
            JSONArray members = new JSONArray();
            String creator = team.optString("CreateName");
            members.put(member(team, creator) != null ? member(team, creator) : newMember(s, creator, null));
            for (int i = 0; i < given.length(); i++) {
                JSONObject m = given.getJSONObject(i);
                String id = m.optString("AccountID");
                if (!id.isEmpty() && !id.equalsIgnoreCase(creator) && indexOf(members, id) < 0) {
                    JSONObject kept = member(team, id);
                    members.put(kept != null ? kept : newMember(s, id, m.optString("AccountName")));
                }
            }
            if (!creator.equalsIgnoreCase(user)) {
                for (int i = 0; i < old.length(); i++) {
                    if (indexOf(members, old.getJSONObject(i).optString("AccountID")) < 0) {
                        return StandInServer.result("1", "Only the team's creator can remove members", null);
                    }
                }
            }
            team.put("Members", members);
            JSONObject data = new JSONObject();
            for (String key : new String[]{"RoomID", "DialNumber", "TeamID", "TeamName", "RoomType", "isTempTeam", "ConversationID"}) {
                data.put(key, team.optString(key));
            }
            return StandInServer.ok(data);
        });
    }

    /** A team's members by TeamID (or RoomID, which the member panel sends), with or without isInFSRoom. */
    static StandInServer.Response members(StandInServer s, StandInServer.Request request, boolean inRoom) throws Exception {
        String id = request.json().optString("TeamID");
        JSONObject team = s.find("teams", "TeamID", id);
        if (team == null) {
            team = s.find("teams", "RoomID", id);
        }
        if (team == null) {
            return StandInServer.result("1", "No such team", null);
        }
        JSONArray rows = new JSONArray();
        JSONArray members = team.getJSONArray("Members");
        for (int i = 0; i < members.length(); i++) {
            JSONObject m = members.getJSONObject(i);
            JSONObject row = new JSONObject().put("AccountID", m.optString("AccountID")).put("AccountName", m.optString("AccountName"));
            if (inRoom) {
                row.put("isInFSRoom", m.optString("isInFSRoom", "0"));
            }
            rows.put(row);
        }
        return StandInServer.ok(rows);
    }

    static JSONObject member(JSONObject team, String userId) throws Exception {
        JSONArray members = team.getJSONArray("Members");
        int i = indexOf(members, userId);
        return i < 0 ? null : members.getJSONObject(i);
    }

    static int indexOf(JSONArray members, String userId) throws Exception {
        for (int i = 0; i < members.length(); i++) {
            if (members.getJSONObject(i).optString("AccountID").equalsIgnoreCase(userId)) {
                return i;
            }
        }
        return -1;
    }

    /** A new member, named from the accounts table when the name is not given. */
    static JSONObject newMember(StandInServer s, String userId, String name) throws Exception {
        if (name == null || name.isEmpty()) {
            JSONObject account = s.find("accounts", "UserID", userId);
            name = account == null ? userId : account.optString("ChineseName");
        }
        return new JSONObject().put("AccountID", userId).put("AccountName", name).put("isInFSRoom", "0");
    }
}
