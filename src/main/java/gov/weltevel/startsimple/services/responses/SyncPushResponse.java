/*
 * Response body for a push sync that reports, for each record type, the items listed under success
 * and the failures listed under error, using the nested result classes of SyncResponse. It also
 * returns the user, an updated_at time and a timestamp.
 */
package gov.weltevel.startsimple.services.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import gov.weltevel.startsimple.models.User;

import java.util.Date;

public class SyncPushResponse {
    @Expose public String id;
    @Expose public User user;
    @Expose public SyncResponse.SelectionResponse selections;
    @Expose public SyncResponse.CompletionResponse completions;
    @Expose public SyncResponse.EarningResponse earnings;
    @Expose public SyncResponse.ProgressionResponse progressions;
    @Expose public SyncResponse.ActivityResponse activities;
    @Expose public SyncResponse.FavoriteResponse favorites;
    @Expose @SerializedName("updated_at") public Date updatedAt;
    @Expose public Date timestamp;
}
