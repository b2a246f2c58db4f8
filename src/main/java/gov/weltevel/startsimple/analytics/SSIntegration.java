/*
 * Buffers analytics events in a PayloadQueue and uploads them in batches through the application's
 * API client. track posts an enqueue message to a background dispatcher thread. There
 * performEnqueue stores the event, drops the oldest once 1000 are held, and asks for a flush when
 * the flush size is reached. A scheduler also requests a flush every interval, and flush requests
 * go through the same dispatcher, which submits performFlush to the network executor. The queue is
 * touched from both the dispatcher thread and the network executor, and flushLock keeps trimming
 * and flushing from running at once.
 */
package gov.weltevel.startsimple.analytics;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import gov.weltevel.startsimple.SSApplication;
import gov.weltevel.startsimple.models.AnalyticsEvent;
import gov.weltevel.startsimple.services.requests.BatchAnalyticsRequest;
import gov.weltevel.startsimple.services.responses.AnalyticsResponse;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.subjects.PublishSubject;

import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class SSIntegration extends Integration<Void> {

    /**
     * This is the key under which Analytics stores this integration in its integrations map.
     */
    final static String SS_KEY = "gov.weltevel.startsimple";

    // limit queue size
    final static int MAX_QUEUE_SIZE = 1000;

    private final static String SS_THREAD_NAME = "SS-SSDispatcher";

    /**
     * Queue of pending events, kept on disk when possible.
     */
    private final PayloadQueue payloadQueue;
    private final Object flushLock = new Object();
    private final int flushQueueSize;

    /**
     * Executor to upload payloads. Things scheduled through here end up in
     * {@link SSIntegration#performFlush()}.
     */
    private final ExecutorService networkExecutor;
    private final ScheduledExecutorService flushScheduler;

    private final HandlerThread ssThread;
    private final Handler handler;

    private final Context context;

    /**
     * Create a queue.
     *
     * @return A ready {@link SSIntegration}.
     */
    synchronized static SSIntegration create(Context context, ExecutorService networkExecutor,
                                             long flushIntervalInMillis, int flushQueueSize) {

        // Each call opens the queue file anew, and the class-level lock keeps two concurrent
        // creations from doing so at the same time.
        PayloadQueue payloadQueue = new PayloadQueue(context);
        return new SSIntegration(context, networkExecutor, payloadQueue, flushIntervalInMillis,
                flushQueueSize);
    }


    SSIntegration(Context context, ExecutorService networkExecutor, PayloadQueue payloadQueue,
                  long flushIntervalInMillis, int flushQueueSize) {
        this.context = context;
        this.networkExecutor = networkExecutor;
        this.payloadQueue = payloadQueue;
        this.flushQueueSize = flushQueueSize;
        this.flushScheduler = Executors.newScheduledThreadPool(1, new Utils.AnalyticsThreadFactory());

        // A single looper serves the handler, so enqueue and flush requests are handled one at a
        // time in the order they were sent.
        ssThread = new HandlerThread(SS_THREAD_NAME, Process.THREAD_PRIORITY_BACKGROUND);
        ssThread.start();
        handler = new SSDispatcherHandler(ssThread.getLooper(), this);

        // If a previous run left at least flushQueueSize events, for example 25 with a size of 20,
        // the first flush fires immediately; otherwise it waits one full interval, 30000 ms by
        // default.
        long initialDelay = payloadQueue.size() >= flushQueueSize ? 0 : flushIntervalInMillis;

        // The scheduled task only posts a flush message, so the scheduler thread never touches the
        // queue itself.
        flushScheduler.scheduleAtFixedRate(this::flush, initialDelay, flushIntervalInMillis,
                TimeUnit.MILLISECONDS);
    }

    @Override
    public void track(AnalyticsEvent payload) {
        dispatchEnqueue(payload);
    }

    private void dispatchEnqueue(AnalyticsEvent analyticsEvent) {
        handler.sendMessage(handler.obtainMessage(SSDispatcherHandler.REQUEST_ENQUEUE,
                analyticsEvent));
    }

    /**
     * Runs on the dispatcher thread. The size is checked without the lock and again under it,
     * because a flush on the network executor may shrink the queue in between. If removing the
     * oldest fails, the new event is discarded. At 1000 stored, one is dropped and one is added,
     * so the size stays at 1000.
     */
    void performEnqueue(AnalyticsEvent analyticsEvent) {
        // Drop the oldest payload once the queue is at its cap
        if (payloadQueue.size() >= MAX_QUEUE_SIZE) {
            // Double checked lock
            synchronized (flushLock) {
                if (payloadQueue.size() >= MAX_QUEUE_SIZE) {
                    Timber.d("Queue is at max capacity (%s), removing oldest payload.", payloadQueue.size());
                    try {
                        payloadQueue.remove(1);
                    } catch (IOException e) {
                        Timber.e("Unable to remove oldest payload from queue.");
                        return;
                    }
                }
            }
        }

        Timber.d("add bytes to payload queue");
        try {
            payloadQueue.add(analyticsEvent);
        } catch (IOException e) {
            // On failure the event is only logged and is not kept.
            Timber.e("Could not add payload %s to queue: %s.", analyticsEvent, payloadQueue);
        }

        // With the default size of 20, the 20th stored event triggers a flush, and so does every
        // later enqueue while 20 or more events remain.
        if (payloadQueue.size() >= flushQueueSize) {
            Timber.d("payload queue is ready to flush");
            submitFlush();
        }
    }

    @Override
    public void flush() {
        handler.sendMessage(handler.obtainMessage(SSDispatcherHandler.REQUEST_FLUSH));
    }

    void submitFlush() {
        // Nothing is submitted while the queue is empty or the device is offline; performFlush
        // repeats this check because either can change before the task runs.
        if (!shouldFlush()) {
            return;
        }

        // don't submit flush if the executor is already shutdown
        if (networkExecutor.isShutdown()) {
            return;
        }

        networkExecutor.submit(() -> {
            // Serialize flushes with the queue trimming in performEnqueue.
            synchronized (SSIntegration.this.flushLock) {
                performFlush();
            }
        });
    }

    private boolean shouldFlush() {
        return payloadQueue.size() > 0 && Utils.isConnected(context);
    }

    void performFlush() {
        if (!shouldFlush()) {
            return;
        }

        Timber.d("perform FLUSH: %s!", payloadQueue.size());

        // Every queued event goes into one request: each is added to the batch and removed through
        // the iterator, and payloadCount records how many were taken.
        BatchAnalyticsRequest req = new BatchAnalyticsRequest();
        int payloadCount = 0;
        Iterator<AnalyticsEvent> iterator = payloadQueue.iterator();

        while (iterator.hasNext()) {
            AnalyticsEvent event = iterator.next();


            req.batch.add(event);
            payloadCount++;
            iterator.remove();
        }

        if (!req.batch.isEmpty()) {
            Timber.d("batch is not empty - make server call");

            // The chain is subscribed before onNext(true) is called, so the single emission starts
            // exactly one upload; a PublishSubject does not replay, so emitting first would send
            // nothing.
            final PublishSubject<Boolean> triggerSubject = PublishSubject.create();

            // The response arrives on the main thread and is only logged, and because errors
            // become Single.never, a failed upload produces no callback at all.
            triggerSubject.flatMapSingle(val -> batchUploadAnalytics(req))
                    .observeOn(AndroidSchedulers.mainThread())
                    .map(analyticsResponse -> {
                        Timber.d("mapping x: %s", analyticsResponse);
                        return analyticsResponse;
                    }).subscribe(analyticsResponse -> {
                Timber.d("received analytics response: %s", analyticsResponse);
                // we don't do anything with this.
            });

            triggerSubject.onNext(true);
        }

        // Remove the uploaded payloads from the queue, regardless of outcome
        try {
            payloadQueue.remove(payloadCount);
        } catch (IOException e) {
            Timber.e("Unable to remove " + payloadCount + " payload(s) from queue.");
        }

        Timber.d("Uploaded %s payloads. %s remain in the queue.", payloadCount, payloadQueue.size());

        // Events enqueued by the dispatcher thread while this batch was built may still be queued,
        // so the method calls itself until the queue is empty or the device goes offline.
        if (payloadQueue.size() > 0) {
            performFlush();
        }
    }

    /**
     * Casts the application context to SSApplication to reach its ApiClient, so this works only
     * when that class is the running application.
     */
    private Single<AnalyticsResponse> batchUploadAnalytics(BatchAnalyticsRequest req) {
        Timber.d("batch upload analytics: %s", req);
        return ((SSApplication)context.getApplicationContext()).apiClient().batchUploadAnalytics(req)
                .onErrorResumeNext(new ErrorHandlerFunction<>());
    }


    /**
     * Logs the error and returns a Single that never emits, so a failure ends quietly without
     * reaching the subscriber or the global Rx error handler.
     */
    class ErrorHandlerFunction<T> implements Function<Throwable, SingleSource<? extends T>> {

        @Override
        public SingleSource<? extends T> apply(Throwable throwable) {
            Timber.e(throwable.getLocalizedMessage());
            return Single.never();
        }
    }

    /**
     * Analytics.Builder adds this factory ahead of any other, and the integration takes the
     * network executor, flush interval and flush size from the Analytics instance.
     */
    static final Factory FACTORY = new Factory() {
        @Override
        public String key() {
            return SS_KEY;
        }

        @Override
        public Integration<?> create(Analytics analytics) {

            return SSIntegration.create(analytics.getApplication(), analytics.networkExecutor,
                    analytics.flushIntervalInMillis, analytics.flushQueueSize);
        }
    };

    static class SSDispatcherHandler extends Handler {

        private final SSIntegration ssIntegration;
        private static final int REQUEST_ENQUEUE = 0;
        static final int REQUEST_FLUSH = 1;


        SSDispatcherHandler(Looper looper, SSIntegration ssIntegration) {
            super(looper);
            this.ssIntegration = ssIntegration;
        }

        @Override
        public void handleMessage(Message msg) {
            // An unknown message code fails at once with an AssertionError on the dispatcher
            // thread.
            switch (msg.what) {
                case REQUEST_ENQUEUE:
                    AnalyticsEvent analyticsEvent = (AnalyticsEvent) msg.obj;
                    ssIntegration.performEnqueue(analyticsEvent);
                    return;
                case REQUEST_FLUSH:
                    ssIntegration.submitFlush();
                    return;
                default:
                    throw new AssertionError("Unknown dispatcher message: " + msg.what);
            }
        }
    }

}
