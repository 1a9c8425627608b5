/*
 * Contact record that implements ContactItem by returning its public fields and travels between
 * Android components as a Parcelable. Instances come from the six- or eight-argument constructors,
 * from copying another ContactItem, or from a Parcel written by writeToParcel. The Parcel
 * constructor must read the twelve fields in exactly the order writeToParcel writes them.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import app.ui.ContactItem;

public class UserInfo implements Parcelable, ContactItem {
    public String userId;
    public String surname;
    public String displayName;
    public String nickname;
    public String city;
    public String status;
    public String title;
    public String mobile;
    public String email;
    public String address;
    public String fax;
    /**
     * False unless set by setVerified, the ContactItem copy constructor or a parcel.
     */
    public boolean verified;


    /**
     * Leaves title, mobile, email, address and fax null and verified false; use the eight-argument
     * form when title and mobile are known.
     */
    public UserInfo(String id, String surname, String displayName, String nickname, String city, String status) {
        this.userId = id;
        this.surname = surname;
        this.displayName = displayName;
        this.nickname = nickname;
        this.city = city;
        this.status = status;
    }

    @Override
    public String getNickname() {
        return nickname;
    }

    @Override
    public boolean isVerified() {
        return verified;
    }

    @Override
    public String getFax() {
        return fax;
    }

    @Override
    public String getMobile() {
        return mobile;
    }

    @Override
    public String getAddress() {
        return address;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String getCity() {
        return city;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getEmail() {
        return email;
    }

    @Override
    public String getId() {
        return userId;
    }

    @Override
    public String getSurname() { return surname; }

    /** Group member lists carry the member's department in nickname. */
    @Override
    public String getDepartment() {
        return nickname;
    }

    @Override
    public String getDisplayInfo() {
        // Reports the surname as display info, so views using getDisplayInfo show the same text as
        // getSurname.
        return surname;
    }

    public void setVerified(boolean v) {
        this.verified = v;
    }

    /**
     * Same as the six-argument constructor plus title and mobile; email, address and fax stay
     * null.
     */
    public UserInfo(String id, String surname, String displayName, String nickname, String city, String status, String title, String mobile) {
        this.userId = id;
        this.surname = surname;
        this.displayName = displayName;
        this.nickname = nickname;
        this.city = city;
        this.status = status;
        this.title = title;
        this.mobile = mobile;
    }

    /**
     * Copies each value the ContactItem getters expose into the matching field, but sets status to
     * "N" instead of reading it from the contact.
     */
    public UserInfo(ContactItem contact) {
        this.userId = contact.getId();
        this.surname = contact.getSurname();
        this.displayName = contact.getDisplayName();
        this.nickname = contact.getNickname();
        this.address = contact.getAddress();
        this.city = contact.getCity();
        this.status = "N";
        this.verified = contact.isVerified();
        this.title = contact.getTitle();
        this.mobile = contact.getMobile();
        this.email = contact.getEmail();
        this.fax = contact.getFax();
    }

    /**
     * Reads in the order writeToParcel writes; adding a field means adding it at the same position
     * in both methods.
     */
    public UserInfo(Parcel in) {
        userId = in.readString();
        surname = in.readString();
        displayName = in.readString();
        nickname = in.readString();
        address = in.readString();
        city = in.readString();
        status = in.readString();
        // verified travels as one byte, 1 for true and 0 for false; since it is read back with !=
        // 0, any nonzero byte means true.
        verified = in.readByte() != 0;
        title = in.readString();
        mobile = in.readString();
        email = in.readString();
        fax = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeString(surname);
        dest.writeString(displayName);
        dest.writeString(nickname);
        dest.writeString(address);
        dest.writeString(city);
        dest.writeString(status);
        dest.writeByte((byte) (verified ? 1 : 0));
        dest.writeString(title);
        dest.writeString(mobile);
        dest.writeString(email);
        dest.writeString(fax);
    }

    public static final Creator<UserInfo> CREATOR = new Creator<UserInfo>() {
        @Override
        public UserInfo createFromParcel(Parcel in) {
            return new UserInfo(in);
        }

        @Override
        public UserInfo[] newArray(int size) {
            return new UserInfo[size];
        }
    };
}
