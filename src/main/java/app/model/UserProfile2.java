/*
 * Holds a directory entry as public string fields and turns three of them, each a JSON array in
 * text form, into typed arrays on demand: contactInfoString into Attachment, extensionNosJson into
 * ExtensionNo and siteInfoJson into SiteInfo. All three parsers go through toArray, so bad or
 * missing JSON yields an empty array instead of an exception. The entry also serves as a
 * ContactItem by mapping its fields onto that interface's getters, and it and its nested types are
 * Serializable.
 */
package app.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

import app.ui.ContactItem;

/**
 * One directory entry (employee, partner or group) as returned by the Directory APIs and stored
 * in the employee and employeeOffline tables. Fields are named after the table columns; the
 * JSON keys are the same names starting with a capital letter.
 */
public class UserProfile2 implements Serializable, ContactItem {
    /**
     * Kept fixed so that previously serialized entries stay readable; changing it makes those
     * objects fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    public String companyId;
    public String companyName;
    /** SiteCode: the company code of the entry. */
    public String siteCode;
    /** AccountId: the CymeRix/QCall account of the person. */
    public String accountId;
    public String employeeId;
    public String chineseName;
    public String englishName;
    public String entGroupName;
    /** GroupCode, kept under the column name groupCod. */
    public String groupCod;
    /** GroupName: the department name. */
    public String groupName;
    public String email;
    public String extensionNo;
    public String mvpn;
    public String phone;
    public String other1;
    public String other2;
    public String other3;
    public String personalImageUrl;
    public String personalImageDir;
    /** InContactList: "Y" when the entry is in the user's contacts. */
    public String inContactList;
    public String searchName;
    public String jobName;
    /** DataType: "E" for an employee, "C" for a group. */
    public String dataType;
    /** ContactInfo: JSON array of attachments, see getAttachments. */
    public String contactInfoString;
    /** employeeId of the group this entry was listed under, "" at the top level. */
    public String parentLevel;
    public String scmOpenFlag;
    public String designOpenFlag;
    public String sipAlias;
    public String dScmOpenFlag;
    public String dDesignOpenFlag;
    public String companyPhone;

    /** AgentCymeRixId */
    public String nickname;
    /** AgentName */
    public String statusMessage;
    /** ExtensionNoInfo: JSON array, see getExtensionNos. */
    public String extensionNosJson;
    /** DepartmentCombineData */
    public String sipAccount;
    /** SiteInfo: JSON array, see getSiteInfos. */
    public String siteInfoJson;
    /** PartnerGroupId */
    public String position;
    /** PartnerGroupName */
    public String officeLocation;
    /** MyFavorite */
    public String avatarUrl;

    /**
     * Every field starts null and is filled afterwards, one by one.
     */
    public UserProfile2() {
    }

    /**
     * Same as the full constructor with parentLevel set to null; the agent, extension, site and
     * partner fields stay null in both.
     */
    public UserProfile2(String companyId, String companyName, String siteCode, String accountId,
                        String employeeId, String chineseName, String englishName, String entGroupName,
                        String groupCod, String groupName, String email, String extensionNo, String mvpn,
                        String phone, String other1, String other2, String other3,
                        String personalImageUrl, String personalImageDir, String inContactList,
                        String searchName, String jobName, String dataType, String contactInfoString,
                        String scmOpenFlag, String designOpenFlag, String sipAlias, String dScmOpenFlag,
                        String dDesignOpenFlag, String companyPhone) {
        this(companyId, companyName, siteCode, accountId, employeeId, chineseName, englishName,
                entGroupName, groupCod, groupName, email, extensionNo, mvpn, phone, other1, other2,
                other3, personalImageUrl, personalImageDir, inContactList, searchName, jobName,
                dataType, contactInfoString, null, scmOpenFlag, designOpenFlag, sipAlias,
                dScmOpenFlag, dDesignOpenFlag, companyPhone);
    }

    /**
     * Copies its thirty-one arguments in order. parentLevel sits between contactInfoString and
     * scmOpenFlag, which is the only difference from the shorter form, so arguments must not
     * shift. nickname, statusMessage, extensionNosJson, sipAccount, siteInfoJson, position,
     * officeLocation and avatarUrl are never set here.
     */
    public UserProfile2(String companyId, String companyName, String siteCode, String accountId,
                        String employeeId, String chineseName, String englishName, String entGroupName,
                        String groupCod, String groupName, String email, String extensionNo, String mvpn,
                        String phone, String other1, String other2, String other3,
                        String personalImageUrl, String personalImageDir, String inContactList,
                        String searchName, String jobName, String dataType, String contactInfoString,
                        String parentLevel, String scmOpenFlag, String designOpenFlag, String sipAlias,
                        String dScmOpenFlag, String dDesignOpenFlag, String companyPhone) {
        this.companyId = companyId;
        this.companyName = companyName;
        this.siteCode = siteCode;
        this.accountId = accountId;
        this.employeeId = employeeId;
        this.chineseName = chineseName;
        this.englishName = englishName;
        this.entGroupName = entGroupName;
        this.groupCod = groupCod;
        this.groupName = groupName;
        this.email = email;
        this.extensionNo = extensionNo;
        this.mvpn = mvpn;
        this.phone = phone;
        this.other1 = other1;
        this.other2 = other2;
        this.other3 = other3;
        this.personalImageUrl = personalImageUrl;
        this.personalImageDir = personalImageDir;
        this.inContactList = inContactList;
        this.searchName = searchName;
        this.jobName = jobName;
        this.dataType = dataType;
        this.contactInfoString = contactInfoString;
        this.parentLevel = parentLevel;
        this.scmOpenFlag = scmOpenFlag;
        this.designOpenFlag = designOpenFlag;
        this.sipAlias = sipAlias;
        this.dScmOpenFlag = dScmOpenFlag;
        this.dDesignOpenFlag = dDesignOpenFlag;
        this.companyPhone = companyPhone;
    }

    /**
     * Null becomes "" so the value can be shown or joined without a null check; an empty nickname
     * stays empty.
     */
    public String getNicknameOrEmpty() {
        return nickname == null ? "" : nickname;
    }

    /**
     * Null becomes "", as with the nickname.
     */
    public String getStatusOrEmpty() {
        return statusMessage == null ? "" : statusMessage;
    }

    /*
     * As a ContactItem the entry fills a group member the way EditGroupMemberRequest sends it:
     * title is the data type, mobile the company id, city the CAMP account, fax the partner group
     * and the id the employee id.
     */

    @Override
    public String getId() {
        return employeeId;
    }

    @Override
    public String getSurname() {
        // The surname slot carries the Chinese name and the display name slot the English name.
        return chineseName;
    }

    @Override
    public String getDisplayName() {
        return englishName;
    }

    @Override
    public String getNickname() {
        return nickname;
    }

    @Override
    public String getAddress() {
        // The address slot carries officeLocation, which neither constructor sets, so it stays
        // null until assigned.
        return officeLocation;
    }

    @Override
    public String getCity() {
        return accountId;
    }

    @Override
    public String getTitle() {
        return dataType;
    }

    @Override
    public String getMobile() {
        return companyId;
    }

    @Override
    public String getEmail() {
        return email;
    }

    @Override
    public String getFax() {
        // The fax slot carries position, which stays null unless assigned after construction.
        return position;
    }

    /** A directory entry is not a confirmed group member yet. */
    @Override
    public boolean isVerified() {
        return false;
    }

    @Override
    public String getDepartment() {
        return groupName;
    }

    @Override
    public String getDisplayInfo() {
        // Returns the same value as getSurname.
        return chineseName;
    }

    /**
     * True when the entry is in the user's contacts.
     */
    public boolean isVisible() {
        // An exact, case-sensitive match: "y", null or any other text counts as not in the
        // contacts.
        return "Y".equals(inContactList);
    }

    /**
     * Parsed again from contactInfoString on every call, so edits to that field show up at once
     * and each call returns a fresh array.
     */
    public Attachment[] getAttachments() {
        return parseAttachments(contactInfoString);
    }

    public ExtensionNo[] getExtensionNos() {
        // Each array position gives one ExtensionNo, and a non-object entry still yields an
        // element with null name and number, so the result length always equals the JSON array
        // length. Name and Number are read first, with Key and Value as fallbacks.
        JSONArray array = toArray(extensionNosJson);
        ExtensionNo[] result = new ExtensionNo[array.length()];
        for (int i = 0; i < result.length; i++) {
            JSONObject item = array.optJSONObject(i);
            result[i] = new ExtensionNo();
            if (item != null) {
                // For example, {"Key":"Front desk","Value":"100"} gives name "Front desk" and
                // number "100".
                result[i].name = opt(item, "Name", "Key");
                result[i].number = opt(item, "Number", "Value");
            }
        }
        return result;
    }

    public SiteInfo[] getSiteInfos() {
        return parseSiteInfos(siteInfoJson);
    }

    /**
     * Attachments from a ContactInfo JSON array; empty for null or invalid text.
     */
    public static Attachment[] parseAttachments(String json) {
        // Unlike the other parsers, this one reads a valid object's fields with optString and no
        // fallback key, so a missing key becomes "" rather than null; a non-object entry still
        // yields an Attachment with every field null.
        JSONArray array = toArray(json);
        Attachment[] result = new Attachment[array.length()];
        for (int i = 0; i < result.length; i++) {
            JSONObject item = array.optJSONObject(i);
            Attachment att = new Attachment();
            if (item != null) {
                att.code = item.optString("AttCode");
                att.type = item.optString("AttType");
                att.name = item.optString("AttName");
                att.content = item.optString("AttContent");
                att.site = item.optString("AttSite");
                att.imHere = item.optString("AttImHere");
                att.changeName = item.optString("AttChangeName");
                att.changeHere = item.optString("AttChangeHere");
                att.changeSite = item.optString("AttChangeSite");
            }
            result[i] = att;
        }
        return result;
    }

    /**
     * Sites from a SiteInfo JSON array; empty for null or invalid text.
     */
    public static SiteInfo[] parseSiteInfos(String json) {
        // Each site tries SiteCode, SiteName and SitePrefix first and Code, Name and Prefix
        // second; a non-object entry leaves a SiteInfo with null fields in its place.
        JSONArray array = toArray(json);
        SiteInfo[] result = new SiteInfo[array.length()];
        for (int i = 0; i < result.length; i++) {
            JSONObject item = array.optJSONObject(i);
            result[i] = new SiteInfo();
            if (item != null) {
                result[i].code = opt(item, "SiteCode", "Code");
                result[i].name = opt(item, "SiteName", "Name");
                result[i].prefix = opt(item, "SitePrefix", "Prefix");
            }
        }
        return result;
    }

    /**
     * Never returns null: null, blank text, or text that is not a JSON array (such as an object or
     * a plain word) all give an empty array, so the callers loop zero times.
     */
    private static JSONArray toArray(String json) {
        if (json != null && json.trim().length() > 0) {
            try {
                return new JSONArray(json);
            } catch (JSONException e) {
                // not a list: treated as no entries
            }
        }
        return new JSONArray();
    }

    private static String opt(JSONObject item, String key, String altKey) {
        // The primary key wins whenever it is present, even with an empty value; when neither key
        // exists the result is "", not null.
        return item.has(key) ? item.optString(key) : item.optString(altKey);
    }

    /**
     * One extra contact item of a profile (AttCode, AttType, ...). The change flags are "Y" when
     * the user may edit that part.
     */
    public static class Attachment implements Serializable {
        private static final long serialVersionUID = 1L;

        public String code;
        public String type;
        public String name;
        public String content;
        public String site;
        public String imHere;
        public String changeName;
        public String changeHere;
        public String changeSite;

        /**
         * A free-text item, shown as the profile description and never dialled.
         */
        public boolean isDescription() {
            // Case-insensitive, so "description" matches too; a null type gives false.
            return "Description".equalsIgnoreCase(type);
        }
    }

    /**
     * One name and number pair from ExtensionNoInfo; both stay null when its JSON entry is not an
     * object.
     */
    public static class ExtensionNo implements Serializable {
        private static final long serialVersionUID = 1L;

        public String name;
        public String number;
    }

    /**
     * One site from SiteInfo, filled by parseSiteInfos; code, name and prefix stay null when its
     * entry is not an object.
     */
    public static class SiteInfo implements Serializable {
        private static final long serialVersionUID = 1L;

        public String code;
        public String name;
        /** Dialled in front of an extension of this site. */
        public String prefix;
    }
}
