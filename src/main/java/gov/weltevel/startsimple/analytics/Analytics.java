/*
 * Collects analytics events and forwards them to integrations created from factories. track checks
 * the shutdown flag on the caller's thread and then hands the work to a single-thread executor.
 * There each event gets a copy of the shared context plus its ids, is wrapped in an
 * IntegrationOperation, and is posted to the main-thread HANDLER, where performRun passes it to
 * every integration in factory order. The constructor queues integration setup through that same
 * executor first, so with the FIFO executor that Builder creates, setup reaches the main thread
 * before any event. A process-wide instance is set once via setSingletonInstance or built lazily
 * by with.
 */
package gov.weltevel.startsimple.analytics;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import gov.weltevel.startsimple.models.AnalyticsEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import timber.log.Timber;

/**
 * The Analytics mediator records events and forwards them to every registered integration.
 */
@SuppressWarnings("unused")
public class Analytics {

    private static final String VERSION_KEY = "version";
    private static final String BUILD_KEY = "build";

    public static Analytics with(Context context) {
        // Double-checked locking on the volatile singleton: the unsynchronized read keeps the
        // common path lock-free, and the second check inside the lock stops two threads that both
        // saw null from building two instances.
        if (singleton == null) {
            if (context == null) {
                throw new IllegalArgumentException("Context must not be null.");
            }
            synchronized (Analytics.class) {
                if (singleton == null) {
                    singleton = new Builder(context).build();
                }
            }
        }
        return singleton;
    }

    /**
     * Work reaches this handler only as posted Runnables, which run without going through
     * handleMessage, so any real message is treated as a programming error.
     */
    static final Handler HANDLER = new Handler(Looper.getMainLooper()) {
        @Override public void handleMessage(Message msg) {
            switch (msg.what) {
                default:
                    throw new AssertionError("Unknown handler message received: " + msg.what);
            }
        }
    };

    @SuppressWarnings("StaticFieldLeak")
    static volatile Analytics singleton = null;

    /**
     * Set the global instance returned from {@link #with}.
     * <p>
     * This method must be called before any calls to {@link #with} and may only be called once.
     */
    public static void setSingletonInstance(Analytics analytics) {
        synchronized (Analytics.class) {
            if (singleton != null) {
                throw new IllegalStateException("Singleton instance already exists.");
            }
            singleton = analytics;
        }
    }

    /**
     * One map is shared by every event tracked with null properties, so a write to it through one
     * event would show up in all of them.
     */
    private static final Map<String, Object> EMPTY_PROPERTIES = new LinkedHashMap<>();

    private final Application application;
    private final AnalyticsContext analyticsContext;
    final Cartographer cartographer;
    final ExecutorService networkExecutor;  // retain reference for shutdown()
    final long flushIntervalInMillis;
    final int flushQueueSize;
    private final Traits.Cache traitsCache;
    private final Application.ActivityLifecycleCallbacks activityLifecycleCallback;
    private Map<String, Integration<?>> integrations;
    private List<Integration.Factory> factories;
    private final ExecutorService analyticsExecutor;

    Analytics(Application application, ExecutorService networkExecutor, Traits.Cache traitsCache,
            AnalyticsContext analyticsContext, List<Integration.Factory> factories,
            Cartographer cartographer, int flushQueueSize, long flushIntervalInMillis,
            ExecutorService analyticsExecutor, boolean shouldTrackApplicationLifecycleEvents) {
        this.application = application;
        this.networkExecutor = networkExecutor;
        this.traitsCache = traitsCache;
        this.analyticsContext = analyticsContext;
        this.cartographer = cartographer;
        this.flushQueueSize = flushQueueSize;
        this.flushIntervalInMillis = flushIntervalInMillis;
        this.factories = factories;
        this.analyticsExecutor = analyticsExecutor;

        // Runs performInitializeIntegrations on the main thread by way of the analytics executor,
        // so it is ordered before any event submitted to that executor later.
        analyticsExecutor.submit(() -> HANDLER.post(Analytics.this::performInitializeIntegrations));

        activityLifecycleCallback = new AnalyticsActivityLifecycleCallbacks.Builder()
                .analytics(Analytics.this)
                .analyticsExecutor(analyticsExecutor)
                .shouldTrackApplicationLifecycleEvents(shouldTrackApplicationLifecycleEvents)
                .packageInfo(getPackageInfo(application))
                .build();
        application.registerActivityLifecycleCallbacks(activityLifecycleCallback);
    }

    /**
     * Compares the stored build number with the installed one. A stored -1 means nothing was
     * saved, so an install event is sent. A different number sends an update event with the old
     * values; for example, stored build 41 and installed 42 gives previous_build 41. The current
     * values are stored in every case, so a later launch with the same build sends nothing.
     */
    void trackApplicationLifecycleEvents() {
        // Get the current version.
        PackageInfo packageInfo = getPackageInfo(application);
        String version = packageInfo.versionName;
        int build = packageInfo.versionCode;

        // Check and report the application version.
        SharedPreferences sharedPreferences = Utils.getAnalyticsSharedPreferences(application);
        String savedVersion = sharedPreferences.getString(VERSION_KEY, null);
        int savedBuild = sharedPreferences.getInt(BUILD_KEY, -1);
        if (savedBuild == -1) {
            track("application_installed", new Properties() //
                    .putValue(VERSION_KEY, version) //
                    .putValue(BUILD_KEY, build));
        } else if (build != savedBuild) {
            track("application_updated", new Properties() //
                    .putValue(VERSION_KEY, version) //
                    .putValue(BUILD_KEY, build) //
                    .putValue("previous_version", savedVersion) //
                    .putValue("previous_build", savedBuild));
        }


        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(VERSION_KEY, version);
        editor.putInt(BUILD_KEY, build);

        editor.apply();
    }

    /**
     * Looking up the app's own package is not expected to fail, so the checked exception becomes
     * an AssertionError instead of being passed to callers.
     */
    static PackageInfo getPackageInfo(Context context) {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo;
        try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new AssertionError("Package not found: " + context.getPackageName());
        }
        return packageInfo;
    }

    public void track(String event) {
        track(event, null);
    }

    /**
     * The shutdown check runs on the caller's thread, so a late call fails at once, while the
     * event itself, including its loggedAt time, is built later on the analytics executor.
     */
    public void track(final String event,
                      final Properties properties) {
        Timber.d("track event=%s properties=%s", event, properties);
        assertNotShutdown();
        analyticsExecutor.submit(() -> {
            Map<String, Object> p = properties == null ? EMPTY_PROPERTIES : properties;
            AnalyticsEvent analyticsEvent = new AnalyticsEvent();
            analyticsEvent.event = event;
            analyticsEvent.properties = p;
            analyticsEvent.loggedAt = new Date();

            fillAndEnqueue(analyticsEvent);
        });
    }

    public Application getApplication() {
        return application;
    }

    volatile boolean shutdown;

    /**
     * The shared singleton refuses shutdown, and other instances shut down once, with later calls
     * returning early. The network executor is stopped only when it is the built-in type that
     * Builder creates.
     */
    public void shutdown() {
        if (this == singleton) {
            throw new UnsupportedOperationException("Default singleton instance cannot be shutdown.");
        }
        if (shutdown) {
            return;
        }
        application.unregisterActivityLifecycleCallbacks(activityLifecycleCallback);
        analyticsExecutor.shutdown();
        if (networkExecutor instanceof Utils.AnalyticsNetworkExecutorService) {
            networkExecutor.shutdown();
        }
        shutdown = true;
    }

    private void fillAndEnqueue(AnalyticsEvent payload) {
        // Each event gets its own copy of the shared context, and userId is set only when it is
        // non-empty, leaving the field untouched otherwise.
        AnalyticsContext context = new AnalyticsContext(analyticsContext);

        payload.context = context;
        payload.anonymousId = context.traits().anonymousId();

        String userId = context.traits().userId();
        if(!Utils.isNullOrEmpty(userId)) {
            payload.userId = userId;
        }

        enqueue(payload);
    }

    void enqueue(AnalyticsEvent analyticsEvent) {
        run(analyticsEvent);
    }


    /**
     * This runs on the analytics executor, but the forwarding itself is posted to the main looper,
     * so every integration's track runs on the main thread.
     */
    void run(AnalyticsEvent analyticsEvent) {
        Timber.d("add track operation");
        final IntegrationOperation operation = IntegrationOperation.track(analyticsEvent);
        Analytics.HANDLER.post(() -> performRun(operation));
    }

    private void assertNotShutdown() {
        if (shutdown) {
            throw new IllegalStateException("Cannot enqueue messages after client is shutdown.");
        }
    }

    public static class Builder {
        private final Application application;
        private int flushQueueSize = 20;
        /**
         * Default flush settings: flush once 20 events are queued, or every 30000 ms.
         */
        private long flushIntervalInMillis = 30 * 1000;
        private final List<Integration.Factory> factories = new ArrayList<>();
        private ExecutorService networkExecutor;
        private ExecutorService executor;
        private boolean trackApplicationLifecycleEvents = false;

        /**
         * Start building a new {@link Analytics} instance.
         */
        public Builder(Context context) {
            // The application context must be an Application, or this cast throws.
            application = (Application) context.getApplicationContext();
        }

        public Builder trackApplicationLifecycleEvents() {
            trackApplicationLifecycleEvents = true;
            return this;
        }

        /**
         * Create the configured {@link Analytics} instance.
         */
        public Analytics build() {
            if (networkExecutor == null) {
                networkExecutor = new Utils.AnalyticsNetworkExecutorService();
            }

            Cartographer cartographer = Cartographer.INSTANCE;

            // Retrieve the cached traits, if they're set.
            Traits.Cache traitsCache = new Traits.Cache(application, cartographer);
            // Fresh traits are created and cached when none were stored or the cache holds null,
            // so the context below is built from stored traits.
            if (!traitsCache.isSet() || traitsCache.get() == null) {
                traitsCache.set(Traits.create());
            }

            AnalyticsContext analyticsContext = AnalyticsContext.create(application, traitsCache.get());

            List<Integration.Factory> factories = new ArrayList<>(this.factories.size() + 1);

            // The built-in SSIntegration goes first, so it is created and receives each event
            // before the integration of any added factory.
            factories.add(SSIntegration.FACTORY);
            factories.addAll(this.factories);

            ExecutorService executor = this.executor;
            if (executor == null) {
                // A single thread keeps integration setup and events in submission order.
                executor = Executors.newSingleThreadExecutor();
            }

            return new Analytics(application, networkExecutor, traitsCache, analyticsContext,
                    Collections.unmodifiableList(factories), cartographer, flushQueueSize,
                    flushIntervalInMillis, executor, trackApplicationLifecycleEvents);
        }
    }

    /**
     * A LinkedHashMap keeps factory order for later iteration, and a second factory with the same
     * key replaces the first. factories is nulled afterwards, so this runs once per instance.
     */
    void performInitializeIntegrations() {
        // Call factories to create the integrations.
        Map<String, Integration<?>> integrations = new LinkedHashMap<>(factories.size());
        for (int i = 0; i < factories.size(); i++) {
            Integration.Factory factory = factories.get(i);
            String key = factory.key();
            Integration<?> integration = factory.create(this);
            integrations.put(key, integration);
        }
        this.integrations = integrations;

        // Null out factories.
        this.factories = null;
    }

    /**
     * Reads integrations without a null check, relying on performInitializeIntegrations having run
     * earlier on the same main thread, which the executor ordering set up at construction
     * provides.
     */
    void performRun(IntegrationOperation operation) {
        // Forward the operation to all integrations.
        for (Map.Entry<String, Integration<?>> entry : integrations.entrySet()) {
            String key = entry.getKey();
            Integration<?> integration = entry.getValue();
            operation.run(key, integration);
        }
    }
}
