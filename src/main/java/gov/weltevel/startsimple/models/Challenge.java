/*
 * Holds one challenge that arrives as server JSON through Gson and is stored in Realm, keyed by
 * id. The string pairs startsOn/startTime, endsOn/endTime and activeOn/activeTime are joined and
 * parsed on demand into Joda LocalDateTime values by startsAt, endsAt and activeAt. hasStarted,
 * hasEnded and isActive compare those values with the current local time. needsAppUpdate compares
 * minimumAppVersion with the installed app's version name. ChallengeProgress reads challengeType
 * and the required counts to decide when a user has finished.
 */
package gov.weltevel.startsimple.models;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import timber.log.Timber;

public class Challenge extends RealmObject {

    /**
     * Values for challengeType, which ChallengeProgress.isComplete switches on; UNDEFINED is the
     * constructor default and matches none of its cases, so such a challenge is never reported
     * complete.
     */
    public static final String UNDEFINED = "undefined";
    public static final String REQUIRED_GOALS = "required_goals";
    public static final String REQUIRED_STREAK_DAYS = "required_streak_days";
    public static final String REQUIRED_FOOD_GROUP_BADGES = "required_food_group_badges";
    public static final String REQUIRED_BADGES = "required_badges";
    /**
     * QUIZ has no case in ChallengeProgress.isComplete either, so isComplete returns false for it.
     */
    public static final String QUIZ = "quiz";

    /**
     * Set by the constructor, so it stays in place when the JSON payload has no notification key
     * and Gson leaves the field untouched.
     */
    public static final String DEFAULT_NOTIFICATION = "Complete the challenge to unlock an exclusive badge!";

    /**
     * Realm primary key, so it must be unique among stored challenges.
     */
    @PrimaryKey
    @Expose
    public String id;
    @Expose
    public String title;
    @Expose
    public String description;

    /**
     * Date part of the start, expected as yyyy-MM-dd; startsAt needs both this and startTime
     * non-empty, otherwise the challenge has no start.
     */
    @Expose
    @SerializedName("starts_on")
    public String startsOn;
    /**
     * Time part of the start, expected as HH:mm:ss and joined to startsOn with one space.
     */
    @Expose
    @SerializedName("start_time")
    public String startTime;

    /**
     * End date, paired with endTime in the same way for endsAt and hasEnded.
     */
    @Expose
    @SerializedName("ends_on")
    public String endsOn;
    @Expose
    @SerializedName("end_time")
    public String endTime;

    /**
     * Holds one of the type constants above; the JSON key is type.
     */
    @Expose
    @SerializedName("type")
    public String challengeType;
    /**
     * Number of completions ChallengeProgress needs for a REQUIRED_GOALS challenge; with the
     * default 0, any progress counts as complete at once.
     */
    @Expose
    @SerializedName("required_goals")
    public int requiredGoals;
    @Expose
    @SerializedName("required_streak_days")
    public int requiredStreakDays;
    /**
     * Compared with the earningIds count in ChallengeProgress for REQUIRED_FOOD_GROUP_BADGES
     * challenges.
     */
    @Expose
    @SerializedName("required_badges")
    public int requiredBadges;

    @Expose
    @SerializedName("badge_id")
    public String badgeId;
    @Expose
    @SerializedName("popup")
    public boolean isPopup;
    @Expose
    public String notification;
    @Expose
    @SerializedName("official")
    public boolean isOfficial;
    @Expose
    @SerializedName("new_flag")
    public boolean isNew;
    @Expose
    @SerializedName("start_color")
    public String startColor;
    @Expose
    @SerializedName("end_color")
    public String endColor;
    @Expose
    @SerializedName("updated_at")
    public Date updatedAt;
    @Expose
    @SerializedName("deleted_at")
    public Date deletedAt;
    @Expose
    @SerializedName("start_anytime")
    public boolean startAnytime;

    /**
     * Optional date from which isActive reports true even before startsAt; both activeOn and
     * activeTime are needed, or isActive falls back to hasStarted.
     */
    @Expose
    @SerializedName("active_on")
    public String activeOn;
    @Expose
    @SerializedName("active_time")
    public String activeTime;

    @Expose
    @SerializedName("coming_soon")
    public String comingSoon;

    /**
     * Dotted major.minor.patch string that needsAppUpdate compares with the installed version
     * name; null or empty means there is no requirement.
     */
    @Expose
    @SerializedName("minimum_app_version")
    public String minimumAppVersion;

    @Expose
    public RealmList<ChallengeReminder> reminders;

    @Expose
    @SerializedName("two_day_notification_title")
    public String twoDayNotificationTitle;

    @Expose
    @SerializedName("two_day_notification_message")
    public String twoDayNotificationMessage;

    @Expose
    @SerializedName("last_day_notification_title")
    public String lastDayNotificationTitle;

    @Expose
    @SerializedName("last_day_notification_message")
    public String lastDayNotificationMessage;

    @Expose
    @SerializedName("start_notification_title")
    public String startNotificationTitle;

    @Expose
    @SerializedName("start_notification_message")
    public String startNotificationMessage;

    @Expose
    @SerializedName("end_notification_title")
    public String endNotificationTitle;

    @Expose
    @SerializedName("end_notification_message")
    public String endNotificationMessage;

    /**
     * Defaults for a payload that omits these fields; reminders and all date strings stay null, so
     * startsAt, endsAt and activeAt return null on a fresh instance.
     */
    public Challenge() {
        isPopup = false;
        challengeType = UNDEFINED;
        requiredGoals = 0;
        requiredStreakDays = 0;
        requiredBadges = 0;
        notification = DEFAULT_NOTIFICATION;
        isOfficial = false;
        comingSoon = "Coming soon";
        isNew = false;
        startAnytime = false;
    }

    /**
     * True once activeAt has passed, or else once startsAt has passed, and false when neither is
     * set. isBefore is strict, so a time equal to now does not count yet.
     */
    public boolean isActive() {
        LocalDateTime now = new LocalDateTime();
        LocalDateTime activeAt = activeAt();
        if (activeAt != null && activeAt.isBefore(now)) {
            return true;
        }
        return hasStarted();
    }

    /**
     * now is the device's wall-clock time in its default zone, and startsAt carries no zone, so
     * both are compared as local times.
     */
    public boolean hasStarted() {
        LocalDateTime now = new LocalDateTime();
        LocalDateTime startsAt = startsAt();
        Timber.d("comparing now %s to challenge %s", now, startsAt);
        return startsAt != null && startsAt.isBefore(now);
    }

    /**
     * Returns false when no end is set, so a challenge without endsOn and endTime never ends by
     * this check.
     */
    public boolean hasEnded() {
        LocalDateTime now = new LocalDateTime();
        LocalDateTime endsAt = endsAt();
        return endsAt != null && endsAt.isBefore(now);
    }

    /**
     * Returns null when either part is null or empty. Otherwise it joins date and time and parses
     * them with the pattern, and Joda throws IllegalArgumentException if the text does not match.
     * Unlike ChallengeReminder.remindAt, nothing is trimmed, so surrounding spaces make the parse
     * fail.
     */
    public LocalDateTime startsAt() {
        DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
        if (startsOn != null && startTime != null && !startsOn.isEmpty() && !startTime.isEmpty()) {
            return formatter.parseLocalDateTime(startsOn + " " + startTime);
        }
        return null;
    }

    public LocalDateTime endsAt() {
        DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
        if (endsOn != null && endTime != null && !endsOn.isEmpty() && !endTime.isEmpty()) {
            return formatter.parseLocalDateTime(endsOn + " " + endTime);
        }
        return null;
    }

    /**
     * Follows the same rule as startsAt for activeOn and activeTime; length() != 0 is the same
     * test as !isEmpty().
     */
    public LocalDateTime activeAt() {
        DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
        if (activeOn != null && activeTime != null && activeOn.length() != 0 && activeTime.length() != 0) {
            return formatter.parseLocalDateTime(activeOn + " " + activeTime);
        }
        return null;
    }

    /**
     * Returns true only when the installed version is lower than minimumAppVersion, comparing
     * major, then minor, then patch as integers. For a minimum of 4.2 and a current 4.1.9, the
     * majors tie and minor 1 is below 2, so the result is true. For 4.2 against 4.2, all three
     * parts tie, with the missing patches read as 0, and the result is false.
     */
    public boolean needsAppUpdate(Context context) {
        String currentVersion = null;
        try {
            // If the package lookup fails, currentVersion stays null and the method returns false.
            currentVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Each part must be a plain integer, since Integer.parseInt throws NumberFormatException
        // on anything else; parts after the third are ignored.
        if (minimumAppVersion != null && minimumAppVersion.length() > 0 && currentVersion != null) {
            // Missing minor or patch parts count as 0
            String[] minVersionsSplit = TextUtils.split(minimumAppVersion, "\\.");
            String minMajor = minVersionsSplit[0];
            String minMinor = minVersionsSplit.length > 1 ? minVersionsSplit[1] : "0";
            String minPatch = minVersionsSplit.length > 2 ? minVersionsSplit[2] : "0";

            int min_major = Integer.parseInt(minMajor);
            int min_minor = Integer.parseInt(minMinor);
            int min_patch = Integer.parseInt(minPatch);


            String[] currentVersionSplit = TextUtils.split(currentVersion, "\\.");
            String currentMajor = currentVersionSplit[0];
            String currentMinor = currentVersionSplit.length > 1 ? currentVersionSplit[1] : "0";
            String currentPatch = currentVersionSplit.length > 2 ? currentVersionSplit[2] : "0";

            int current_major = Integer.parseInt(currentMajor);
            int current_minor = Integer.parseInt(currentMinor);
            int current_patch = Integer.parseInt(currentPatch);

            // A higher major, or a higher minor under an equal major, falls through to the final
            // false without looking at later parts.
            if (current_major < min_major) {
                return true;
            } else if (current_major == min_major) {
                if (current_minor < min_minor) {
                    return true;
                } else if (current_minor == min_minor) {
                    return current_patch < min_patch;
                }
            }
        }
        return false;
    }

    /* Realm accessors */

    public String realmGet$badgeId() {
        // Realm routes reads and writes of managed objects through these realmGet$ and realmSet$
        // methods; on an unmanaged instance they only read or write the field.
        return badgeId;
    }

    public void realmSet$badgeId(String value) {
        this.badgeId = value;
    }

    public String realmGet$challengeType() {
        return challengeType;
    }

    public void realmSet$challengeType(String value) {
        this.challengeType = value;
    }

    public String realmGet$comingSoon() {
        return comingSoon;
    }

    public void realmSet$comingSoon(String value) {
        this.comingSoon = value;
    }

    public String realmGet$description() {
        return description;
    }

    public void realmSet$description(String value) {
        this.description = value;
    }

    public String realmGet$endColor() {
        return endColor;
    }

    public void realmSet$endColor(String value) {
        this.endColor = value;
    }

    public String realmGet$endNotificationMessage() {
        return endNotificationMessage;
    }

    public void realmSet$endNotificationMessage(String value) {
        this.endNotificationMessage = value;
    }

    public String realmGet$endNotificationTitle() {
        return endNotificationTitle;
    }

    public void realmSet$endNotificationTitle(String value) {
        this.endNotificationTitle = value;
    }

    public String realmGet$endTime() {
        return endTime;
    }

    public void realmSet$endTime(String value) {
        this.endTime = value;
    }

    public String realmGet$endsOn() {
        return endsOn;
    }

    public void realmSet$endsOn(String value) {
        this.endsOn = value;
    }

    public String realmGet$id() {
        return id;
    }

    public void realmSet$id(String value) {
        this.id = value;
    }

    public boolean realmGet$isNew() {
        return isNew;
    }

    public boolean realmGet$isOfficial() {
        return isOfficial;
    }

    public void realmSet$isOfficial(boolean value) {
        this.isOfficial = value;
    }

    public boolean realmGet$isPopup() {
        return isPopup;
    }

    public void realmSet$isPopup(boolean value) {
        this.isPopup = value;
    }

    public String realmGet$lastDayNotificationMessage() {
        return lastDayNotificationMessage;
    }

    public void realmSet$lastDayNotificationMessage(String value) {
        this.lastDayNotificationMessage = value;
    }

    public String realmGet$lastDayNotificationTitle() {
        return lastDayNotificationTitle;
    }

    public void realmSet$lastDayNotificationTitle(String value) {
        this.lastDayNotificationTitle = value;
    }

    public String realmGet$notification() {
        return notification;
    }

    public void realmSet$notification(String value) {
        this.notification = value;
    }

    /**
     * Returns the list object itself, so changes made to it change this challenge's reminders.
     */
    public RealmList<ChallengeReminder> realmGet$reminders() {
        return reminders;
    }

    public void realmSet$reminders(RealmList<ChallengeReminder> value) {
        this.reminders = value;
    }

    public int realmGet$requiredBadges() {
        return requiredBadges;
    }

    public void realmSet$requiredBadges(int value) {
        this.requiredBadges = value;
    }

    public int realmGet$requiredGoals() {
        return requiredGoals;
    }

    public void realmSet$requiredGoals(int value) {
        this.requiredGoals = value;
    }

    public int realmGet$requiredStreakDays() {
        return requiredStreakDays;
    }

    public void realmSet$requiredStreakDays(int value) {
        this.requiredStreakDays = value;
    }

    public boolean realmGet$startAnytime() {
        return startAnytime;
    }

    public String realmGet$startColor() {
        return startColor;
    }

    public void realmSet$startColor(String value) {
        this.startColor = value;
    }

    public String realmGet$startNotificationMessage() {
        return startNotificationMessage;
    }

    public void realmSet$startNotificationMessage(String value) {
        this.startNotificationMessage = value;
    }

    public String realmGet$startNotificationTitle() {
        return startNotificationTitle;
    }

    public void realmSet$startNotificationTitle(String value) {
        this.startNotificationTitle = value;
    }

    public String realmGet$startTime() {
        return startTime;
    }

    public void realmSet$startTime(String value) {
        this.startTime = value;
    }

    public String realmGet$startsOn() {
        return startsOn;
    }

    public void realmSet$startsOn(String value) {
        this.startsOn = value;
    }

    public String realmGet$title() {
        return title;
    }

    public void realmSet$title(String value) {
        this.title = value;
    }

    public String realmGet$twoDayNotificationMessage() {
        return twoDayNotificationMessage;
    }

    public void realmSet$twoDayNotificationMessage(String value) {
        this.twoDayNotificationMessage = value;
    }

    public String realmGet$twoDayNotificationTitle() {
        return twoDayNotificationTitle;
    }

    public void realmSet$twoDayNotificationTitle(String value) {
        this.twoDayNotificationTitle = value;
    }
}
