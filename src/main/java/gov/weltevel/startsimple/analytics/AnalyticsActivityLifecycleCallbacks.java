/*
 * Turns activity lifecycle callbacks into analytics calls. A Builder collects the client, an
 * executor, a tracking flag and the package info, and build() hands them to the private
 * constructor. The first activity created in the process queues the client's install and update
 * check on the executor, guarded by an atomic flag. A count of activities that are started and not
 * yet stopped then gives application_opened when it leaves zero and application_backgrounded when
 * it returns to zero. When the flag is false, none of the callbacks tracks anything.
 */
package gov.weltevel.startsimple.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Tracks the app's life from its activities: installs and updates once per process, and each
 * time the app comes to the foreground.
 */
class AnalyticsActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    private final Analytics analytics;
    private final ExecutorService analyticsExecutor;
    private final boolean shouldTrackApplicationLifecycleEvents;
    private final PackageInfo packageInfo;
    /**
     * Flips to true on the first created activity, so later activities in the same process never
     * queue the install and update check again.
     */
    private final AtomicBoolean trackedApplicationLifecycleEvents = new AtomicBoolean(false);
    /**
     * Activities started and not yet stopped; 0 means no activity of the app is on screen.
     */
    private int startedActivities;

    private AnalyticsActivityLifecycleCallbacks(Builder builder) {
        this.analytics = builder.analytics;
        this.analyticsExecutor = builder.analyticsExecutor;
        this.shouldTrackApplicationLifecycleEvents = builder.shouldTrackApplicationLifecycleEvents;
        this.packageInfo = builder.packageInfo;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // getAndSet reads and sets in one step, so even two activities created at once lead to a
        // single submit.
        if (shouldTrackApplicationLifecycleEvents && !trackedApplicationLifecycleEvents.getAndSet(true)) {
            analyticsExecutor.submit(analytics::trackApplicationLifecycleEvents);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The post-increment compares the old value, so only the move from 0 to 1 sends the event:
        // A starts (0 to 1, event), then B starts (1 to 2, no event).
        if (shouldTrackApplicationLifecycleEvents && startedActivities++ == 0) {
            analytics.track("application_opened", new Properties()
                    .putValue("version", packageInfo.versionName)
                    .putValue("build", packageInfo.versionCode));
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The pre-decrement compares the new value, so only the last stop (1 to 0) sends the
        // event. When A opens B, B starts before A stops, so the count goes 1, 2, 1 and nothing is
        // sent.
        if (shouldTrackApplicationLifecycleEvents && --startedActivities == 0) {
            analytics.track("application_backgrounded");
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    static class Builder {
        private Analytics analytics;
        private ExecutorService analyticsExecutor;
        private boolean shouldTrackApplicationLifecycleEvents;
        private PackageInfo packageInfo;

        Builder analytics(Analytics analytics) {
            this.analytics = analytics;
            return this;
        }

        Builder analyticsExecutor(ExecutorService analyticsExecutor) {
            this.analyticsExecutor = analyticsExecutor;
            return this;
        }

        Builder shouldTrackApplicationLifecycleEvents(boolean shouldTrackApplicationLifecycleEvents) {
            this.shouldTrackApplicationLifecycleEvents = shouldTrackApplicationLifecycleEvents;
            return this;
        }

        Builder packageInfo(PackageInfo packageInfo) {
            this.packageInfo = packageInfo;
            return this;
        }

        AnalyticsActivityLifecycleCallbacks build() {
            return new AnalyticsActivityLifecycleCallbacks(this);
        }
    }
}
