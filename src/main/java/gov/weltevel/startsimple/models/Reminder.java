/*
 * Realm model for a user reminder, read and written as JSON by Gson. Only fields marked @Expose
 * take part, and @SerializedName gives their snake_case keys. Links are kept two ways, as plain id
 * strings (goalId, challengeId, challengeReminderId) and as linked objects. ReminderType collects
 * string values to compare with reminderType, and the realmGet$ and realmSet$ methods read and
 * write the fields directly.
 */
package gov.weltevel.startsimple.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;
import java.util.UUID;

/**
 * Represents a reminder for a user, optionally linked to a goal or a challenge.
 * <p>
 * JSON:
 * <reminder>
 * <id>
 * <title>
 * <body>
 * <user_id>
 * <goal_id>
 * <type>
 * <read_at>
 * <triggered_at>
 * <updated_at>
 */
public class Reminder extends RealmObject {

    /**
     * Primary key; the no-argument constructor fills it with a random UUID, and the other
     * constructor takes it from the caller.
     */
    @PrimaryKey
    @Expose
    public String id;

    @Expose
    public String title;

    @Expose
    public String body;

    @SerializedName("user_id")
    @Expose
    public String userId;

    @SerializedName("goal_id")
    @Expose
    public String goalId;

    /**
     * Named reminderType in Java but sent as type in JSON; compare it with the ReminderType
     * constants.
     */
    @SerializedName("type")
    @Expose
    public String reminderType;

    @SerializedName("read_at")
    @Expose
    public Date readAt;

    @SerializedName("triggered_at")
    @Expose
    public Date triggeredAt;

    @SerializedName("updated_at")
    @Expose
    public Date updatedAt;

    /**
     * Column added to the schema by migration step 0.
     */
    @SerializedName(("archived_at"))
    @Expose
    public Date archivedAt;

    /**
     * serialize = false means Gson reads goal from JSON but leaves it out of output, so outgoing
     * JSON carries only goalId.
     */
    @Expose(serialize = false)
    public Goal goal;

    @SerializedName("challenge_id")
    @Expose
    public String challengeId;

    /**
     * Unlike goal, challenge is both read and written as a nested object.
     */
    @Expose
    public Challenge challenge;

    @SerializedName("challenge_reminder_id")
    @Expose
    public String challengeReminderId;

    @SerializedName("challenge_reminder")
    @Expose
    public ChallengeReminder challengeReminder;

    /**
     * Gives each new reminder a unique id, so it can be stored without a caller-supplied key.
     */
    public Reminder() {
        id = UUID.randomUUID().toString();
    }

    /**
     * Leaves readAt, updatedAt, archivedAt and all goal and challenge fields null.
     */
    public Reminder(String id, String userId, String title, String body, String reminderType, Date triggeredAt) {
        this.id = id;
        this.userId = userId;
        this.title = title;
        this.body = body;
        this.reminderType = reminderType;
        this.triggeredAt = triggeredAt;
    }

    /**
     * String constants to compare with reminderType, covering weekday, idle, anniversary and
     * challenge reminders.
     */
    public static final class ReminderType {
        public final static String YESTERDAY = "yesterday";
        public final static String THREE_DAYS = "three_days";
        public final static String TWO_WEEKS = "two_weeks";
        public final static String MONDAY = "monday";
        public final static String TUESDAY = "tuesday";
        public final static String FRIDAY_MORNING = "friday_morning";
        public final static String SATURDAY_MORNING = "saturday_morning";
        public final static String SUNDAY_MORNING = "sunday_morning";
        public final static String REGISTER = "register";
        public final static String NINTH_BIRTHDAY = "ninth_birthday";
        public final static String ANNIVERSARY_BADGE = "anniversary_badge";
        public final static String IDLE = "idle";
        public final static String CHALLENGE_STARTED = "challenge_started";
        public final static String CHALLENGE_TWO_DAY = "challenge_two_day";
        public final static String CHALLENGE_LAST_DAY = "challenge_last_day";
        public final static String CHALLENGE_REMINDER = "challenge_reminder";
        public final static String THURSDAY_MORNING = "thursday_morning";
        public final static String WEDNESDAY_MORNING = "wednesday_morning";
        public final static String CHALLENGE_ENDED = "challenge_ended";
    }

    /* Realm accessors */

    public String realmGet$body() {
        return body;
    }

    public Goal realmGet$goal() {
        return goal;
    }

    public void realmSet$goal(Goal value) {
        this.goal = value;
    }

    public void realmSet$goalId(String value) {
        this.goalId = value;
    }

    public String realmGet$id() {
        return id;
    }

    public Date realmGet$readAt() {
        return readAt;
    }

    public String realmGet$reminderType() {
        return reminderType;
    }

    public Date realmGet$triggeredAt() {
        return triggeredAt;
    }

    public String realmGet$userId() {
        return userId;
    }
}
