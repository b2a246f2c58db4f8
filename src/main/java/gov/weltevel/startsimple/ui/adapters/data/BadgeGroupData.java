package gov.weltevel.startsimple.ui.adapters.data;

import java.util.List;

/**
 * A group of badges on the Badges tab, with how many of them the user earned.
 */
public class BadgeGroupData {
    public final String title;
    public final List<BadgeData> badges;
    public final int earnCount;
    public final boolean isChallenge;

    public BadgeGroupData(String title, List<BadgeData> badges, int earnCount, boolean isChallenge) {
        this.title = title;
        this.badges = badges;
        this.earnCount = earnCount;
        this.isChallenge = isChallenge;
    }
}
