/*
 * Gathers the personal info fields in one mutable object; every field is public and nothing is
 * validated, so null or empty values pass straight through. The constructor takes the twenty-one
 * text fields in declaration order, from userId to authenticateType.
 */
package app.model;

/**
 * The signed-in user's personal info (CAMPApp/GetMyPersonalInfo), also kept in the personalInfo
 * table. photoUrl is the address of the picture and photo its downloaded bytes (the photo BLOB
 * column).
 */
public class Group {
    public String userId;
    public String email;
    public String name;
    public String sexName;
    public String sexValue;
    public String companyName;
    public String companyId;
    public String photoUrl;
    public String nickName;
    public String description;
    public String phone1;
    public String phone2;
    public String fax;
    public String country;
    public String countryValue;
    public String postCode;
    public String address;
    public String modifyDate;
    public String pwdNeedChange;
    public String siteCode;
    public String authenticateType;
    /**
     * The constructor does not set this, so it stays null until the picture's bytes are assigned
     * after construction.
     */
    public byte[] photo;
    /**
     * Condition put in front of a department's group code when its group is opened; no source
     * fills it yet, so it stays null.
     */
    public String condition;

    /**
     * Every argument is a String and many sit side by side, such as phone1, phone2 and fax, so an
     * argument passed in the wrong position still compiles and lands in the wrong field.
     */
    public Group(String userId, String email, String name, String sexName, String sexValue,
                 String companyName, String companyId, String photoUrl, String nickName, String description,
                 String phone1, String phone2, String fax, String country, String countryValue,
                 String postCode, String address, String modifyDate, String pwdNeedChange, String siteCode,
                 String authenticateType) {
        this.userId = userId;
        this.email = email;
        this.name = name;
        this.sexName = sexName;
        this.sexValue = sexValue;
        this.companyName = companyName;
        this.companyId = companyId;
        this.photoUrl = photoUrl;
        this.nickName = nickName;
        this.description = description;
        this.phone1 = phone1;
        this.phone2 = phone2;
        this.fax = fax;
        this.country = country;
        this.countryValue = countryValue;
        this.postCode = postCode;
        this.address = address;
        this.modifyDate = modifyDate;
        this.pwdNeedChange = pwdNeedChange;
        this.siteCode = siteCode;
        this.authenticateType = authenticateType;
    }
}
