/*
 * Holds one goal read from a DataMap under the keys "id", "name" and "isComplete", and parcels it
 * so a FoodGroup can carry its goals. The Parcel constructor reads the fields in exactly the order
 * writeToParcel writes them.
 */
package gov.weltevel.startsimple.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.wearable.DataMap;

/**
 * A goal of today as the phone sends it: its id, name and whether it is done.
 */
public class Goal implements Parcelable {
    public final String id;
    public final String name;
    public final boolean isComplete;

    public Goal(DataMap map) {
        id = map.getString("id");
        name = map.getString("name");
        // If the map has no such key, this reads as false.
        isComplete = map.getBoolean("isComplete");
    }

    private Goal(Parcel in) {
        id = in.readString();
        name = in.readString();
        // The flag travels as an int. Only 1 reads back as done, so any other value counts as not
        // done.
        isComplete = in.readInt() == 1;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(name);
        out.writeInt(isComplete ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Goal> CREATOR = new Creator<Goal>() {
        @Override
        public Goal createFromParcel(Parcel in) {
            return new Goal(in);
        }

        @Override
        public Goal[] newArray(int size) {
            return new Goal[size];
        }
    };
}
