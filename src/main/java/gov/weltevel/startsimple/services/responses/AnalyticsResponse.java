/*
 * Response body for an analytics upload, holding only the server's message text.
 */
package gov.weltevel.startsimple.services.responses;

import com.google.gson.annotations.Expose;

@SuppressWarnings("unused")
public class AnalyticsResponse {
    @Expose public String message;
}
