/*
 * Request body that sends a whole sync in one object: an id, six lists of model records and an
 * updated_at time. Unlike SyncPushRequest, the constructor stores the lists it is handed as they
 * are, so a null list stays null, and changes made to those lists before serialization appear in
 * the JSON.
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

import java.util.Date;
import java.util.List;

@SuppressWarnings({"WeakerAccess", "unused" })
public class SyncRequest {

    @Expose public String id;
    @Expose public List<Selection> selections;
    @Expose public List<Completion> completions;
    @Expose public List<Earning> earnings;
    @Expose public List<ChallengeProgress> progressions;
    @Expose public List<Reminder> activities;
    @Expose public List<Favorite> favorites;
    @Expose @SerializedName("updated_at") public Date updatedAt;

    public SyncRequest(String id, List<Selection> selections, List<Completion> completions, List<Earning> earnings, List<ChallengeProgress> challengeProgress, List<Reminder> reminders, List<Favorite> favorites, Date updatedAt) {
        this.id = id;
        this.selections = selections;
        this.completions = completions;
        this.earnings = earnings;
        // Parameter names differ from the JSON keys: challengeProgress goes out as progressions
        // and reminders as activities.
        this.progressions = challengeProgress;
        this.activities = reminders;
        this.favorites = favorites;
        this.updatedAt = updatedAt;
    }
}
