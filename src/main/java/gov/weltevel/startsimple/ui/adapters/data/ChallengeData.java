package gov.weltevel.startsimple.ui.adapters.data;

import gov.weltevel.startsimple.models.Badge;
import gov.weltevel.startsimple.models.Challenge;

/**
 * A challenge in a list, with the user's enrolment and completion, and its badge.
 */
public class ChallengeData {
    public final Challenge challenge;
    public final boolean isEnrolled;
    public final boolean hasCompleted;
    public final Badge badge;

    public ChallengeData(Challenge challenge, boolean isEnrolled, boolean hasCompleted, Badge badge) {
        this.challenge = challenge;
        this.isEnrolled = isEnrolled;
        this.hasCompleted = hasCompleted;
        this.badge = badge;
    }
}
