/*
 * Named group of string tags that Android can pass between components as a Parcelable:
 * writeToParcel flattens the three strings and the list, and CREATOR rebuilds the group through
 * the Parcel constructor.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class TagGroup implements Parcelable {

    public String groupId;
    public String groupName;
    public String groupType;
    public ArrayList<String> tags;

    public TagGroup(String groupId, String groupName, String groupType, ArrayList<String> tags) {
        this.groupId = groupId;
        this.groupName = groupName;
        this.groupType = groupType;
        this.tags = tags;
    }


    /**
     * Reads fields in the same order writeToParcel writes them; changing one side without the
     * other misaligns every later field.
     */
    public TagGroup(Parcel in) {
        groupId = in.readString();
        groupName = in.readString();
        groupType = in.readString();
        tags = in.readArrayList(String.class.getClassLoader());
    }

    public static final Creator<TagGroup> CREATOR = new Creator<TagGroup>() {
        @Override
        public TagGroup createFromParcel(Parcel in) {
            return new TagGroup(in);
        }

        @Override
        public TagGroup[] newArray(int size) {
            return new TagGroup[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(groupId);
        dest.writeString(groupName);
        dest.writeString(groupType);
        dest.writeList(tags);
    }
}
