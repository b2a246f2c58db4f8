/*
 * Shows the goals of one food group and keeps them in sync over the wearable data layer. The group
 * arrives as a parcel from MainActivity, and its id is kept so later updates can be matched to it.
 * While resumed, the activity listens for data events and posts a request for fresh data. A
 * SEND_DATA_PATH event replaces the shown group with the matching one, and an EARN_BADGE_PATH
 * event opens BadgeActivity. Tapping a goal sends a COMPLETE_GOAL_PATH item that carries the
 * goal's id.
 */
package gov.weltevel.startsimple;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.wearable.activity.WearableActivity;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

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

import gov.weltevel.startsimple.models.Badge;
import gov.weltevel.startsimple.models.FoodGroup;
import gov.weltevel.startsimple.models.Goal;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static gov.weltevel.startsimple.WearableConstants.COMPLETE_GOAL_PATH;
import static gov.weltevel.startsimple.WearableConstants.EARN_BADGE_PATH;
import static gov.weltevel.startsimple.WearableConstants.REQUEST_DATA_PATH;
import static gov.weltevel.startsimple.WearableConstants.SEND_DATA_PATH;
import static gov.weltevel.startsimple.WearableConstants.TIME_KEY;

public class FoodGroupActivity extends WearableActivity implements DataClient.OnDataChangedListener, GoalsAdapter.OnItemClicked {
    /**
     * Static, so every instance shares one background thread, and Badge objects are built on it
     * rather than on the UI thread.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private static String TAG = "FoodGroupActivity";
    /**
     * Id of the shown group, used in onDataChanged to pick this group out of a full refreshed
     * list.
     */
    private String foodGroupType;
    private FoodGroup foodGroup;
    private GoalsAdapter adapter;
    private WearableRecyclerView wearableRecyclerView;

    /**
     * The adapter exists before onCreate so the recycler can be given it straight away; it holds
     * no data until updateView calls takeData.
     */
    public FoodGroupActivity() {
        adapter = new GoalsAdapter();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_food_group);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            foodGroup = bundle.getParcelable("food_group");
            foodGroupType = foodGroup.id;
        }

        wearableRecyclerView = findViewById(R.id.recycler);
        wearableRecyclerView.setEdgeItemsCenteringEnabled(true);
        wearableRecyclerView.setLayoutManager(new WearableLinearLayoutManager(this));
        wearableRecyclerView.setAdapter(adapter);
        adapter.setOnClick(this);

        // Enables Always-on
        setAmbientEnabled();

        // Renders the parcelled group at once rather than waiting for the first refresh from the
        // data layer.
        if (foodGroup != null) {
            updateView(foodGroup);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so data events reach this activity only while it
        // is in the foreground.
        Wearable.getDataClient(this).addListener(this);

        PutDataMapRequest putDataMapReq = PutDataMapRequest.create(REQUEST_DATA_PATH);
        // The current time makes each request differ from the last one, so the data layer sees a
        // change even when nothing else is new; setUrgent skips the usual sync batching delay.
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

        for (DataEvent event : dataEventBuffer) {
            Log.d(TAG, "EVENT TYPE: " + event.getType());
            if (event.getType() == DataEvent.TYPE_DELETED) {
                Log.d(TAG, "DataItem deleted: " + event.getDataItem().getUri());
            } else if (event.getType() == DataEvent.TYPE_CHANGED) {
                Log.d(TAG, "DataItem changed: " + event.getDataItem().getUri());
            }

            Uri uri = event.getDataItem().getUri();
            Log.d(TAG, "URI: " + uri.toString());
            String path = uri.getPath();
            Log.d(TAG, "path: " + path);

            // The payload is the full list of groups. Each DataMap becomes a FoodGroup, and the
            // one whose id equals foodGroupType is shown. If none matches, the view keeps its
            // current contents.
            if (SEND_DATA_PATH.equals(path)) {
                Log.d(TAG, "send data called");
                ArrayList<DataMap> foodGroupsMap = DataMapItem.fromDataItem(event.getDataItem()).getDataMap().getDataMapArrayList("foodGroups");
                List<FoodGroup> fgs = new ArrayList<>();

                for (DataMap dataMap : foodGroupsMap) {
                    FoodGroup foodGroup = new FoodGroup(dataMap);
                    fgs.add(foodGroup);
                }

                FoodGroup foodGroup = null;

                for (FoodGroup fg : fgs) {
                    if (fg.id.equals(foodGroupType)) {
                        foodGroup = fg;
                        break;
                    }
                }

                if (foodGroup != null) {
                    updateView(foodGroup);
                }
            }

            if (EARN_BADGE_PATH.equals(path)) {
                DataMap dataMap = DataMapItem.fromDataItem(event.getDataItem()).getDataMap().getDataMap("badge");

                // The DataMap is read here on the callback thread. The Badge is built on the
                // executor, and the activity is then started back on the UI thread with the badge
                // as a parcel extra.
                executor.execute(() -> {
                    Badge badge = new Badge(this, dataMap);

                    runOnUiThread(() -> startActivity(new Intent(FoodGroupActivity.this, BadgeActivity.class).putExtra("badge", badge)));
                });
            }
        }
    }

    /**
     * Shows either the recycler or the empty-goals layout, depending on the goal count, then hands
     * the group to the adapter, whose first row is always the progress header.
     */
    private void updateView(FoodGroup foodGroup) {
        LinearLayout noGoals = findViewById(R.id.view_no_goals);

        if (foodGroup.goals.size() > 0) {
            Log.d(TAG, "goals are set: show the recycler");
            noGoals.setVisibility(View.GONE);
            wearableRecyclerView.setVisibility(View.VISIBLE);
        } else {
            noGoals.setVisibility(View.VISIBLE);
            wearableRecyclerView.setVisibility(View.GONE);
        }

        adapter.takeData(foodGroup);

    }

    /**
     * Sends the tapped goal's id to COMPLETE_GOAL_PATH with a timestamp, so repeated taps on the
     * same goal still count as new data. The shown state is not changed here; it updates only when
     * a later SEND_DATA_PATH event arrives.
     */
    @Override
    public void onItemClick(Goal goal) {
        PutDataMapRequest putDataMapReq = PutDataMapRequest.create(COMPLETE_GOAL_PATH);
        putDataMapReq.getDataMap().putLong(TIME_KEY, System.currentTimeMillis());
        putDataMapReq.getDataMap().putString("goal", goal.id);

        PutDataRequest putDataReq = putDataMapReq.asPutDataRequest();
        putDataReq.setUrgent();

        Wearable.getDataClient(this).putDataItem(putDataReq)
                .addOnSuccessListener(
                        dataItem -> Log.d(TAG, "Sending data item was successful:" + dataItem));
    }
}
