/*
 * A plain holder of eight strings: the constructor copies each argument into the public field of
 * the same name with no checks, so null values pass through and callers read or overwrite the
 * fields directly.
 */
package app.model;

/**
 * Profile of a CAMP user as CAMPApp/GetUserProfile returns it.
 */
public class CymeRixInfo {
    public String userId;
    public String email;
    public String name;
    public String description;
    public String companyName;
    public String photo;
    public String friendStatus;
    public String searchable;

    public CymeRixInfo(String userId, String email, String name, String description, String companyName,
                       String photo, String friendStatus, String searchable) {
        this.userId = userId;
        this.email = email;
        this.name = name;
        this.description = description;
        this.companyName = companyName;
        this.photo = photo;
        this.friendStatus = friendStatus;
        this.searchable = searchable;
    }
}
