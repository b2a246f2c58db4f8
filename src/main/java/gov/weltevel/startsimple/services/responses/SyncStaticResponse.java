/*
 * Response body for one page of static content: goals, tips, badge groups, badges, challenges and
 * challenge reminders, plus the user, a settings map, updated_at, a timestamp and the next page
 * number. The list fields start empty, so a missing key still yields an empty list, while settings
 * has no default and stays null when absent.
 */
package gov.weltevel.startsimple.services.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import gov.weltevel.startsimple.models.Badge;
import gov.weltevel.startsimple.models.BadgeGroup;
import gov.weltevel.startsimple.models.Challenge;
import gov.weltevel.startsimple.models.ChallengeReminder;
import gov.weltevel.startsimple.models.Goal;
import gov.weltevel.startsimple.models.Tip;
import gov.weltevel.startsimple.models.User;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class SyncStaticResponse {

    @Expose public String id;
    @Expose public User user;
    @Expose public List<Goal> goals = new ArrayList<>();
    @Expose public List<Tip> tips= new ArrayList<>();
    @Expose @SerializedName("badge_groups") public List<BadgeGroup> badgeGroups= new ArrayList<>();
    @Expose public List<Badge> badges = new ArrayList<>();
    @Expose public List<Challenge> challenges= new ArrayList<>();
    @Expose @SerializedName("challenge_reminders") public List<ChallengeReminder> challengeReminders = new ArrayList<>();
    @Expose @SerializedName("updated_at") public Date updatedAt;
    @Expose public Date timestamp;
    /**
     * A missing next_page reads as 0, because the field is a primitive int.
     */
    @Expose @SerializedName("next_page") public int nextPage;
    @Expose public Map<String, String> settings;
}
