/*
 * User profile keyed by userId and userKey with an accountType code, built from JSON, from
 * explicit values, or from a Parcel. The JSON constructor reads differently cased keys depending
 * on its flag and may start a UserImageCache download for the id. getRoleCode maps the type
 * through CampFlags.indexOf, while isPrivileged tests the raw type.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import flags.CampFlags;

public class UserProfile implements Parcelable {
    public String displayName;
    public String name;
    public String userId;
    public String userKey;
    /**
     * Kept at 3 by the no-argument and Parcel constructors.
     */
    public int accountType = 3;
    public String phone;
    public String address;

    public Object extra;


    static {
        new ArrayList<>();
    }

    /**
     * The flag picks keys UserId and Name with type 3, or userId and name with type 4; getString
     * throws JSONException on a missing key.
     */
    public UserProfile(JSONObject profile, boolean fromCampInfo) throws JSONException {
        if (fromCampInfo) {
            userKey = userId = profile.getString("UserId");
            name = displayName = profile.getString("Name");
            this.accountType = 3;
        } else {
            userKey = userId = profile.getString("userId");
            name = displayName = profile.getString("name");
            this.accountType = 4;
        }
        // Empty ids and ids UserImageCache reports as cached start no download.
        if (userId != null && userId.length() > 0 && !UserImageCache.isCached(userId)) {
            UserImageCache.startDownload(userId);
        }
    }

    public UserProfile() {}

    public UserProfile(String name, String userKey, int account) {
        this.displayName = name;
        this.name = name;
        this.userId = userKey;
        this.userKey = userKey;
        this.accountType = account;
    }


    public UserProfile(String displayName, String userId, String name, String userKey, int accountType) {
        this.name = name;
        this.displayName = displayName;
        this.userKey = userKey;
        this.userId = userId;
        this.accountType = accountType;
    }

    public UserProfile(String displayName, String userId, String name, String userKey, int accountType, Object extra) {
        this.name = name;
        this.displayName = displayName;
        this.userKey = userKey;
        this.userId = userId;
        this.accountType = accountType;
        this.extra = extra;
    }


    public UserProfile(String displayName, String userId, int accountType, String phone, String address) {
        this.displayName = displayName;
        this.name = displayName;
        this.userId = userId;
        this.userKey = userId;
        this.accountType = accountType;
        this.phone = phone;
        this.address = address;
    }

    /**
     * Indexes 11, 12, 13 and 14 become role codes 13, 12, 15 and 14; any other index returns
     * accountType unchanged, so an index of 13 yields 15.
     */
    public int getRoleCode() {
        int int_roleCode = accountType;
        switch (CampFlags.indexOf(accountType)) {
            case 11:
                int_roleCode = 13;
                break;
            case 12:
                int_roleCode = 12;
                break;
            case 13:
                int_roleCode = 15;
                break;
            case 14:
                int_roleCode = 14;
                break;
            default:
                break;
        }
        return int_roleCode;
    }

    /**
     * Tests the raw accountType, not getRoleCode, for 12 through 15.
     */
    public boolean isPrivileged() {
        int type = accountType;
        return type == 12 || type == 13 || type == 14 || type == 15;
    }


    /**
     * Restores only displayName and userId, the two fields writeToParcel writes, in that order;
     * every other field keeps its default.
     */
    public UserProfile(Parcel in) {
        displayName = in.readString();
        userId = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(displayName);
        dest.writeString(userId);
    }

    public static final Creator<UserProfile> CREATOR = new Creator<UserProfile>() {
        @Override
        public UserProfile createFromParcel(Parcel in) {
            return new UserProfile(in);
        }

        @Override
        public UserProfile[] newArray(int size) {
            return new UserProfile[size];
        }
    };
}
