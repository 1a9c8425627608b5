/*
 * Carries three strings through a Parcel. writeToParcel and the private constructor must use the
 * same order: name, value, state.
 */
package parcel;

import android.os.Parcel;
import android.os.Parcelable;

public class ParcelData implements Parcelable {
    public String name;
    public String value;
    public String state;

    /**
     * Not written to the Parcel, so an object rebuilt from a Parcel always has false here.
     */
    public boolean flagged = false;

    public ParcelData() {}

    public boolean isActive() {
        // Only the exact string "1" counts as active; a null or any other state gives false.
        return "1".equals(state);
    }

    public static final Creator<ParcelData> CREATOR = new Creator<ParcelData>() {
        @Override
        public ParcelData createFromParcel(Parcel in) {
            return new ParcelData(in);
        }

        @Override
        public ParcelData[] newArray(int size) {
            return new ParcelData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(value);
        dest.writeString(state);
    }

    private ParcelData(Parcel in) {
        name = in.readString();
        value = in.readString();
        state = in.readString();
    }
}
