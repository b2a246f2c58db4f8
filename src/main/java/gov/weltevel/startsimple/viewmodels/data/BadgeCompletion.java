package gov.weltevel.startsimple.viewmodels.data;

import gov.weltevel.startsimple.models.Badge;

/**
 * A badge waiting to be earned, dated by the completion that earned it.
 */
public class BadgeCompletion {
    public final Badge badge;
    public final String completedOn;

    public BadgeCompletion(Badge badge, String completedOn) {
        this.badge = badge;
        this.completedOn = completedOn;
    }
}
