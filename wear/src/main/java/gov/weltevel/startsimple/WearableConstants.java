/*
 * Data-layer item paths that the activities send and match on, and the key under which outgoing
 * requests store their send time.
 */
package gov.weltevel.startsimple;

public final class WearableConstants {
    public static final String REQUEST_DATA_PATH = "/request-data";
    public static final String SEND_DATA_PATH = "/send-data";
    public static final String COMPLETE_GOAL_PATH = "/complete-goal";
    public static final String EARN_BADGE_PATH = "/earn-badge";

    public static final String TIME_KEY = "time";
}
