/*
 * Response body for a content fetch that Gson fills with badge groups, badges, challenges and
 * goals, plus a settings map from string to string. No field has a default, so any key missing
 * from the JSON leaves its field null.
 */
package gov.weltevel.startsimple.services.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import gov.weltevel.startsimple.models.Badge;
import gov.weltevel.startsimple.models.BadgeGroup;
import gov.weltevel.startsimple.models.Challenge;
import gov.weltevel.startsimple.models.Goal;

import java.util.List;
import java.util.Map;

@SuppressWarnings("unused")
public class ContentResponse {
    @Expose @SerializedName("badge_groups") public List<BadgeGroup> badgeGroups;
    @Expose public List<Badge> badges;
    @Expose public List<Challenge> challenges;
    @Expose public List<Goal> goals;
    @Expose public Map<String, String> settings;
}
