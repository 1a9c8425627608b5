/*
 * Lets the member screens read either kind of person through one set of getters for ids, names,
 * contact details, department and verification, so rows and the copy constructor need not know the
 * concrete type.
 */
package app.ui;

/**
 * A person row of the group member screens: a group member (UserInfo) or a directory entry
 * (UserProfile2). UserInfo(ContactItem) copies one into a member.
 */
public interface ContactItem {
    String getId();

    String getSurname();

    String getDisplayName();

    String getNickname();

    String getAddress();

    String getCity();

    String getTitle();

    String getMobile();

    String getEmail();

    String getFax();

    boolean isVerified();

    String getDepartment();

    /** Shown after the display name in the member's menu title. */
    String getDisplayInfo();
}
