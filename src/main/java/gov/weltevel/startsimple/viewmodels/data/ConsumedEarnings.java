package gov.weltevel.startsimple.viewmodels.data;

import gov.weltevel.startsimple.models.Badge;

import java.util.List;

/**
 * The queue of earned badges still to show, and whether one was just taken from it.
 */
public class ConsumedEarnings {
    public final List<Badge> earnings;
    public final boolean consumed;

    public ConsumedEarnings(List<Badge> earnings, boolean consumed) {
        this.earnings = earnings;
        this.consumed = consumed;
    }
}
