/*
 * Plays the watch against the phone's SSWearableListenerService through the Wearable data layer.
 * The test writes data items the way the watch would and, as a DataClient listener, records every
 * item the phone writes, keyed by path. setUp gives a guest user one chosen vegetables goal for
 * today and creates the service. tearDown removes the listener and destroys the service, so a
 * later test receives no events meant for this one.
 */
package gov.weltevel.startsimple.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;

import gov.weltevel.startsimple.Runs;
import gov.weltevel.startsimple.SSApplication;
import gov.weltevel.startsimple.libs.Store;
import gov.weltevel.startsimple.models.User;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The phone's side of the watch: today's goals on request, completions and earned badges. */
@RunWith(RobolectricTestRunner.class)
public class WatchServiceTest implements DataClient.OnDataChangedListener {
    /**
     * Keyed by data item path, so a later write to the same path replaces the earlier map and a
     * test always reads the newest /send-data.
     */
    private final Map<String, DataMap> received = new LinkedHashMap<>();
    private SSApplication app;
    private Store store;
    private User user;
    private ServiceController<SSWearableListenerService> service;

    @Before
    public void setUp() {
        Runs.server();
        app = (SSApplication) RuntimeEnvironment.getApplication();
        user = Runs.guestDashboardUser();
        store = app.repository().store();
        // Only vegetables gets a goal, so in the reply vegetables holds one goal and fruits none.
        store.select(user, store.goal("vegetables-1"), DateTime.now());
        service = Robolectric.buildService(SSWearableListenerService.class).create();
        Wearable.getDataClient(app).addListener(this);
    }

    @After
    public void tearDown() {
        Wearable.getDataClient(app).removeListener(this);
        service.destroy();
    }

    @Override
    public void onDataChanged(DataEventBuffer events) {
        for (DataEvent event : events) {
            // Each changed item is turned into its DataMap right away, because the event buffer is
            // only valid during this callback.
            received.put(event.getDataItem().getUri().getPath(), DataMapItem.fromDataItem(event.getDataItem()).getDataMap());
        }
    }

    /** What the watch puts. */
    private void watchPuts(String path, String goalId) {
        PutDataMapRequest request = PutDataMapRequest.create(path);
        // The current time makes each put differ, so repeated requests still change the item; an
        // unchanged item raises no data event.
        request.getDataMap().putLong("time", System.currentTimeMillis());
        // goalId is null for a plain request, and then no goal key is written.
        if (goalId != null) request.getDataMap().putString("goal", goalId);
        Wearable.getDataClient(app).putDataItem(request.asPutDataRequest());
    }

    @Test
    public void aRequestFromTheWatchGetsTodaysFoodGroupsAndChosenGoals() {
        watchPuts("/request-data", null);
        Runs.idleUntil(() -> received.containsKey("/send-data"));
        // foodGroups follows the fixed food-group order, so index 1 is vegetables.
        ArrayList<DataMap> groups = received.get("/send-data").getDataMapArrayList("foodGroups");
        List<String> ids = new ArrayList<>();
        for (DataMap group : groups) ids.add(group.getString("id"));
        assertEquals(List.of("fruits", "vegetables", "grains", "protein_foods", "dairy"), ids);
        assertEquals("vegetables-1", groups.get(1).getDataMapArrayList("goals").get(0).getString("id"));
        assertTrue(groups.get(0).getDataMapArrayList("goals").isEmpty());
    }

    @Test
    public void aGoalCompletedOnTheWatchIsCompletedOnThePhoneAndItsBadgeSent() {
        watchPuts("/complete-goal", "vegetables-1");
        // The phone writes the completion asynchronously, so the test waits for it to appear in
        // the store.
        Runs.idleUntil(() -> store.finishedCompletions(user.id).size() == 1);
        assertEquals("vegetables-1", store.finishedCompletions(user.id).get(0).goalId);

        Runs.idleUntil(() -> received.containsKey("/earn-badge"));
        DataMap badge = received.get("/earn-badge").getDataMap("badge");
        assertEquals("First Step", badge.getString("name"));
        assertNotNull(badge.getAsset("image"));
        // The phone also resends /send-data after the completion, and the map kept is the newest,
        // so the goal now reads as complete.
        DataMap goal = received.get("/send-data").getDataMapArrayList("foodGroups").get(1).getDataMapArrayList("goals").get(0);
        assertTrue(goal.getBoolean("isComplete"));
    }
}
