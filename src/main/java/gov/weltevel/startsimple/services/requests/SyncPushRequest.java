/*
 * Request body for pushing local changes: it names the record by id and updated_at, embeds the
 * user as a UserRequest built from the given User, and carries six model lists. The constructor
 * creates every list empty, so callers append items after construction and no list is null unless
 * reassigned.
 */
package gov.weltevel.startsimple.services.requests;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import gov.weltevel.startsimple.models.ChallengeProgress;
import gov.weltevel.startsimple.models.Completion;
import gov.weltevel.startsimple.models.Earning;
import gov.weltevel.startsimple.models.Favorite;
import gov.weltevel.startsimple.models.Reminder;
import gov.weltevel.startsimple.models.Selection;
import gov.weltevel.startsimple.models.User;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SyncPushRequest {

    @Expose public String id;
    @Expose @SerializedName("updated_at") public Date updatedAt;
    @Expose public UserRequest user;
    @Expose public List<Selection> selections;
    @Expose public List<Completion> completions;
    @Expose public List<Earning> earnings;
    @Expose public List<ChallengeProgress> progressions;
    /**
     * Reminder records are sent under the activities key, so the JSON name follows the field
     * rather than the model type.
     */
    @Expose public List<Reminder> activities;
    @Expose public List<Favorite> favorites;

    public SyncPushRequest(String id, Date updatedAt, User user) {
        this.selections = new ArrayList<>();
        this.completions = new ArrayList<>();
        this.earnings = new ArrayList<>();
        this.progressions = new ArrayList<>();
        this.activities = new ArrayList<>();
        this.favorites = new ArrayList<>();
        this.id = id;
        this.updatedAt = updatedAt;
        // UserRequest reads each of the user's fields once, inside its constructor.
        this.user = new UserRequest(user);
    }
}
