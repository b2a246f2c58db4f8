/*
 * Home screen of the watch: it lists every food group sent over the wearable data layer and opens
 * FoodGroupActivity for the tapped one. Each time it resumes, it listens for data events and posts
 * a timestamped request item. A reply on SEND_DATA_PATH carries all groups as DataMaps, which are
 * turned into FoodGroup objects and handed to the adapter as a whole new list. The list stays
 * empty until such a reply arrives.
 */
package gov.weltevel.startsimple;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.wearable.activity.WearableActivity;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.wear.widget.WearableLinearLayoutManager;
import androidx.wear.widget.WearableRecyclerView;

import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import gov.weltevel.startsimple.models.FoodGroup;

import java.util.ArrayList;
import java.util.List;

import static gov.weltevel.startsimple.WearableConstants.REQUEST_DATA_PATH;
import static gov.weltevel.startsimple.WearableConstants.SEND_DATA_PATH;
import static gov.weltevel.startsimple.WearableConstants.TIME_KEY;

public class MainActivity extends WearableActivity implements DataClient.OnDataChangedListener, FoodGroupAdapter.OnItemClicked {
    private static final String TAG = "MainActivity";
    private FoodGroupAdapter adapter;

    /**
     * The adapter is created with the activity so onCreate can attach it before any data arrives.
     */
    public MainActivity() {
        adapter = new FoodGroupAdapter();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        WearableRecyclerView wearableRecyclerView = findViewById(R.id.recycler);
        wearableRecyclerView.setEdgeItemsCenteringEnabled(true);
        wearableRecyclerView.setLayoutManager(new WearableLinearLayoutManager(this));
        wearableRecyclerView.setAdapter(adapter);
        adapter.setOnClick(this);

        // Enables Always-on
        setAmbientEnabled();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the removal in onPause, so only a visible instance receives updates.
        Wearable.getDataClient(this).addListener(this);

        PutDataMapRequest putDataMapReq = PutDataMapRequest.create(REQUEST_DATA_PATH);
        // The timestamp keeps each request distinct, so posting it again on every resume is seen
        // as a change.
        putDataMapReq.getDataMap().putLong(TIME_KEY, System.currentTimeMillis());
        PutDataRequest putDataReq = putDataMapReq.asPutDataRequest();
        putDataReq.setUrgent();

        Wearable.getDataClient(this).putDataItem(putDataReq)
                .addOnSuccessListener(
                        dataItem -> Log.d(TAG, "Sending data item was successful:" + dataItem));
    }

    @Override
    protected void onPause() {
        super.onPause();
        Wearable.getDataClient(this).removeListener(this);
    }


    @Override
    public void onDataChanged(@NonNull DataEventBuffer dataEventBuffer) {
        Log.d(TAG, "onDataChanged:" + dataEventBuffer);

        // The event type is only logged; handling depends on the item's path alone.
        for (DataEvent event : dataEventBuffer) {
            Log.d(TAG, "EVENT TYPE: " + event.getType());
            if (event.getType() == DataEvent.TYPE_DELETED) {
                Log.d(TAG, "DataItem deleted: " + event.getDataItem().getUri());
            } else if (event.getType() == DataEvent.TYPE_CHANGED) { // DataItem changed
                Log.d(TAG, "DataItem changed: " + event.getDataItem().getUri());
            }

            Uri uri = event.getDataItem().getUri();
            Log.d(TAG, "URI: " + uri.toString());
            String path = uri.getPath();
            Log.d(TAG, "path: " + path);

            if (SEND_DATA_PATH.equals(path)) {
                Log.d(TAG, "send data called");
                // Builds a fresh list from the "foodGroups" array each time and replaces the
                // adapter's previous list rather than merging into it.
                ArrayList<DataMap> foodGroupsMap = DataMapItem.fromDataItem(event.getDataItem()).getDataMap().getDataMapArrayList("foodGroups");
                List<FoodGroup> fgs = new ArrayList<>();

                for (DataMap dataMap : foodGroupsMap) {
                    FoodGroup foodGroup = new FoodGroup(dataMap);
                    fgs.add(foodGroup);
                }

                adapter.takeData(fgs);
            }
        }
    }

    @Override
    public void onItemClick(FoodGroup foodGroup) {
        // The group is passed as a parcelable extra, which FoodGroupActivity reads back under the
        // same "food_group" key.
        startActivity(new Intent(MainActivity.this, FoodGroupActivity.class).putExtra("food_group", foodGroup));
    }
}
