package gov.weltevel.startsimple.analytics;

import gov.weltevel.startsimple.models.AnalyticsEvent;

public abstract class Integration<T> {

    public interface Factory {
        /**
         * A unique key for your integration.
         */
        String key();

        /**
         * Create the {@link Integration} to use with the provided {@link Analytics} instance.
         */
        Integration<?> create(Analytics analytics);
    }

    /**
     * Default no-op hooks; subclasses override only the ones they need.
     */
    public void track(AnalyticsEvent payload) {
    }

    public void flush() {
    }
}
