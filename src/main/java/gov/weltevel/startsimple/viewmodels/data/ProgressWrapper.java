/*
 * An immutable display value pairing a challenge and the user's progress record in it with the
 * figures computed for the screen, plus the challenge's badge and whether the user has earned it.
 */
package gov.weltevel.startsimple.viewmodels.data;

import gov.weltevel.startsimple.models.Badge;
import gov.weltevel.startsimple.models.Challenge;
import gov.weltevel.startsimple.models.ChallengeProgress;

/**
 * A user's progress in a challenge as shown: percent done, days or goals completed, its badge.
 */
public class ProgressWrapper {
    public final ChallengeProgress challengeProgress;
    public final Challenge challenge;
    /**
     * A ready-made percentage, so the screen does not recompute it from challengeProgress.
     */
    public final int percent;
    public final int completed;
    public final Badge badge;
    public final boolean hasEarnedBadge;

    /**
     * The constructor stores its arguments without checks; because every field is final, a changed
     * figure needs a new wrapper.
     */
    public ProgressWrapper(ChallengeProgress challengeProgress, Challenge challenge, int percent, int completed,
                           Badge badge, boolean hasEarnedBadge) {
        this.challengeProgress = challengeProgress;
        this.challenge = challenge;
        this.percent = percent;
        this.completed = completed;
        this.badge = badge;
        this.hasEarnedBadge = hasEarnedBadge;
    }
}
