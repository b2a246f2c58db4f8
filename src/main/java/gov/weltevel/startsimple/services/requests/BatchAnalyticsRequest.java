/*
 * Request body that wraps analytics events under the batch key; the list starts empty so callers
 * can add events directly.
 */
package gov.weltevel.startsimple.services.requests;

import com.google.gson.annotations.Expose;

import gov.weltevel.startsimple.models.AnalyticsEvent;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"WeakerAccess", "unused" })
public class BatchAnalyticsRequest {
    @Expose
    public List<AnalyticsEvent> batch = new ArrayList<>();
}
