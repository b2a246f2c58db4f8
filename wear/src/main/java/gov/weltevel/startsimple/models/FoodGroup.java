/*
 * Holds one food group read from a data-layer DataMap and carries it between screens as a
 * Parcelable. The DataMap constructor reads four strings by key and builds a Goal for each entry
 * of the "goals" list. writeToParcel and the private Parcel constructor write and read the same
 * fields in the same order, so a change to one must be matched in the other.
 */
package gov.weltevel.startsimple.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.wearable.DataMap;

import java.util.ArrayList;
import java.util.List;

/**
 * A food group as the phone sends it, with today's chosen goals.
 */
public class FoodGroup implements Parcelable {
    public final String id;
    public final String title;
    public final String color;
    public final String lightColor;
    /**
     * Both constructors fill this list in place. It stays empty when the map has no "goals" list.
     */
    public final List<Goal> goals = new ArrayList<>();

    public FoodGroup(DataMap map) {
        id = map.getString("id");
        title = map.getString("title");
        color = map.getString("color");
        lightColor = map.getString("lightColor");
        List<DataMap> goalMaps = map.getDataMapArrayList("goals");
        // A map without a "goals" array gives a group with no goals rather than a failure.
        if (goalMaps != null) {
            for (DataMap goal : goalMaps) goals.add(new Goal(goal));
        }
    }

    private FoodGroup(Parcel in) {
        id = in.readString();
        title = in.readString();
        color = in.readString();
        lightColor = in.readString();
        // Fills the list created above, mirroring writeTypedList in writeToParcel; goals come back
        // in the order they were written.
        in.readTypedList(goals, Goal.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(title);
        out.writeString(color);
        out.writeString(lightColor);
        out.writeTypedList(goals);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<FoodGroup> CREATOR = new Creator<FoodGroup>() {
        @Override
        public FoodGroup createFromParcel(Parcel in) {
            return new FoodGroup(in);
        }

        @Override
        public FoodGroup[] newArray(int size) {
            return new FoodGroup[size];
        }
    };
}
