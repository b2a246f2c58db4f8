/*
 * Response body for a combined sync in which each record type comes back as a pair of lists:
 * records the server returned under success, and per-record failures under error. Every nested
 * result class has that same shape and differs only in its element type, and SyncPushResponse
 * reuses six of them. Besides the user's own records, it also carries goals, tips, badges,
 * challenges and challenge reminders.
 */
package gov.weltevel.startsimple.services.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import gov.weltevel.startsimple.models.Badge;
import gov.weltevel.startsimple.models.Challenge;
import gov.weltevel.startsimple.models.ChallengeProgress;
import gov.weltevel.startsimple.models.ChallengeReminder;
import gov.weltevel.startsimple.models.Completion;
import gov.weltevel.startsimple.models.Earning;
import gov.weltevel.startsimple.models.Favorite;
import gov.weltevel.startsimple.models.Goal;
import gov.weltevel.startsimple.models.Reminder;
import gov.weltevel.startsimple.models.Selection;
import gov.weltevel.startsimple.models.Tip;
import gov.weltevel.startsimple.models.User;

import java.util.Date;
import java.util.List;

public class SyncResponse {

    @Expose public String id;
    @Expose public User user;
    @Expose public SelectionResponse selections;
    @Expose public CompletionResponse completions;
    @Expose public EarningResponse earnings;
    @Expose public ProgressionResponse progressions;
    /**
     * Activities hold Reminder records, matching the activities key used by the request classes.
     */
    @Expose public ActivityResponse activities;
    @Expose public FavoriteResponse favorites;
    @Expose @SerializedName("updated_at") public Date updatedAt;
    @Expose public GoalResponse goals;
    @Expose public TipResponse tips;
    @Expose public BadgeResponse badges;
    @Expose public ChallengeResponse challenges;
    /**
     * Among the result groups, only challenge reminders use a snake_case key.
     */
    @Expose @SerializedName("challenge_reminders") public ChallengeReminderResponse challengeReminders;

    /**
     * One failed record: the id of the item that failed and the server's message about it. The id
     * is what lets a caller match the failure to the item it sent.
     */
    public static class SyncResponseError{
        @Expose public String id;
        @Expose public String message;
    }
    
    /**
     * Results for selections; neither success nor error has a default, so either one is null when
     * the server leaves it out.
     */
    public static class SelectionResponse {
        @Expose public List<Selection> success;
        @Expose public List<SyncResponseError> error;
    }

    public static class CompletionResponse {
        @Expose public List<Completion> success;
        @Expose public List<SyncResponseError> error;
    }

    public static class EarningResponse {
        @Expose public List<Earning> success;
        @Expose public List<SyncResponseError> error;
    }

    public static class ProgressionResponse {
        @Expose public List<ChallengeProgress> success;
        @Expose public List<SyncResponseError> error;
    }

    public static class ActivityResponse {
        @Expose public List<Reminder> success;
        @Expose public List<SyncResponseError> error;
    }

    public static class FavoriteResponse {
        @Expose public List<Favorite> success;
        @Expose public List<SyncResponseError> error;
    }
    
    public static class ChallengeReminderResponse {
        @Expose public List<ChallengeReminder> success;
        @Expose public List<SyncResponseError> error;
    }
    /**
     * The static content groups from here on use the same success and error shape as the
     * user-owned groups above.
     */
    public static class ChallengeResponse {
        @Expose public List<Challenge> success;
        @Expose public List<SyncResponseError> error;
    }
    public static class BadgeResponse {
        @Expose public List<Badge> success;
        @Expose public List<SyncResponseError> error;
    }
    public static class TipResponse {
        @Expose public List<Tip> success;
        @Expose public List<SyncResponseError> error;
    }
    public static class GoalResponse {
        @Expose public List<Goal> success;
        @Expose public List<SyncResponseError> error;
    }
}
