package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

/**
 * Sign-in and account endpoints: the token service (/token), the CAMPApp account calls under
 * /core/ and the first-login calls of the FreeCall service, all working on the "accounts",
 * "companies", "agreements", "products" and "mails" tables.
 */
public class AuthEndpoints {
    /** The app's client id and secret (R.string.kci / kcs). */
    static final String CLIENT_ID = "freecall-client";
    static final String CLIENT_SECRET = "stand-in-secret";
    static final byte[] SIGNING_KEY = "stand-in token signing key, 256 bits long!".getBytes(StandardCharsets.UTF_8);
    static final int TOKEN_SECONDS = 3600;

    static final SecureRandom RANDOM = new SecureRandom();

    public static void register(StandInServer s) {
        s.routes.put("/token", request -> token(s, request));

        s.routes.put("/core/CAMPApp/GetCompanyLoginInfo", request -> {
            String value = request.json().optString("Account");
            JSONObject account = s.find("accounts", "Account", value);
            JSONObject company = s.find("companies", "CompanyID", account != null ? account.optString("CompanyID") : value);
            if (company == null) {
                return StandInServer.result("1", "No company for " + value, null);
            }
            return StandInServer.ok(company);
        });

        s.routes.put("/core/CAMPApp/CheckAccount", request -> {
            JSONObject account = s.find("accounts", "UserID", request.json().optString("UserId"));
            if (account == null) {
                return StandInServer.result("1", "No such user", null);
            }
            JSONObject data = new JSONObject();
            data.put("ValidFlag", account.optString("ValidFlag", "Y"));
            data.put("PasswordModifyDate", account.optString("PasswordModifyDate"));
            return StandInServer.ok(data);
        });

        s.routes.put("/core/CAMPApp/GetAgreement", request -> {
            JSONArray agreements = s.table("agreements");
            if (agreements.length() == 0) {
                return StandInServer.result("1", "No agreement", null);
            }
            // the newest agreement is the last row
            return StandInServer.ok(agreements.getJSONObject(agreements.length() - 1));
        });

        s.routes.put("/core/CAMPApp/Register", request -> {
            JSONObject form = request.json();
            String email = form.optString("Email").trim();
            JSONArray agreements = s.table("agreements");
            String agreementId = agreements.length() == 0 ? null
                    : agreements.getJSONObject(agreements.length() - 1).optString("AgreementId");
            if (agreementId == null || !agreementId.equals(form.optString("AgreementId"))) {
                return StandInServer.result("1", "Please agree to the current agreement first.", null);
            }
            if (email.isEmpty() || form.optString("Password").isEmpty() || form.optString("Name").isEmpty()
                    || form.optString("CompanyName").isEmpty() || form.optString("Phone1").isEmpty()) {
                return StandInServer.result("1", "Required fields are missing.", null);
            }
            if (s.find("accounts", "Account", email) != null || s.find("accounts", "Email", email) != null) {
                return StandInServer.result("1", email + " is already registered.", null);
            }
            JSONArray companies = s.table("companies");
            JSONObject company = new JSONObject();
            company.put("CompanyID", String.format("C%03d", companies.length() + 1));
            company.put("CompanyName", form.optString("CompanyName"));
            company.put("LoginShortDescription", "Email");
            company.put("LoginLongDescription", "Sign in with the email you registered.");
            company.put("CompanyLogoPath", "");
            companies.put(company);
            JSONArray accounts = s.table("accounts");
            JSONObject account = new JSONObject();
            account.put("Account", email);
            account.put("Password", form.optString("Password"));
            account.put("UserID", String.format("U%04d@corp.example", 1001 + accounts.length()));
            account.put("CompanyID", company.getString("CompanyID"));
            account.put("ChineseName", form.optString("Name"));
            account.put("EnglishName", form.optString("EnglishName"));
            account.put("Email", email);
            account.put("Phone", form.optString("Phone1"));
            account.put("AgreementId", agreementId);
            account.put("ValidFlag", "Y");
            account.put("PasswordModifyDate", now());
            accounts.put(account);
            return StandInServer.result("0", "Registered. Sign in with " + email + ".", null);
        });

        s.routes.put("/core/CAMPApp/ForgetLoginIdOrPassword", request -> {
            JSONObject form = request.json();
            boolean forgetId = "Y".equalsIgnoreCase(form.optString("IsForgetLoginId"));
            String name = form.has("Name") ? form.optString("Name") : null;
            JSONObject account;
            if (forgetId) {
                // an email shared by several accounts needs the person's name as well
                String email = form.optString("Email");
                JSONArray rows = s.table("accounts");
                JSONArray matches = new JSONArray();
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    if (email.equalsIgnoreCase(row.optString("Email"))
                            && (name == null || name.equalsIgnoreCase(row.optString("ChineseName"))
                                || name.equalsIgnoreCase(row.optString("EnglishName")))) {
                        matches.put(row);
                    }
                }
                if (matches.length() > 1) {
                    JSONObject data = new JSONObject();
                    data.put("NameRequired", "Y");
                    return StandInServer.result("2", "Several accounts use this email: enter your name.", data);
                }
                account = matches.optJSONObject(0);
                if (account == null) {
                    return StandInServer.result("1", "No account uses " + email + ".", null);
                }
                mail(s, account, "Your login ID", "Your login ID is " + account.getString("Account") + ".");
                return StandInServer.result("0", "Your login ID was mailed to " + account.getString("Email") + ".", null);
            }
            account = s.find("accounts", "Account", form.optString("LoginId"));
            if (account == null) {
                return StandInServer.result("1", "No such login ID.", null);
            }
            String password = newPassword();
            account.put("Password", password);
            account.put("PasswordModifyDate", now());
            mail(s, account, "Your new password", "Your new password is " + password + ".");
            return StandInServer.result("0", "A new password was mailed to " + account.optString("Email") + ".", null);
        });

        s.routes.put("/core/CAMPApp/GetProductInfo", request -> {
            JSONObject form = request.json();
            JSONArray products = s.table("products");
            for (int i = 0; i < products.length(); i++) {
                JSONObject row = products.getJSONObject(i);
                if (row.optString("ProductId").equalsIgnoreCase(form.optString("ProductId"))
                        && row.optString("CompanyID").equalsIgnoreCase(form.optString("CompanyId"))) {
                    JSONObject data = new JSONObject();
                    data.put("SolutionId", row.optString("SolutionId"));
                    return StandInServer.ok(data);
                }
            }
            return StandInServer.result("1", "The company has no solution for this product.", null);
        });

        s.routes.put("/freecall/FreeCall/CheckAuthorization_V4", request -> {
            JSONObject account = s.find("accounts", "UserID", request.json().optString("AccountID"));
            if (account == null) {
                return StandInServer.result("1", "No such account", null);
            }
            JSONObject voip = account.optJSONObject("Voip");
            JSONObject data = new JSONObject(voip == null ? "{\"CanUseVOIP\":\"0\",\"CanUseVOIPContent\":\"VoIP is not enabled for this account.\"}" : voip.toString());
            data.put("AccountID", account.getString("UserID"));
            data.put("CompanyID", account.getString("CompanyID"));
            for (String key : new String[] {"CanUseVOIP", "CanCallOutLine", "CanCallGlobalLine", "CompanyPBXCode",
                    "CompanyPBXCodeForFreeCall", "CompanyExtentionLength", "SideCode", "CallOutPrefixCode",
                    "CanUseVOIPContent", "CallOutPrefixCodeFlag", "DialPadDefaultType", "Plant", "SipICEEnable",
                    "SipSRTPEnable", "DoNotDisturb"}) {
                if (!data.has(key)) {
                    data.put(key, "");
                }
            }
            return StandInServer.ok(data);
        });

        s.routes.put("/freecall/FreeCall/FirstLogin", request -> {
            JSONObject account = s.find("accounts", "UserID", request.json().optString("AccountID"));
            JSONObject voip = account == null ? null : account.optJSONObject("Voip");
            if (voip == null || voip.optString("SipPassword").isEmpty()) {
                return StandInServer.result("1", "No SIP account", null);
            }
            JSONObject data = new JSONObject();
            data.put("Password", voip.getString("SipPassword"));
            return StandInServer.ok(data);
        });
    }

    /** The OAuth token endpoint: the password grant and the JWT bearer grant. */
    static StandInServer.Response token(StandInServer s, StandInServer.Request request) throws Exception {
        Map<String, String> form = request.form;
        String grant = form.get("grant_type");
        JSONObject account;
        if ("password".equals(grant)) {
            String basic = request.header("Authorization");
            String expected = "Basic " + Base64.getEncoder().encodeToString((CLIENT_ID + ":" + CLIENT_SECRET).getBytes(StandardCharsets.UTF_8));
            if (!expected.equals(basic)) {
                return error(401, "invalid_client", "Unknown client.");
            }
            account = s.find("accounts", "Account", form.get("username"));
            if (account == null || !account.optString("Password").equals(form.get("password"))) {
                return error(400, "invalid_grant", "The account or password is incorrect.");
            }
        } else if ("urn:ietf:params:oauth:grant-type:jwt-bearer".equals(grant)) {
            // Unlike the standard JWT bearer grant, this grant never reads an assertion parameter.
            // The standard token request carries the signed JWT there. Here the user is looked up
            // only by the username field, and the client is checked against client_id and
            // client_secret in the form.
            if (!CLIENT_ID.equals(form.get("client_id")) || !CLIENT_SECRET.equals(form.get("client_secret"))) {
                return error(401, "invalid_client", "Unknown client.");
            }
            account = s.find("accounts", "UserID", form.get("username"));
            if (account == null) {
                return error(400, "invalid_grant", "Unknown user.");
            }
        } else {
            return error(400, "unsupported_grant_type", "Unsupported grant type.");
        }
        if (!"Y".equalsIgnoreCase(account.optString("ValidFlag", "Y"))) {
            return error(400, "invalid_grant", "The account is disabled.");
        }
        JSONObject body = new JSONObject();
        body.put("access_token", jwt(account));
        body.put("token_type", "bearer");
        body.put("expires_in", TOKEN_SECONDS);
        return StandInServer.json(body);
    }

    static String jwt(JSONObject account) {
        Map<String, Object> claims = new LinkedHashMap<>();
        claims.put("nameid", account.optString("UserID"));
        claims.put("urn:camp:company:id", account.optString("CompanyID"));
        claims.put("given_name", account.optString("ChineseName"));
        claims.put("family_name", account.optString("EnglishName"));
        claims.put("email", account.optString("Email"));
        long now = System.currentTimeMillis();
        return Jwts.builder().setClaims(claims).setIssuer("stand-in")
                .setIssuedAt(new Date(now)).setExpiration(new Date(now + TOKEN_SECONDS * 1000L))
                .signWith(SignatureAlgorithm.HS256, SIGNING_KEY).compact();
    }

    static StandInServer.Response error(int status, String error, String description) throws Exception {
        JSONObject body = new JSONObject();
        body.put("error", error);
        body.put("error_description", description);
        return new StandInServer.Response(status, body.toString());
    }

    static void mail(StandInServer s, JSONObject account, String subject, String text) throws Exception {
        JSONObject mail = new JSONObject();
        mail.put("To", account.optString("Email"));
        mail.put("Subject", subject);
        mail.put("Text", text);
        s.table("mails").put(mail);
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    static String newPassword() {
        String letters = "abcdefghjkmnpqrstuvwxyz";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            sb.append(letters.charAt(RANDOM.nextInt(letters.length())));
        }
        return sb.append(10 + RANDOM.nextInt(90)).toString();
    }
}
