package gov.weltevel.startsimple.ui.adapters.data;

import gov.weltevel.startsimple.models.Badge;

/**
 * A badge as shown: whether the user earned it, and how many times.
 */
public class BadgeData {
    public final Badge badge;
    public final boolean hasEarned;
    public final int earnings;

    public BadgeData(Badge badge, boolean hasEarned, int earnings) {
        this.badge = badge;
        this.hasEarned = hasEarned;
        this.earnings = earnings;
    }
}
