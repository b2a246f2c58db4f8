package gov.weltevel.startsimple.viewmodels.data;

import gov.weltevel.startsimple.models.Badge;

import java.util.List;

/**
 * The badge to show now (null when none is left) and the badges still queued after it.
 */
public class BadgeEarning {
    public final Badge badge;
    public final List<Badge> earnings;

    public BadgeEarning(Badge badge, List<Badge> earnings) {
        this.badge = badge;
        this.earnings = earnings;
    }
}
