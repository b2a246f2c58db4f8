/*
 * Holds pending AnalyticsEvent objects in first-in, first-out order, on disk in a tape2 queue file
 * under the app's files directory, with each event converted by Gson. If the file cannot be
 * opened, the error is printed and an in-memory queue is used instead, so events held then are
 * lost when the process ends. Callers add at the tail, read through the iterator and remove from
 * the head.
 */
package gov.weltevel.startsimple.analytics;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.tape2.ObjectQueue;
import com.squareup.tape2.QueueFile;

import gov.weltevel.startsimple.models.AnalyticsEvent;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import timber.log.Timber;

public class PayloadQueue {

    private final ObjectQueue<AnalyticsEvent> queue;
    private static final String FILENAME = "analytics-disk-queue";

    public PayloadQueue(Context context) {
        File f = new File(context.getFilesDir(), FILENAME);


        Gson gson = new GsonBuilder().create();
        GsonConverter converter = new GsonConverter<>(gson, AnalyticsEvent.class);

        QueueFile queueFile = null;
        try {
            queueFile = new QueueFile.Builder(f).build();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (queueFile != null) {
            queue = ObjectQueue.create(queueFile, converter);
        } else {
            // if any problems make an in memory queue
            queue = ObjectQueue.createInMemory();
        }
    }

    public int size() {
        return queue.size();
    }

    /**
     * n counts from the head, so remove(1) drops the oldest event.
     */
    public void remove(int n) throws IOException {
        Timber.d("remove %s objects from queue, size=%s", n, queue.size());

        try { // if the removal runs out of bounds, just clear the queue and start over
            queue.remove(n);
        } catch (ArrayIndexOutOfBoundsException e) {
            Timber.e("index out of bounds: %s", e.getLocalizedMessage());
            queue.clear();
        }
    }

    public void add(AnalyticsEvent event) throws IOException {
        queue.add(event);
    }

    /**
     * Visits events from oldest to newest.
     */
    public Iterator<AnalyticsEvent> iterator() {
        return queue.iterator();
    }
}
