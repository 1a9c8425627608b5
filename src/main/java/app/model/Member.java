/*
 * Holds a chat member's name and user id with selection, enabled and owner flags, built from JSON,
 * from plain values or from a Parcel. Parceling writes name, userId and isSelected in that order
 * and reads them back in the same order. isEnabled and isOwner are not carried, so they come back
 * false.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Member implements Parcelable {
    public String name;
    public String userId;
    public boolean isSelected = false;
    public boolean isEnabled = false;
    public boolean isOwner = false;

    /**
     * Name and UserId are both required; a missing key throws JSONException.
     */
    public Member(JSONObject json) throws JSONException {
        this.name = json.getString("Name");
        this.userId = json.getString("UserId");
    }

    public Member(String name, String userId) {
        this.name = name;
        this.userId = userId;
    }
    public Member(String userId, boolean isSelected) {
        this.userId = userId;
        this.isSelected = isSelected;
    }

    public Member(String name, String userId, boolean isOwner) {
        this.name = name;
        this.userId = userId;
        this.isOwner = isOwner;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; the selection flag travels
     * as 1 or 0.
     */
    private Member(Parcel in) {
        name = in.readString();
        userId = in.readString();
        isSelected = in.readInt() == 1;
    }

    public static final Creator<Member> CREATOR = new Creator<Member>() {
        @Override
        public Member createFromParcel(Parcel in) {
            return new Member(in);
        }

        @Override
        public Member[] newArray(int size) {
            return new Member[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(name);
        parcel.writeString(userId);
        parcel.writeInt(isSelected ? 1 : 0);
    }
}
