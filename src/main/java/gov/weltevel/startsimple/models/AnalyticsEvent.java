/*
 * Gson data holder for one analytics event record: its id, user or anonymous id, event name,
 * free-form context and property maps, and log time; SerializedName maps the snake_case keys.
 */
package gov.weltevel.startsimple.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.Map;

public class AnalyticsEvent {

    @Expose
    public String id;

    @SerializedName("user_id")
    @Expose
    public String userId;

    @SerializedName("anonymous_id")
    @Expose
    public String anonymousId;

    @Expose
    public String event;

    @Expose
    public Map<String, Object> context;

    @Expose
    public Map<String, Object> properties;

    @SerializedName("logged_at")
    @Expose
    public Date loggedAt;
}
