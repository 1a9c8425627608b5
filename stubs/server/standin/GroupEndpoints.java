/*
 * Registers JSON routes on the StandInServer that read and change the in-memory "personal_groups",
 * "company_groups" and "company_group_setups" tables, looking people up in "employees". Edit
 * rights come from mayEdit and sharer: the user is the creator by camp id, or is listed in
 * AuthMember by EmployeeId or camp id with Editable "Y". New group ids come from the static
 * counter nextGroup, so they are unique only within one run. Failures answer result "1" with a
 * message, or result "false". Company group paging counts matches from 1 and keeps
 * OrderNumberStart..End inclusive.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Personal groups: a user's own groups and those shared with them. State lives in the
 * "personal_groups" table: GroupId, both names, Creator (the owner's camp id), Member (the picked
 * members as sent) and AuthMember (the sharers: EmployeeId and Editable).
 */
public class GroupEndpoints {

    static final String AB = "/addressbook/";
    static int nextGroup = 1;

    public static void register(StandInServer s) {
        // The asking user's groups, then the groups shared with them; Editable is "Y" for the
        // owner and for a sharer allowed to edit.
        s.routes.put(AB + "Phonebook/QueryMyGroupList", request -> {
            JSONObject q = request.json();
            String user = q.optString("CampId");
            JSONObject me = s.find("employees", "AccountId", user);
            String myEmployeeId = me == null ? user : me.optString("EmployeeId");
            JSONArray groups = s.table("personal_groups");
            JSONArray rows = new JSONArray();
            for (int i = 0; i < groups.length(); i++) {
                JSONObject g = groups.getJSONObject(i);
                String editable = user.equalsIgnoreCase(g.optString("Creator")) ? "Y" : sharer(g, myEmployeeId, user);
                if (editable != null) {
                    rows.put(new JSONObject().put("GroupId", g.optString("GroupId"))
                            .put("GroupNameCh", g.optString("GroupNameCh")).put("GroupNameEng", g.optString("GroupNameEng"))
                            .put("Creator", g.optString("Creator")).put("Editable", editable));
                }
            }
            return StandInServer.ok(rows);
        });

        // A new group with its members and sharers in one request; answers the new id.
        s.routes.put(AB + "Phonebook/AddGroupDetail", request -> {
            JSONObject q = request.json();
            return addGroup(s, q, array(q.opt("Member")), array(q.opt("AuthMember")));
        });

        // Only the creator deletes a group.
        s.routes.put(AB + "Phonebook/DeleteGroup", request -> {
            JSONObject q = request.json();
            JSONArray groups = s.table("personal_groups");
            for (int i = 0; i < groups.length(); i++) {
                JSONObject g = groups.getJSONObject(i);
                if (g.optString("GroupId").equals(q.optString("GroupId"))
                        && g.optString("Creator").equalsIgnoreCase(q.optString("Modifier"))) {
                    groups.remove(i);
                    return StandInServer.ok(new JSONObject().put("result", "true"));
                }
            }
            return StandInServer.result("1", "no such group", "");
        });
        // A new empty group from the assign-group screen; answers the new id.
        s.routes.put(AB + "Phonebook/AddGroup", request -> addGroup(s, request.json(), new JSONArray(), new JSONArray()));

        // One group's header for the asking user (CampId): counts, the members' names and whether
        // the user may edit it.
        s.routes.put(AB + "Phonebook/QueryGroupHearderInfo", request -> {
            JSONObject q = request.json();
            JSONObject g = s.find("personal_groups", "GroupId", q.optString("GroupId"));
            if (g == null) {
                return StandInServer.result("1", "no such group", "");
            }
            String user = q.optString("CampId");
            JSONObject me = s.find("employees", "AccountId", user);
            String editable = user.equalsIgnoreCase(g.optString("Creator")) ? "Y"
                    : sharer(g, me == null ? user : me.optString("EmployeeId"), user);
            JSONArray members = g.optJSONArray("Member");
            JSONArray campMembers = new JSONArray();
            boolean inGroup = false;
            for (int i = 0; members != null && i < members.length(); i++) {
                JSONObject m = members.getJSONObject(i);
                JSONObject e = s.find("employees", "EmployeeId", m.optString("MemberId"));
                String camp = e != null ? e.optString("AccountId") : m.optString("MemberCampId");
                inGroup |= camp.equalsIgnoreCase(user);
                campMembers.put(new JSONObject().put("Name", e != null ? e.optString("ChineseName") : m.optString("MemberId")).put("CampId", camp));
            }
            return StandInServer.ok(new JSONArray().put(new JSONObject().put("GroupId", g.optString("GroupId"))
                    .put("GroupNameCh", g.optString("GroupNameCh")).put("GroupNameEng", g.optString("GroupNameEng"))
                    .put("GroupEmail", g.optString("GroupEmail")).put("MemberCount", String.valueOf(campMembers.length()))
                    .put("AuthMemberCount", String.valueOf(g.optJSONArray("AuthMember") == null ? 0 : g.optJSONArray("AuthMember").length()))
                    .put("Editable", editable == null ? "N" : editable).put("Creator", g.optString("Creator"))
                    .put("IsInGroup", inGroup ? "Y" : "N").put("AvailableChat", campMembers.length() > 0 ? "Y" : "N")
                    .put("CRGuid", g.optString("CRGuid")).put("CampMembers", campMembers)));
        });

        // Renames a group; the creator or a sharer allowed to edit may.
        s.routes.put(AB + "Phonebook/UpdateGroupHearderInfo", request -> {
            JSONObject q = request.json();
            JSONObject g = s.find("personal_groups", "GroupId", q.optString("GroupId"));
            if (g == null || !mayEdit(s, g, q.optString("Modifier"))) {
                return StandInServer.ok(new JSONObject().put("result", "false"));
            }
            g.put("GroupNameCh", q.optString("GroupNameCh")).put("GroupNameEng", q.optString("GroupNameEng"))
                    .put("GroupEmail", q.isNull("GroupEmail") ? "" : q.optString("GroupEmail"));
            return StandInServer.ok(new JSONObject().put("result", "true"));
        });

        // A group's members as stored, each named from the owner's phonebook, the directory or
        // the partner directory by its DataType.
        s.routes.put(AB + "Phonebook/QueryGroupMember", request -> {
            JSONObject g = s.find("personal_groups", "GroupId", request.json().optString("GroupId"));
            if (g == null) {
                return StandInServer.result("1", "no such group", "");
            }
            JSONArray members = g.getJSONArray("Member");
            JSONArray rows = new JSONArray();
            for (int i = 0; i < members.length(); i++) {
                JSONObject m = members.getJSONObject(i);
                JSONObject row = new JSONObject().put("PhonebookId", m.optString("MemberId")).put("DataType", m.optString("DataType"))
                        .put("MemberCompanyId", m.optString("MemberCompanyId")).put("PartnerGroupId", m.optString("PartnerGroupId"));
                if (!AddressBookEndpoints.named(s, m.optString("DataType"), m.optString("MemberId"), row)) {
                    row.put("NameCh", m.optString("MemberId")).put("NameEng", "").put("ComName", "");
                }
                rows.put(row.put("MemberCampId", m.optString("MemberCampId", row.optString("CampId"))));
            }
            return StandInServer.ok(rows);
        });

        // A group's sharers with their directory names and whether each may edit.
        s.routes.put(AB + "Phonebook/QueryAuthMember", request -> {
            JSONObject g = s.find("personal_groups", "GroupId", request.json().optString("GroupId"));
            if (g == null) {
                return StandInServer.result("1", "no such group", "");
            }
            JSONArray sharers = g.getJSONArray("AuthMember");
            JSONArray rows = new JSONArray();
            for (int i = 0; i < sharers.length(); i++) {
                JSONObject a = sharers.getJSONObject(i);
                JSONObject e = s.find("employees", "EmployeeId", a.optString("EmployeeId"));
                e = e != null ? e : s.find("employees", "AccountId", a.optString("EmployeeId"));
                rows.put(new JSONObject().put("EmployeeId", a.optString("EmployeeId")).put("Editable", "Y".equalsIgnoreCase(a.optString("Editable")) ? "Y" : "N")
                        .put("ChineseName", e == null ? "" : e.optString("ChineseName")).put("EnglishName", e == null ? "" : e.optString("EnglishName"))
                        .put("Department", e == null ? "" : e.optString("GroupName")).put("CampId", e == null ? a.optString("EmployeeId") : e.optString("AccountId")));
            }
            return StandInServer.ok(rows);
        });

        // Members are kept by MemberId, sharers by EmployeeId; the creator or a sharer allowed to
        // edit changes them.
        s.routes.put(AB + "Phonebook/AddGroupMember", request -> editList(s, request.json(), "Add", "Member", "MemberId"));
        s.routes.put(AB + "Phonebook/DeleteGroupMember", request -> editList(s, request.json(), "Delete", "Member", "MemberId"));
        s.routes.put(AB + "Phonebook/AddAuthMember", request -> editList(s, request.json(), "Add", "AuthMember", "EmployeeId"));
        s.routes.put(AB + "Phonebook/EditAuthMember", request -> editList(s, request.json(), "Edit", "AuthMember", "EmployeeId"));
        s.routes.put(AB + "Phonebook/DeleteAuthMember", request -> editList(s, request.json(), "Delete", "AuthMember", "EmployeeId"));
        registerCompanyGroups(s);
    }

    /**
     * The partner company groups ("company_groups": their partner companies are the DataType "C"
     * rows of "partner_employees" under the group's id) and each member's own setup in
     * "company_group_setups": the forwarding agent and which of the group's HideOptions are hidden.
     */
    static void registerCompanyGroups(StandInServer s) {
        // The groups the asking user belongs to, by name, a page of OrderNumberStart..End.
        s.routes.put(AB + "PartnerDirectory/QueryEnjoinCompanyGroupList", request -> {
            JSONObject q = request.json();
            String user = q.optString("UserCampId");
            JSONObject me = s.find("employees", "AccountId", user);
            String name = q.isNull("SearchName") ? "" : q.optString("SearchName").toLowerCase();
            int start = Math.max(1, Integer.parseInt(q.optString("OrderNumberStart", "1")));
            int end = Integer.parseInt(q.optString("OrderNumberEnd", "10"));
            JSONArray groups = s.table("company_groups");
            JSONArray rows = new JSONArray();
            int n = 0;
            for (int i = 0; i < groups.length(); i++) {
                JSONObject g = groups.getJSONObject(i);
                if (!StandInServer.contains(g.optJSONArray("Members"), user) || !g.optString("CompanyGroupName").toLowerCase().contains(name)) {
                    continue;
                }
                n++;
                if (n >= start && n <= end) {
                    rows.put(new JSONObject().put("CompanyGroupId", g.optString("CompanyGroupId"))
                            .put("CompanyGroupName", g.optString("CompanyGroupName")).put("CompanyId", q.optString("CompanyId"))
                            .put("EmployeeId", me == null ? user : me.optString("EmployeeId"))
                            .put("AllowViewMember", g.optString("AllowViewMember")).put("AllowWithdrawGroup", g.optString("AllowWithdrawGroup"))
                            .put("AllowJoinGroup", g.optString("AllowJoinGroup")).put("PartnerCompanyName", partners(s, g, "CompanyName")));
                }
            }
            return StandInServer.ok(rows);
        });

        // The group's admins or members (camp ids in "Admins" / "Members"), a page of
        // OrderNumberStart..End, each with the employee's own company and department.
        s.routes.put(AB + "PartnerDirectory/QueryCompanyGroupAdmin", request -> groupPeople(s, request.json(), "Admins"));
        s.routes.put(AB + "PartnerDirectory/QueryCompanyGroupMember", request -> groupPeople(s, request.json(), "Members"));

        s.routes.put(AB + "PartnerDirectory/QueryCompanyGroupDetail", request -> {
            JSONObject q = request.json();
            JSONObject g = s.find("company_groups", "CompanyGroupId", q.optString("CompanyGroupId"));
            JSONObject me = s.find("employees", "EmployeeId", q.optString("EmployeeId"));
            if (g == null || me == null || !StandInServer.contains(g.optJSONArray("Members"), me.optString("AccountId"))) {
                return StandInServer.result("1", "not a member of this group", "");
            }
            JSONObject setup = setup(s, g.optString("CompanyGroupId"), me.optString("EmployeeId"));
            JSONArray hidden = setup == null ? new JSONArray() : setup.getJSONArray("HideList");
            JSONArray options = g.optJSONArray("HideOptions");
            JSONArray list = new JSONArray();
            for (int i = 0; options != null && i < options.length(); i++) {
                JSONObject o = options.getJSONObject(i);
                String value = "N";
                for (int j = 0; j < hidden.length(); j++) {
                    if (o.optString("HideId").equals(hidden.getJSONObject(j).optString("HideId"))) {
                        value = hidden.getJSONObject(j).optString("HideValue");
                    }
                }
                list.put(new JSONObject().put("HideId", o.optString("HideId")).put("HideName", o.optString("HideName")).put("HideValue", value));
            }
            JSONObject company = s.find("companies", "CompanyID", q.optString("CompanyId"));
            return StandInServer.ok(new JSONObject().put("CompanyGroupId", g.optString("CompanyGroupId"))
                    .put("CompanyGroupName", g.optString("CompanyGroupName")).put("CompanyId", q.optString("CompanyId"))
                    .put("CompanyName", company == null ? "" : company.optString("CompanyName", ""))
                    .put("EmployeeId", me.optString("EmployeeId")).put("UserCampId", me.optString("AccountId"))
                    .put("DataType", "E").put("CompanyCloudType", g.optString("CompanyCloudType"))
                    .put("AllowViewMember", g.optString("AllowViewMember")).put("AllowWithdrawGroup", g.optString("AllowWithdrawGroup"))
                    .put("AllowJoinGroup", g.optString("AllowJoinGroup"))
                    .put("GroupAdminCount", String.valueOf(g.optJSONArray("Admins").length()))
                    .put("GroupMemberCount", String.valueOf(g.optJSONArray("Members").length()))
                    .put("PartnerCompanyId", partners(s, g, "CompanyId")).put("PartnerCompanyName", partners(s, g, "CompanyName"))
                    .put("AgentEmployeeId", setup == null ? "" : setup.optString("AgentEmployeeId"))
                    .put("AgentChineseName", setup == null ? "" : setup.optString("AgentChineseName"))
                    .put("GroupSetupList", list));
        });

        // Stores the member's hidden items and forwarding agent, replacing the previous setup.
        s.routes.put(AB + "PartnerDirectory/UpdateCompanyGroupSetupByEmployee", request -> {
            JSONObject q = request.json();
            if (s.find("company_groups", "CompanyGroupId", q.optString("CompanyGroupId")) == null) {
                return StandInServer.result("1", "no such group", "");
            }
            JSONObject setup = setup(s, q.optString("CompanyGroupId"), q.optString("EmployeeId"));
            if (setup == null) {
                setup = new JSONObject().put("CompanyGroupId", q.optString("CompanyGroupId")).put("EmployeeId", q.optString("EmployeeId"));
                s.table("company_group_setups").put(setup);
            }
            String agent = q.isNull("ForwardingId") ? "" : q.optString("ForwardingId");
            JSONObject agentRow = agent.isEmpty() ? null : s.find("employees", "EmployeeId", agent);
            setup.put("HideList", array(q.opt("HideList"))).put("AgentEmployeeId", agent)
                    .put("AgentChineseName", agentRow == null ? "" : agentRow.optString("ChineseName"));
            return StandInServer.ok(new JSONObject().put("result", "true"));
        });
    }

    /** Stores a new personal group with its members and sharers, and answers its id; a group needs a name. */
    static StandInServer.Response addGroup(StandInServer s, JSONObject q, JSONArray members, JSONArray sharers) throws Exception {
        if (q.optString("GroupNameCh").isEmpty() && q.optString("GroupNameEng").isEmpty()) {
            return StandInServer.result("1", "group name required", "");
        }
        String id = "PG" + (nextGroup++);
        s.table("personal_groups").put(new JSONObject().put("GroupId", id).put("CompanyId", q.optString("CompanyId"))
                .put("GroupNameCh", q.optString("GroupNameCh")).put("GroupNameEng", q.optString("GroupNameEng"))
                .put("Creator", q.optString("Creator")).put("Member", members).put("AuthMember", sharers));
        return StandInServer.ok(new JSONObject().put("result", id));
    }

    /**
     * Adds each sent entry of the group's list (action "Add"; an entry with a stored key replaces
     * that one), replaces the stored one with its key ("Edit") or takes it out ("Delete");
     * "false" when the user may not edit the group or nothing changed.
     */
    static StandInServer.Response editList(StandInServer s, JSONObject q, String action, String list, String key) throws Exception {
        JSONObject g = s.find("personal_groups", "GroupId", q.optString("GroupId"));
        if (g == null || !mayEdit(s, g, q.optString("Modifier"))) {
            return StandInServer.ok(new JSONObject().put("result", "false"));
        }
        JSONArray stored = g.getJSONArray(list);
        JSONArray sent = array(q.opt(list));
        boolean changed = false;
        for (int i = 0; i < sent.length(); i++) {
            JSONObject entry = sent.getJSONObject(i);
            int at = stored.length();
            for (int j = 0; j < stored.length(); j++) {
                at = stored.getJSONObject(j).optString(key).equalsIgnoreCase(entry.optString(key)) ? j : at;
            }
            boolean found = at < stored.length();
            if ("Delete".equals(action) && found) {
                stored.remove(at);
                changed = true;
            } else if ("Add".equals(action) || ("Edit".equals(action) && found)) {
                stored.put(at, entry);
                changed = true;
            }
        }
        return StandInServer.ok(new JSONObject().put("result", changed ? "true" : "false"));
    }

    /** Whether the user (a camp id) created the group or shares it with leave to edit. */
    static boolean mayEdit(StandInServer s, JSONObject group, String user) {
        JSONObject me = s.find("employees", "AccountId", user);
        return user.equalsIgnoreCase(group.optString("Creator"))
                || "Y".equals(sharer(group, me == null ? user : me.optString("EmployeeId"), user));
    }

    static StandInServer.Response groupPeople(StandInServer s, JSONObject q, String list) throws Exception {
        JSONObject g = s.find("company_groups", "CompanyGroupId", q.optString("CompanyGroupId"));
        if (g == null) {
            return StandInServer.result("1", "no such group", "");
        }
        int start = Math.max(1, Integer.parseInt(q.optString("OrderNumberStart", "1")));
        int end = Integer.parseInt(q.optString("OrderNumberEnd", "10"));
        JSONArray ids = g.optJSONArray(list);
        JSONArray rows = new JSONArray();
        for (int i = start - 1; ids != null && i < ids.length() && i < end; i++) {
            JSONObject e = s.find("employees", "AccountId", ids.optString(i));
            if (e == null) {
                continue;
            }
            JSONObject dept = s.find("employees", "EmployeeId", e.optString("GroupCode"));
            rows.put(new JSONObject().put("CompanyGroupId", g.optString("CompanyGroupId")).put("CompanyId", e.optString("CompanyId"))
                    .put("EmployeeId", e.optString("EmployeeId")).put("EmployeeChineseName", e.optString("ChineseName"))
                    .put("EmployeeEnglishName", e.optString("EnglishName")).put("ExtensionNumber", e.optString("ExtensionNo"))
                    .put("Email", e.optString("Email")).put("CymeRixId", e.optString("AccountId"))
                    .put("DeptCode", e.optString("GroupCode")).put("DeptChineseName", dept == null ? e.optString("GroupName") : dept.optString("ChineseName")));
        }
        return StandInServer.ok(rows);
    }

    static JSONObject setup(StandInServer s, String groupId, String employeeId) {
        JSONArray setups = s.table("company_group_setups");
        for (int i = 0; i < setups.length(); i++) {
            JSONObject row = setups.optJSONObject(i);
            if (groupId.equals(row.optString("CompanyGroupId")) && employeeId.equals(row.optString("EmployeeId"))) {
                return row;
            }
        }
        return null;
    }

    /** A field of the group's partner companies, joined with ", ". */
    static String partners(StandInServer s, JSONObject group, String field) {
        JSONArray rows = s.table("partner_employees");
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if ("C".equals(row.optString("DataType")) && group.optString("CompanyGroupId").equals(row.optString("PartnerGroupId"))) {
                out.append(out.length() > 0 ? ", " : "").append(row.optString(field));
            }
        }
        return out.toString();
    }

    /** The sharer's Editable flag ("Y" or "N") when the user is among the group's sharers, else null. */
    static String sharer(JSONObject group, String employeeId, String campId) {
        JSONArray auth = group.optJSONArray("AuthMember");
        for (int i = 0; auth != null && i < auth.length(); i++) {
            JSONObject a = auth.optJSONObject(i);
            String id = a == null ? "" : a.optString("EmployeeId");
            if (id.equalsIgnoreCase(employeeId) || id.equalsIgnoreCase(campId)) {
                return "Y".equalsIgnoreCase(a.optString("Editable")) ? "Y" : "N";
            }
        }
        return null;
    }

    static JSONArray array(Object value) {
        if (value instanceof JSONArray) {
            return (JSONArray) value;
        }
        try {
            return new JSONArray(String.valueOf(value));
        } catch (Exception e) {
            return new JSONArray();
        }
    }
}
