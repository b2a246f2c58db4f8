/*
 * Captures one analytics event as a deferred call to an integration's track method; the private
 * constructor confines subclasses to factory methods inside this class.
 */
package gov.weltevel.startsimple.analytics;

import gov.weltevel.startsimple.models.AnalyticsEvent;

abstract class IntegrationOperation {

    private IntegrationOperation() {
    }

    static IntegrationOperation track(final AnalyticsEvent payload) {
        return new IntegrationOperation() {
            @Override
            void run(String key, Integration<?> integration) {
                integration.track(payload);
            }

        };
    }

    abstract void run(String key, Integration<?> integration);

}
