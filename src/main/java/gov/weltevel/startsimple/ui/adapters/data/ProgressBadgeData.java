package gov.weltevel.startsimple.ui.adapters.data;

import java.util.List;

/**
 * The badges earned in a progress range, challenge badges apart.
 */
public class ProgressBadgeData {
    public final List<BadgeData> badgeData;
    public final List<BadgeData> challengeBadgeData;

    public ProgressBadgeData(List<BadgeData> badgeData, List<BadgeData> challengeBadgeData) {
        this.badgeData = badgeData;
        this.challengeBadgeData = challengeBadgeData;
    }
}
