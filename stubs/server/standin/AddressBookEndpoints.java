package standin;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The address book: the company directory's departments and their members, a user's personal
 * contacts (directory entries added with AddContact and phonebook entries of their own), the
 * personal setting (contact info), offline sync, group info, the company's extra contact
 * attributes, and the partner directory with favourite partner companies. State lives in the
 * "employees", "profiles", "partner_employees" and "other_attributes" seed tables and in
 * "my_contacts" (owner, an entry per contact), "phonebooks" (full phonebook entries),
 * "partner_favorites" (owner and partner company) and "personal_settings" (ContactInfo by user).
 */
public class AddressBookEndpoints {

    static final String AB = "/addressbook/";
    static int nextPhonebook = 1;

    public static void register(StandInServer s) {
        // A department row (DataType "C") asked for by its EmployeeId answers with its members;
        // every directory row says whether it is in the asking user's contacts.
        StandInServer.Handler directory = s.routes.get(AB + "Directory/QueryCompanyEmployeeData");
        s.routes.put(AB + "Directory/QueryCompanyEmployeeData", request -> {
            JSONObject q = request.json();
            String dataType = q.isNull("DataType") ? "" : q.optString("DataType");
            String group = q.optString("EmployeeId");
            JSONArray rows;
            if (!dataType.isEmpty() && !"E".equals(dataType) && !group.isEmpty()) {
                rows = members(s, q.optString("CompanyId"), group, q.optInt("OrderNumberStart", 0), q.optInt("OrderNumberEnd", 0));
            } else {
                if (directory == null) {
                    return StandInServer.ok(new JSONArray());
                }
                JSONObject answer = new JSONObject(directory.handle(request).body);
                rows = new JSONArray(answer.getString("data"));
            }
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                row.put("InContactList", contact(s, q.optString("UserCampId"), row.optString("EmployeeId")) != null ? "Y" : "N");
            }
            return StandInServer.ok(rows);
        });

        // Offline sync: level "1" answers the sent rows as they are now, level "2" the members of
        // the sent departments.
        s.routes.put(AB + "Directory/QueryOffAddressBookList", request -> {
            JSONObject q = request.json();
            Object list = q.opt("ListOffAddressBook");
            JSONObject holder = list instanceof JSONObject ? (JSONObject) list : new JSONObject(String.valueOf(list));
            JSONArray sent = holder.optJSONArray("ListOffAddressBook");
            JSONArray rows = new JSONArray();
            for (int i = 0; sent != null && i < sent.length(); i++) {
                JSONObject item = sent.getJSONObject(i);
                if ("2".equals(item.optString("DataLevel"))) {
                    JSONArray m = members(s, item.optString("ContactCompanyId"), item.optString("ContactEmployeeId"), 0, 0);
                    for (int j = 0; j < m.length(); j++) {
                        rows.put(m.get(j));
                    }
                } else {
                    JSONObject e = employee(s, item.optString("ContactEmployeeId"));
                    if (e != null) {
                        rows.put(directoryRow(e));
                    }
                }
            }
            return StandInServer.ok(rows);
        });

        s.routes.put(AB + "Directory/QueryPersonalSetting", request -> {
            JSONObject e = s.find("employees", "AccountId", request.json().optString("UserCampId"));
            if (e == null) {
                return StandInServer.result("1", "no such user", "");
            }
            JSONObject row = directoryRow(e);
            JSONObject setting = s.find("personal_settings", "UserCampId", e.optString("AccountId"));
            row.put("ContactInfo", setting == null ? "" : setting.optString("ContactInfo"));
            return StandInServer.ok(row);
        });

        s.routes.put(AB + "Directory/UpdatePersonalSetting", request -> {
            JSONObject q = request.json();
            JSONObject setting = s.find("personal_settings", "UserCampId", q.optString("CampId"));
            if (setting == null) {
                setting = new JSONObject().put("UserCampId", q.optString("CampId"));
                s.table("personal_settings").put(setting);
            }
            setting.put("ContactInfo", String.valueOf(q.opt("ContactInfo")));
            return StandInServer.ok(new JSONObject().put("result", "true"));
        });

        // A department's member count and members; "AvailableChat" says whether a group chat can
        // be opened with them, and "CRGuid" is the department's own chat room (given on the first
        // ask and kept on the department's row).
        s.routes.put(AB + "Directory/QueryGroupData", request -> {
            JSONObject q = request.json();
            JSONArray m = members(s, q.optString("CompanyId"), q.optString("GroupCode"), 0, 0);
            JSONArray camp = new JSONArray();
            boolean in = false;
            for (int i = 0; i < m.length(); i++) {
                JSONObject e = m.getJSONObject(i);
                camp.put(new JSONObject().put("Name", e.optString("EnglishName")).put("CampId", e.optString("AccountId")));
                in |= e.optString("AccountId").equalsIgnoreCase(q.optString("UserCampId"));
            }
            JSONObject group = employee(s, q.optString("GroupCode"));
            if (group != null && !group.has("CRGuid")) {
                group.put("CRGuid", java.util.UUID.randomUUID().toString());
            }
            JSONObject data = new JSONObject()
                    .put("GroupId", q.optString("GroupCode"))
                    .put("GroupName", group == null ? "" : group.optString("GroupName"))
                    .put("IncChildUnit", q.optString("IncChildUnit"))
                    .put("MemberCount", String.valueOf(m.length())).put("MemberCountInc", String.valueOf(m.length()))
                    .put("IsInGroup", in ? "Y" : "N").put("IsInGroupInc", in ? "Y" : "N")
                    .put("AvailableChat", m.length() > 0 ? "Y" : "N").put("AvailableChatInc", m.length() > 0 ? "Y" : "N")
                    .put("CRGuid", group == null ? "" : group.getString("CRGuid")).put("CampMembers", camp).put("CampMembersInc", camp);
            return StandInServer.ok(data);
        });

        s.routes.put(AB + "Directory/AddContact", request -> {
            JSONObject q = request.json();
            JSONArray list = q.optJSONArray("ContactList");
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject c = list.getJSONObject(i);
                String owner = c.optString("CampId");
                if (contact(s, owner, c.optString("ContactEmployeeId")) == null) {
                    s.table("my_contacts").put(new JSONObject().put("Owner", owner)
                            .put("CompanyId", c.optString("ContactCompanyId"))
                            .put("PhonebookId", c.optString("ContactEmployeeId"))
                            .put("DataType", c.optString("DataType"))
                            .put("PartnerGroupId", c.optString("LineId")));
                }
            }
            return StandInServer.ok(new JSONObject().put("result", "true"));
        });

        s.routes.put(AB + "Directory/RemoveContact", request -> {
            JSONArray list = request.json().optJSONArray("ContactList");
            boolean removed = false;
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject c = list.getJSONObject(i);
                removed |= remove(s, c.optString("CampId"), c.optString("ContactEmployeeId"));
            }
            return StandInServer.ok(new JSONObject().put("result", removed ? "true" : "false"));
        });

        s.routes.put(AB + "Phonebook/QueryMyFriendListInfo", request -> {
            JSONObject q = request.json();
            String owner = q.optString("CampId");
            String search = q.isNull("SearchString") ? "" : q.optString("SearchString").toLowerCase();
            JSONArray rows = new JSONArray();
            JSONArray mine = s.table("my_contacts");
            for (int i = 0; i < mine.length(); i++) {
                JSONObject c = mine.getJSONObject(i);
                if (!owner.equalsIgnoreCase(c.optString("Owner"))) {
                    continue;
                }
                JSONObject row = new JSONObject().put("CompanyId", c.optString("CompanyId"))
                        .put("PhonebookId", c.optString("PhonebookId")).put("DataType", c.optString("DataType"))
                        .put("PartnerGroupId", c.optString("PartnerGroupId"));
                if (!named(s, c.optString("DataType"), c.optString("PhonebookId"), row)) {
                    continue;
                }
                if ((row.getString("NameCh") + " " + row.getString("NameEng") + " " + row.getString("ComName")).toLowerCase().contains(search)) {
                    rows.put(row);
                }
            }
            return StandInServer.ok(rows);
        });

        s.routes.put(AB + "Phonebook/AddPhonebook", request -> {
            JSONObject q = request.json();
            String id = "PB" + (nextPhonebook++);
            JSONObject entry = phonebook(q).put("PhonebookId", id).put("OwnerCampId", q.optString("Creator"));
            s.table("phonebooks").put(entry);
            s.table("my_contacts").put(new JSONObject().put("Owner", q.optString("Creator"))
                    .put("CompanyId", q.optString("CompanyId")).put("PhonebookId", id).put("DataType", "P"));
            return StandInServer.ok(new JSONObject().put("result", id));
        });

        s.routes.put(AB + "Phonebook/UpdatePhonebook", request -> {
            JSONObject q = request.json();
            JSONObject entry = s.find("phonebooks", "PhonebookId", q.optString("PhonebookId"));
            if (entry == null) {
                return StandInServer.ok(new JSONObject().put("result", "false"));
            }
            JSONObject changed = phonebook(q);
            for (java.util.Iterator<String> keys = changed.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!"Creator".equals(key)) {
                    entry.put(key, changed.get(key));
                }
            }
            return StandInServer.ok(new JSONObject().put("result", "true"));
        });

        s.routes.put(AB + "Phonebook/DeletePhonebook", request -> {
            JSONObject q = request.json();
            JSONArray ids = q.optJSONArray("PhonebookId");
            boolean removed = false;
            for (int i = 0; ids != null && i < ids.length(); i++) {
                JSONObject entry = s.find("phonebooks", "PhonebookId", ids.getString(i));
                if (entry != null) {
                    remove(s, entry.optString("OwnerCampId"), ids.getString(i));
                    StandInServer.removeRow(s.table("phonebooks"), entry);
                    removed = true;
                }
            }
            return StandInServer.ok(new JSONObject().put("result", removed ? "true" : "false"));
        });

        s.routes.put(AB + "Phonebook/QueryPhonebookDetail", request -> {
            JSONObject entry = s.find("phonebooks", "PhonebookId", request.json().optString("PhonebookId"));
            if (entry == null) {
                return StandInServer.result("1", "no such phonebook", "");
            }
            JSONObject data = new JSONObject(entry.toString());
            for (String key : new String[] {"CompanyId", "OwnerCampId", "NameCh", "NameEng", "ComName", "ComPhone", "ComExtension",
                    "ComFax", "ComMobile", "ComEmail", "ComAddress", "Photo", "CampId", "Creator", "Modifier"}) {
                data.put(key, entry.optString(key));
            }
            data.put("JobPosition", entry.optString("JobPosition"));
            // The groups the entry was assigned to that still exist, with their names.
            JSONArray ids = new JSONArray();
            JSONArray names = new JSONArray();
            JSONArray belong = entry.optJSONArray("BelongGroupId");
            for (int i = 0; belong != null && i < belong.length(); i++) {
                JSONObject g = s.find("personal_groups", "GroupId", belong.optString(i));
                if (g != null) {
                    ids.put(g.optString("GroupId"));
                    names.put(g.optString("GroupNameCh").isEmpty() ? g.optString("GroupNameEng") : g.optString("GroupNameCh"));
                }
            }
            data.put("BelongGroupId", ids).put("BelongGroupName", names);
            data.put("OtherAttribute", entry.has("OtherAttribute") ? entry.getJSONArray("OtherAttribute") : new JSONArray());
            return StandInServer.ok(data);
        });

        s.routes.put(AB + "Phonebook/QueryOtherAttribute", request -> StandInServer.ok(s.table("other_attributes")));

        // The partner directory: people of partner companies, each marked "MyFavorite" "1" when
        // the asking user has made its company a favourite.
        s.routes.put(AB + "PartnerDirectory/QueryPartnerData", request -> {
            JSONObject q = request.json();
            String name = q.optString("SearchName").toLowerCase();
            int start = q.optInt("OrderNumberStart", 0);
            int end = q.optInt("OrderNumberEnd", 0);
            JSONArray rows = new JSONArray();
            JSONArray partners = s.table("partner_employees");
            int order = 0;
            for (int i = 0; i < partners.length(); i++) {
                JSONObject e = partners.getJSONObject(i);
                if (!(e.optString("ChineseName") + " " + e.optString("EnglishName") + " " + e.optString("CompanyName")).toLowerCase().contains(name)) {
                    continue;
                }
                order++;
                if (end > 0 && (order < start || order > end)) {
                    continue;
                }
                JSONObject row = partnerRow(s, e, q.optString("UserCampId"));
                row.put("MyFavorite", favorite(s, q.optString("UserCampId"), e.optString("CompanyId")) != null ? "1" : "0");
                rows.put(row);
            }
            return StandInServer.ok(rows);
        });

        // One partner company person by camp id (PartnerCampId), as the partner directory shows them.
        s.routes.put(AB + "PartnerDirectory/QueryPartnerEmployeeDataByCampId", request -> {
            JSONObject q = request.json();
            JSONArray rows = new JSONArray();
            JSONArray partners = s.table("partner_employees");
            for (int i = 0; i < partners.length(); i++) {
                JSONObject e = partners.getJSONObject(i);
                if ("E".equals(e.optString("DataType")) && e.optString("AccountId").equalsIgnoreCase(q.optString("PartnerCampId"))) {
                    rows.put(partnerRow(s, e, q.optString("UserCampId")));
                }
            }
            return StandInServer.ok(rows);
        });

        // Partner company people, narrowed by each parameter sent: the partner group, the company,
        // one person's employee id, SearchName within a name or id; a page of
        // OrderNumberStart..End when an end is sent.
        s.routes.put(AB + "PartnerDirectory/QueryPartnerEmployeeData", request -> {
            JSONObject q = request.json();
            String name = q.isNull("SearchName") ? "" : q.optString("SearchName").toLowerCase();
            int start = q.optInt("OrderNumberStart", 0);
            int end = q.optInt("OrderNumberEnd", 0);
            JSONArray rows = new JSONArray();
            JSONArray partners = s.table("partner_employees");
            int order = 0;
            for (int i = 0; i < partners.length(); i++) {
                JSONObject e = partners.getJSONObject(i);
                if (!"E".equals(e.optString("DataType")) || !sent(q, "PartnerGroupId", e.optString("PartnerGroupId"))
                        || !sent(q, "PartnerCompanyId", e.optString("CompanyId")) || !sent(q, "PartnerEmployeeId", e.optString("EmployeeId"))
                        || !(e.optString("ChineseName") + " " + e.optString("EnglishName") + " " + e.optString("AccountId") + " "
                                + e.optString("EmployeeId")).toLowerCase().contains(name)) {
                    continue;
                }
                order++;
                if (end > 0 && (order < start || order > end)) {
                    continue;
                }
                rows.put(partnerRow(s, e, q.optString("UserCampId")));
            }
            return StandInServer.ok(rows);
        });

        s.routes.put(AB + "PartnerDirectory/AddPartnerMyFavorite", request -> {
            JSONObject q = request.json();
            if (favorite(s, q.optString("UserCampId"), q.optString("PartnerCompanyId")) == null) {
                s.table("partner_favorites").put(new JSONObject().put("UserCampId", q.optString("UserCampId"))
                        .put("PartnerCompanyId", q.optString("PartnerCompanyId")).put("CompanyGroupId", q.optString("CompanyGroupId")));
            }
            return StandInServer.ok(new JSONObject().put("result", "true"));
        });

        s.routes.put(AB + "PartnerDirectory/RemovePartnerMyFavorite", request -> {
            JSONObject q = request.json();
            JSONObject row = favorite(s, q.optString("UserCampId"), q.optString("PartnerCompanyId"));
            if (row != null) {
                StandInServer.removeRow(s.table("partner_favorites"), row);
            }
            return StandInServer.ok(new JSONObject().put("result", row != null ? "true" : "false"));
        });
    }

    /** The people (DataType "E") of a department, in seed order, within the 1-based order range. */
    static JSONArray members(StandInServer s, String company, String group, int start, int end) throws Exception {
        JSONArray rows = new JSONArray();
        JSONArray employees = s.table("employees");
        int order = 0;
        for (int i = 0; i < employees.length(); i++) {
            JSONObject e = employees.getJSONObject(i);
            if (!"E".equals(e.optString("DataType")) || !group.equalsIgnoreCase(e.optString("GroupCode"))
                    || (!company.isEmpty() && !company.equalsIgnoreCase(e.optString("CompanyId")))) {
                continue;
            }
            order++;
            if (end > 0 && (order < start || order > end)) {
                continue;
            }
            rows.put(directoryRow(e));
        }
        return rows;
    }

    static JSONObject employee(StandInServer s, String employeeId) {
        return s.find("employees", "EmployeeId", employeeId);
    }

    /** A directory row with every key the app's parsers require. */
    static JSONObject directoryRow(JSONObject e) throws Exception {
        JSONObject row = new JSONObject(e.toString());
        for (String key : MainEndpoints.EMPLOYEE_KEYS) {
            row.put(key, e.optString(key));
        }
        return row;
    }

    /** A partner company person's directory row with their partner group and whether they are in the user's contacts. */
    static JSONObject partnerRow(StandInServer s, JSONObject e, String user) throws Exception {
        return directoryRow(e).put("PartnerGroupId", e.optString("PartnerGroupId")).put("PartnerGroupName", e.optString("PartnerGroupName"))
                .put("InContactList", contact(s, user, e.optString("EmployeeId")) != null ? "Y" : "N");
    }

    /** Whether a request field is unsent or empty, or names the value. */
    static boolean sent(JSONObject q, String field, String value) {
        String wanted = q.isNull(field) ? "" : q.optString(field);
        return wanted.isEmpty() || wanted.equalsIgnoreCase(value);
    }

    /**
     * Puts a contact's names, company, camp id and mail into row, from the owner's phonebook entry
     * (DataType "P") or the directory or partner directory person; false when there is none.
     */
    static boolean named(StandInServer s, String dataType, String id, JSONObject row) throws Exception {
        JSONObject source = "P".equals(dataType) ? s.find("phonebooks", "PhonebookId", id) : employee(s, id);
        if (source == null) {
            source = s.find("partner_employees", "EmployeeId", id);
        }
        if (source == null) {
            return false;
        }
        boolean phonebook = "P".equals(dataType);
        row.put("NameCh", source.optString(phonebook ? "NameCh" : "ChineseName"))
                .put("NameEng", source.optString(phonebook ? "NameEng" : "EnglishName"))
                .put("ComName", source.optString(phonebook ? "ComName" : "CompanyName"))
                .put("CampId", source.optString(phonebook ? "CampId" : "AccountId"))
                .put("Email", new JSONArray().put(source.optString(phonebook ? "ComEmail" : "Email")));
        return true;
    }

    static JSONObject contact(StandInServer s, String owner, String phonebookId) {
        return s.find("my_contacts", "Owner", owner, "PhonebookId", phonebookId);
    }

    static JSONObject favorite(StandInServer s, String user, String partnerCompany) {
        return s.find("partner_favorites", "UserCampId", user, "PartnerCompanyId", partnerCompany);
    }

    /** Takes the owner's contact out of "my_contacts"; false when there was none. */
    static boolean remove(StandInServer s, String owner, String phonebookId) {
        JSONObject c = contact(s, owner, phonebookId);
        if (c != null) {
            StandInServer.removeRow(s.table("my_contacts"), c);
        }
        return c != null;
    }

    /** The phonebook fields of an add or update request. */
    static JSONObject phonebook(JSONObject q) throws Exception {
        JSONObject entry = new JSONObject();
        for (String key : new String[] {"CompanyId", "NameCh", "NameEng", "ComName", "ComPhone", "ComExtension", "ComFax",
                "ComMobile", "ComEmail", "ComAddress", "CampId", "Creator", "Modifier"}) {
            entry.put(key, q.isNull(key) ? "" : q.optString(key));
        }
        entry.put("JobPosition", q.isNull("Photo") ? "" : q.optString("Photo"));
        entry.put("BelongGroupId", GroupEndpoints.array(q.opt("BelongGroupId")));
        Object other = q.opt("OtherAttribute");
        if (other != null && !JSONObject.NULL.equals(other)) {
            entry.put("OtherAttribute", other instanceof JSONArray ? other : new JSONArray(String.valueOf(other)));
        }
        return entry;
    }
}
