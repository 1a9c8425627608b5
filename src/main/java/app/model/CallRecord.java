/*
 * Holds one call-log entry as strings; the code fields take the one-character values listed on
 * them. Nothing is checked, so any value, including null, is kept as given.
 */
package app.model;

/**
 * One row of the callHistory table (ContactTable type 0).
 */
public class CallRecord {
    public String userCampId;
    public String companyId;
    public String companyCode;
    public String employeeId;
    public String chineseName;
    public String englishName;
    public String dialNumber;
    /** "yyyy-MM-dd HH:mm:ss" in the default time zone. */
    public String dialledDate;
    public String dataType;
    /** "1" QCall, "2" extension, "3" MVPN, "4" mobile, "5" others, "6" out line, "7" global line. */
    public String dialType;
    /** "1" outgoing. */
    public String directionType;
    /** "0" answered, "2" missed. */
    public String receiveType;
    /** "1" a call through the phone's own dialer, "2" a call through QCall. */
    public String costType;
    public String receiverId;
    public String receiverCompanyId;
    public String displayName;

    /**
     * Only the direction, receive and cost codes have setters; the other fields are assigned
     * directly.
     */
    public void setDirectionType(String directionType) {
        this.directionType = directionType;
    }

    public void setReceiveType(String receiveType) {
        this.receiveType = receiveType;
    }

    public void setCostType(String costType) {
        this.costType = costType;
    }
}
