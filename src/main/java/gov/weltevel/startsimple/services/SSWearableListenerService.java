/*
 * Receives data-layer events from a paired wearable and turns two of their paths into repository
 * calls. For each event in the buffer it logs whether the item changed or was deleted, reads the
 * item's URI, and compares the URI path with the path constants below. A request-data path
 * triggers a goal fetch, and a complete-goal path reads a goal id from the item's data map and
 * completes that goal. Both repository calls are posted to the main looper instead of running on
 * the listener's own thread, and incoming messages are only logged.
 */
package gov.weltevel.startsimple.services;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

import gov.weltevel.startsimple.SSApplication;

import timber.log.Timber;

public class SSWearableListenerService extends WearableListenerService {
    /**
     * These constants are compared with Uri.getPath() of each data item, so they must keep their
     * leading slash to match.
     */
    public static final String REQUEST_DATA_PATH = "/request-data";
    public static final String SEND_DATA_PATH = "/send-data";
    public static final String COMPLETE_GOAL_PATH = "/complete-goal";
    public static final String EARN_BADGE_PATH = "/earn-badge";
    public static final String TIME_KEY = "time";

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        super.onMessageReceived(messageEvent);
        Timber.d("onMessageReceived: %s", messageEvent);

    }

    @Override
    public void onDataChanged(DataEventBuffer dataEventBuffer) {
        super.onDataChanged(dataEventBuffer);
        Timber.d("onDataChanged: %s", dataEventBuffer);

        for (DataEvent event : dataEventBuffer) {
            Uri uri = null;

            if (event.getType() == DataEvent.TYPE_CHANGED) {
                Timber.d("DataItem Changed: %s", event.getDataItem().toString());
            }

            else if (event.getType() == DataEvent.TYPE_DELETED) {
                Timber.d("DataItem Deleted: %s", event.getDataItem().toString());
            }

            // Changed and deleted events both fall through to the same path dispatch below, so a
            // deleted item at the request-data path also triggers a fetch.
            uri = event.getDataItem().getUri();
            Timber.d("URI: %s", uri.toString());
            // In a Wearable data item URI the host part is the id of the node that wrote the item.
            Timber.d("node id: %s", uri.getHost());

            byte[] payload = uri.toString().getBytes();
            String path = uri.getPath();
            Timber.d("path: %s", path);

            SSApplication application = ((SSApplication) getApplication());

            // Repository calls are made on the main thread
            if (REQUEST_DATA_PATH.equals(path)) {
                Timber.d("request data called");
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> application.repository().input.fetchGoals());
            }

            if (COMPLETE_GOAL_PATH.equals(path)) {
                Timber.d("complete goal called");
                // The goal id is read from the "goal" key of the item's data map here, then
                // captured by the lambda that is posted.
                String id = DataMapItem.fromDataItem(event.getDataItem()).getDataMap().getString("goal");
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> application.repository().input.completeWatchGoal(id));
            }
        }
    }
}
