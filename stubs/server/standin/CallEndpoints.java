package standin;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The FreeCall service's calling endpoints under /freecall/: outside-line and global-line
 * permission, the company's sides (site codes, extension lengths), the dial pad and phone rule
 * help, do-not-disturb, person lookups by extension (and side code) or account, the PBX address
 * list, and the missed-call notices callers leave (InsertMessagesByUsers) and callees fetch
 * (QueryMissedCallList). They work on the "accounts", "employees", "company_sides",
 * "dialpad_rules", "phone_rule_help", "pbx_addresses" and "call_messages" tables.
 */
public class CallEndpoints {
    public static void register(StandInServer s) {
        s.routes.put("/freecall/FreeCall/CheckCanCallOutLine", request -> passCheck(s, request, "CanCallOutLine"));
        s.routes.put("/freecall/FreeCall/CheckCanCallGlobalLine", request -> passCheck(s, request, "CanCallGlobalLine"));

        s.routes.put("/freecall/FreeCall/GetCompanySideInformation", request -> {
            JSONObject account = s.find("accounts", "UserID", request.json().optString("AccountID"));
            if (account == null) {
                return StandInServer.result("1", "No such account", null);
            }
            return StandInServer.ok(rowsOf(s, "company_sides", "CompanyID", account.optString("CompanyID")));
        });

        s.routes.put("/freecall/FreeCall/QueryPhoneRuleForDialPad", request -> {
            JSONArray rules = new JSONArray();
            JSONArray rows = rowsOf(s, "dialpad_rules", "CompanyID", request.json().optString("QueryerCompanyID"));
            for (int i = 0; i < rows.length(); i++) {
                JSONObject rule = rows.getJSONObject(i);
                rules.put(new JSONObject().put("Type", rule.optString("Type")).put("Label", rule.optString("Label"))
                        .put("PrefixNumber", rule.optString("PrefixNumber")));
            }
            return StandInServer.ok(rules);
        });

        s.routes.put("/freecall/FreeCall/QueryPhoneRuleHelp_V4", request -> {
            JSONArray groups = new JSONArray();
            JSONArray rows = rowsOf(s, "phone_rule_help", "CompanyID", request.json().optString("QueryerCompanyID"));
            for (int i = 0; i < rows.length(); i++) {
                JSONObject group = rows.getJSONObject(i);
                groups.put(new JSONObject().put("Title", group.optString("Title")).put("Rules", group.optJSONArray("Rules")));
            }
            return StandInServer.ok(groups);
        });

        s.routes.put("/freecall/FreeCall/ChangeDoNotDisturb", request -> {
            JSONObject q = request.json();
            JSONObject account = s.find("accounts", "UserID", q.optString("AccountID"));
            JSONObject voip = account == null ? null : account.optJSONObject("Voip");
            if (voip == null) {
                return StandInServer.result("1", "No VoIP account", null);
            }
            String dnd = q.optString("DoNotDisturb");
            if (!"1".equals(dnd) && !"0".equals(dnd)) {
                return StandInServer.result("1", "DoNotDisturb must be 1 or 0", null);
            }
            voip.put("DoNotDisturb", dnd);
            return StandInServer.ok("");
        });

        s.routes.put("/freecall/FreeCall/QueryPersonByExtNumber", request -> {
            JSONObject q = request.json();
            return StandInServer.ok(byExtension(s, q.optString("CompanyId"), q.optString("ExtensionNumber"), null));
        });

        s.routes.put("/freecall/FreeCall/QueryPersonByExtNumberAndSideCode", request -> {
            JSONObject q = request.json();
            return StandInServer.ok(byExtension(s, q.optString("CompanyID"), q.optString("ExtensionNumber"), q.optString("SideCode")));
        });

        s.routes.put("/freecall/FreeCall/QueryPersonByCompanyID_V2", request -> {
            String id = request.json().optString("AccountID");
            JSONObject account = s.find("accounts", "UserID", id);
            if (account == null) {
                account = s.find("accounts", "Account", id);
            }
            JSONObject employee = s.find("employees", "AccountId", account != null ? account.optString("UserID") : id);
            if (employee == null) {
                return StandInServer.result("1", "No such person", null);
            }
            return StandInServer.ok(person(s, employee));
        });

        s.routes.put("/freecall/FreeCall/QueryPBXIPList", request -> {
            JSONObject q = request.json();
            JSONArray rows = rowsOf(s, "pbx_addresses", "CompanyID", q.optString("CompanyID"));
            String version = rows.length() == 0 ? "0" : rows.getJSONObject(0).optString("Version");
            JSONArray ips = new JSONArray();
            for (int i = 0; i < rows.length(); i++) {
                ips.put(new JSONObject().put("IP", rows.getJSONObject(i).optString("IP")));
            }
            // the list is sent again only when the app's copy is of another version
            boolean update = !version.equals(q.optString("Version"));
            return StandInServer.ok(new JSONObject().put("UpdateFlag", update ? "Y" : "N").put("Version", version)
                    .put("IPList", update ? ips : new JSONArray()));
        });

        s.routes.put("/freecall/SIPService/InsertMessagesByUsers", request -> {
            JSONObject q = request.json();
            String sender = q.optString("AccountID");
            String receiver = q.optString("Receiver");
            if (receiver.isEmpty() || q.optString("Content").isEmpty()) {
                return StandInServer.result("1", "Receiver and content are required", null);
            }
            JSONObject employee = s.find("employees", "AccountId", sender);
            String name = employee == null ? sender
                    : (employee.optString("ChineseName") + " " + employee.optString("EnglishName")).trim();
            s.table("call_messages").put(new JSONObject().put("MessageID", q.optString("MessageID"))
                    .put("AppName", "FreeCall").put("Receiver", receiver).put("Sender", sender).put("SenderName", name)
                    .put("Content", q.optString("Content")).put("Notice", q.optString("NeedsNotice", "Y")).put("Status", "N"));
            return StandInServer.ok("");
        });

        s.routes.put("/freecall/FreeCall/QueryMissedCallList", request -> {
            JSONObject q = request.json();
            String user = q.optString("UserID");
            String app = q.optString("AppName");
            int size = q.optInt("PageSize", 20);
            JSONArray messages = s.table("call_messages");
            JSONArray banners = new JSONArray();
            // newest first
            for (int i = messages.length() - 1; i >= 0 && banners.length() < size; i--) {
                JSONObject m = messages.getJSONObject(i);
                // only missed-call notices are listed, not the wake-ups of a call being placed
                if (!user.equalsIgnoreCase(m.optString("Receiver")) || !"Y".equalsIgnoreCase(m.optString("Notice"))
                        || (!app.isEmpty() && !app.equalsIgnoreCase(m.optString("AppName")))) {
                    continue;
                }
                banners.put(new JSONObject().put("Title", m.optString("Content")).put("Message", m.optString("Status"))
                        .put("ImageUrl", m.optString("SenderName")).put("Link", m.optString("Sender")));
                if ("Y".equalsIgnoreCase(q.optString("MarkRead"))) {
                    m.put("Status", "R");
                }
            }
            return StandInServer.ok(banners);
        });
    }

    /** isPassCheck "1" when the account has the permission flag "1". */
    static StandInServer.Response passCheck(StandInServer s, StandInServer.Request request, String flag) throws Exception {
        JSONObject q = request.json();
        JSONObject account = s.find("accounts", "UserID", q.optString("AccountID"));
        if (account == null) {
            return StandInServer.result("1", "No such account", null);
        }
        if (q.optString("DialNumber").isEmpty()) {
            return StandInServer.result("1", "No number", null);
        }
        JSONObject voip = account.optJSONObject("Voip");
        boolean pass = voip != null && "1".equals(voip.optString(flag));
        return StandInServer.ok(new JSONObject().put("isPassCheck", pass ? "1" : "0"));
    }

    static JSONArray rowsOf(StandInServer s, String table, String field, String value) throws Exception {
        JSONArray rows = s.table(table);
        JSONArray found = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (value != null && value.equalsIgnoreCase(row.optString(field))) {
                found.put(row);
            }
        }
        return found;
    }

    /** The company's people with that extension (at that site, when a side code is given). */
    static JSONArray byExtension(StandInServer s, String company, String extension, String sideCode) throws Exception {
        JSONArray found = new JSONArray();
        JSONArray employees = s.table("employees");
        for (int i = 0; i < employees.length(); i++) {
            JSONObject e = employees.getJSONObject(i);
            if (company.equalsIgnoreCase(e.optString("CompanyId")) && !extension.isEmpty()
                    && extension.equals(e.optString("ExtensionNo"))
                    && (sideCode == null || sideCode.equalsIgnoreCase(e.optString("SiteCode")))) {
                found.put(person(s, e));
            }
        }
        return found;
    }

    /** A directory entry as the person lookups answer it, with its account's calling abilities. */
    static JSONObject person(StandInServer s, JSONObject employee) throws Exception {
        JSONObject account = s.find("accounts", "UserID", employee.optString("AccountId"));
        JSONObject voip = account == null ? null : account.optJSONObject("Voip");
        JSONObject side = null;
        JSONArray sides = rowsOf(s, "company_sides", "CompanyID", employee.optString("CompanyId"));
        for (int i = 0; i < sides.length(); i++) {
            if (employee.optString("SiteCode").equalsIgnoreCase(sides.getJSONObject(i).optString("SideCode"))) {
                side = sides.getJSONObject(i);
            }
        }
        return new JSONObject()
                .put("CanUseVOIP", voip == null ? "0" : voip.optString("CanUseVOIP", "0"))
                .put("AccountID", employee.optString("AccountId"))
                .put("CanReceiveExtFree", voip == null ? "0" : "1")
                .put("FreeCallAccount", employee.optString("AccountId"))
                .put("CompanyID", employee.optString("CompanyId"))
                .put("CompanyPBXCode", voip == null ? "" : voip.optString("CompanyPBXCode"))
                .put("AliasAccount", account == null ? "" : account.optString("Account"))
                .put("IsCanCallFromPBX", voip == null ? "N" : "Y")
                .put("IsHaveSettingPBX", voip == null ? "N" : "Y")
                .put("SideCode", employee.optString("SiteCode"))
                .put("SideCodeMVPN", side == null ? "" : side.optString("MVPNCode"))
                .put("IsRegisterApp", account == null ? "0" : "1")
                .put("IsEffectiveAccount", account != null && "Y".equals(account.optString("ValidFlag", "Y")) ? "1" : "0");
    }
}
