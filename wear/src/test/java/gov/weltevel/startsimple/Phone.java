/*
 * Plays the phone's side of the Wearable data layer for the watch tests. A new instance registers
 * with the app's data client and records the path and DataMap of every data item it is told about,
 * so tests can check what the watch put. stop unregisters it and belongs at the end of each run.
 * The static helpers build goal and food-group maps under the keys that Goal and FoodGroup read.
 * They then put answers under the watch's paths and idle the main looper before returning.
 */
package gov.weltevel.startsimple;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/**
 * The phone's side of the data layer, as the watch's runs play it: the answers it puts, in the
 * shape the phone app writes them, and the requests the watch puts to it.
 */
public final class Phone implements DataClient.OnDataChangedListener {
    /**
     * paths and maps grow together, one entry each per event, so index i of one matches index i of
     * the other. Nothing clears them, so tests read the last entry or a known index.
     */
    public final List<String> paths = new ArrayList<>();
    public final List<DataMap> maps = new ArrayList<>();

    public Phone() {
        Wearable.getDataClient(RuntimeEnvironment.getApplication()).addListener(this);
    }

    @Override
    public void onDataChanged(com.google.android.gms.wearable.DataEventBuffer events) {
        for (DataEvent event : events) {
            paths.add(event.getDataItem().getUri().getPath());
            // The DataMap is copied out here, while the event buffer is still open.
            maps.add(DataMapItem.fromDataItem(event.getDataItem()).getDataMap());
        }
    }

    public void stop() {
        // Without this call, the listener stays registered and keeps recording events after its
        // test has ended.
        Wearable.getDataClient(RuntimeEnvironment.getApplication()).removeListener(this);
    }

    /**
     * Uses the same keys that the Goal(DataMap) constructor reads.
     */
    public static DataMap goal(String id, String name, boolean complete) {
        DataMap goal = new DataMap();
        goal.putString("id", id);
        goal.putString("name", name);
        goal.putBoolean("isComplete", complete);
        return goal;
    }

    /**
     * Goals keep their argument order. Passing none stores an empty "goals" list, which FoodGroup
     * reads as a group without goals.
     */
    public static DataMap foodGroup(String id, String title, String color, String lightColor, DataMap... goals) {
        DataMap group = new DataMap();
        group.putString("id", id);
        group.putString("title", title);
        group.putString("color", color);
        group.putString("lightColor", lightColor);
        ArrayList<DataMap> list = new ArrayList<>();
        for (DataMap goal : goals) list.add(goal);
        group.putDataMapArrayList("goals", list);
        return group;
    }

    /** Today's food groups: fruits with two goals, one done; the others without goals. */
    public static ArrayList<DataMap> today() {
        ArrayList<DataMap> groups = new ArrayList<>();
        groups.add(foodGroup("fruits", "Fruits", "#D71D24", "#33D71D24",
                goal("fruits-1", "Eat a piece of fruit at breakfast", true),
                goal("fruits-2", "Choose whole fruit instead of juice", false)));
        groups.add(foodGroup("vegetables", "Vegetables", "#00843D", "#3300843D"));
        groups.add(foodGroup("grains", "Grains", "#E7731F", "#33E7731F"));
        groups.add(foodGroup("protein_foods", "Protein Foods", "#5F4894", "#335F4894"));
        groups.add(foodGroup("dairy", "Dairy", "#3C84C5", "#333C84C5"));
        return groups;
    }

    /** Puts the phone's answer to a request for data. */
    public static void sendData(ArrayList<DataMap> foodGroups) {
        PutDataMapRequest request = PutDataMapRequest.create(WearableConstants.SEND_DATA_PATH);
        // The timestamp makes each put differ from the previous one. Sending the same food groups
        // twice therefore still changes the item and reaches listeners.
        request.getDataMap().putLong(WearableConstants.TIME_KEY, System.currentTimeMillis());
        request.getDataMap().putDataMapArrayList("foodGroups", foodGroups);
        Wearable.getDataClient(RuntimeEnvironment.getApplication()).putDataItem(request.asPutDataRequest());
        // Runs queued main-thread work, so listeners have already been called when this method
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Puts an earned badge, with its image, as the phone does. */
    public static void earnBadge(String name, byte[] image) {
        DataMap badge = new DataMap();
        // The badge id is fixed; only the name and image vary between calls.
        badge.putString("id", "first_goal_done");
        badge.putString("name", name);
        // The image travels as an Asset built from the raw bytes, so the receiver has to load it
        // from the asset rather than from the map.
        badge.putAsset("image", Asset.createFromBytes(image));
        PutDataMapRequest request = PutDataMapRequest.create(WearableConstants.EARN_BADGE_PATH);
        request.getDataMap().putLong(WearableConstants.TIME_KEY, System.currentTimeMillis());
        request.getDataMap().putDataMap("badge", badge);
        Wearable.getDataClient(RuntimeEnvironment.getApplication()).putDataItem(request.asPutDataRequest());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
