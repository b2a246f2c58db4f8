/*
 * Wraps one private SharedPreferences file with typed getters and setters for sign-in data,
 * notification switches, prompt times, onboarding flags and food-group counters. Private helpers
 * do every write: each opens its own editor and commits it with apply(), and dates go through
 * dateTime and setDateTime as millisecond longs. Getters give defaults for absent keys: the three
 * reminder and notification switches read true, other flags false, counters 0, strings and dates
 * null.
 */
package gov.weltevel.startsimple.libs;

import android.content.Context;
import android.content.SharedPreferences;

import org.joda.time.DateTime;

/**
 * The app's settings and small state, kept in SharedPreferences. Times are stored as epoch
 * milliseconds; a missing key reads as null ("never").
 */
public class Preferences {
    /**
     * The file all keys below live in; a new name would make existing installs start from
     * defaults.
     */
    private static final String NAME = "start_simple";

    /**
     * Key names as stored on disk; renaming one loses the value saved under the old name.
     */
    private static final String USER_ID = "user_id";
    private static final String ACCESS_TOKEN = "access_token";
    private static final String REFRESH_TOKEN = "refresh_token";
    private static final String TOKEN_EXPIRES_AT = "token_expires_at";
    private static final String NOTIFICATIONS_ENABLED = "notifications_enabled";
    private static final String DAILY_REMINDERS_ENABLED = "daily_reminders_enabled";
    private static final String CHALLENGE_REMINDERS_ENABLED = "challenge_reminders_enabled";
    private static final String LAST_YESTERDAY_REMINDER = "last_yesterday_reminder";
    private static final String DEEP_LINK_QUIZ_CODE = "deep_link_quiz_code";
    private static final String PROGRESS_VISITED_AT = "progress_visited_at";
    private static final String REGISTRATION_PROMPTED_AT = "registration_prompted_at";
    private static final String REGISTRATION_REMINDER_DISABLED = "registration_reminder_disabled";
    private static final String QUIZ_PROMPTED_AT = "quiz_prompted_at";
    private static final String QUIZ_LEVELS_PROMPTED_AT = "quiz_levels_prompted_at";
    private static final String QUIZ_REMINDER_DISABLED = "quiz_reminder_disabled";
    private static final String ONBOARDED = "onboarded";
    private static final String DAIRY_DISCLAIMER_DISMISSED = "dairy_disclaimer_dismissed";
    private static final String SHOWN_NINE_YEAR_BIRTHDAY = "shown_nine_year_birthday";
    private static final String EMPTY_FRUIT = "empty_fruit";
    private static final String EMPTY_VEGETABLES = "empty_vegetables";
    private static final String EMPTY_GRAINS = "empty_grains";
    private static final String EMPTY_PROTEIN_FOODS = "empty_protein_foods";
    private static final String EMPTY_DAIRY = "empty_dairy";

    private final SharedPreferences preferences;

    public Preferences(Context context) {
        preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    private DateTime dateTime(String key) {
        // contains() is checked first because getLong needs a default; without it a missing key
        // would read as epoch 0 (1970) instead of null.
        return preferences.contains(key) ? new DateTime(preferences.getLong(key, 0)) : null;
    }

    private void setDateTime(String key, DateTime value) {
        // Null removes the key, so the next read gives null again rather than a stored 0.
        if (value == null) {
            preferences.edit().remove(key).apply();
        } else {
            // Only the milliseconds are kept, not the zone; the DateTime read back is in the
            // default zone.
            preferences.edit().putLong(key, value.getMillis()).apply();
        }
    }

    private void setString(String key, String value) {
        // Each write starts its own editor and apply() returns at once; putString with a null
        // value removes the key, so a null setter argument clears it.
        preferences.edit().putString(key, value).apply();
    }

    private void setBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    private void setInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    /* USER AND TOKENS */

    public String userId() {
        // Null when no user id is saved.
        return preferences.getString(USER_ID, null);
    }

    public void setUserId(String userId) {
        setString(USER_ID, userId);
    }

    public void setAccessToken(String accessToken) {
        setString(ACCESS_TOKEN, accessToken);
    }

    public String refreshToken() {
        return preferences.getString(REFRESH_TOKEN, null);
    }

    public void setRefreshToken(String refreshToken) {
        setString(REFRESH_TOKEN, refreshToken);
    }

    /**
     * Null clears the stored expiry, as with every date setter here.
     */
    public void setTokenExpiresAt(DateTime expiresAt) {
        setDateTime(TOKEN_EXPIRES_AT, expiresAt);
    }

    /* NOTIFICATIONS */

    public boolean areNotificationsEnabled() {
        // Defaults to true: notifications are on until turned off.
        return preferences.getBoolean(NOTIFICATIONS_ENABLED, true);
    }

    public void setNotificationsEnabled(boolean enabled) {
        setBoolean(NOTIFICATIONS_ENABLED, enabled);
    }

    public boolean areDailyRemindersEnabled() {
        // Also on by default.
        return preferences.getBoolean(DAILY_REMINDERS_ENABLED, true);
    }

    public void setDailyRemindersEnabled(boolean enabled) {
        setBoolean(DAILY_REMINDERS_ENABLED, enabled);
    }

    public boolean areChallengeRemindersEnabled() {
        // Also on by default.
        return preferences.getBoolean(CHALLENGE_REMINDERS_ENABLED, true);
    }

    public void setChallengeRemindersEnabled(boolean enabled) {
        setBoolean(CHALLENGE_REMINDERS_ENABLED, enabled);
    }

    public DateTime lastYesterdayReminder() {
        // Null when no time is stored.
        return dateTime(LAST_YESTERDAY_REMINDER);
    }

    /* PROMPTS AND FIRST VISITS */

    public String deepLinkQuizCode() {
        // Null when no code is stored.
        return preferences.getString(DEEP_LINK_QUIZ_CODE, null);
    }

    public void setDeepLinkQuizCode(String code) {
        setString(DEEP_LINK_QUIZ_CODE, code);
    }

    public DateTime progressVisitedAt() {
        // Getter and setter share this name and differ only by the argument.
        return dateTime(PROGRESS_VISITED_AT);
    }

    public void progressVisitedAt(DateTime visitedAt) {
        setDateTime(PROGRESS_VISITED_AT, visitedAt);
    }

    public DateTime registrationPromptedAt() {
        return dateTime(REGISTRATION_PROMPTED_AT);
    }

    public void registrationPromptedAt(DateTime promptedAt) {
        setDateTime(REGISTRATION_PROMPTED_AT, promptedAt);
    }

    public boolean isRegistrationReminderDisabled() {
        // False until the key is stored.
        return preferences.getBoolean(REGISTRATION_REMINDER_DISABLED, false);
    }

    public DateTime quizPromptedAt() {
        return dateTime(QUIZ_PROMPTED_AT);
    }

    public void quizPromptedAt(DateTime promptedAt) {
        setDateTime(QUIZ_PROMPTED_AT, promptedAt);
    }

    public DateTime quizLevelsPromptedAt() {
        return dateTime(QUIZ_LEVELS_PROMPTED_AT);
    }

    public void quizLevelsPromptedAt(DateTime promptedAt) {
        setDateTime(QUIZ_LEVELS_PROMPTED_AT, promptedAt);
    }

    public boolean isQuizReminderDisabled() {
        return preferences.getBoolean(QUIZ_REMINDER_DISABLED, false);
    }

    public void setQuizReminderDisabled(boolean disabled) {
        setBoolean(QUIZ_REMINDER_DISABLED, disabled);
    }

    public boolean isOnboarded() {
        // False until setOnboarded(true).
        return preferences.getBoolean(ONBOARDED, false);
    }

    public void setOnboarded(boolean onboarded) {
        setBoolean(ONBOARDED, onboarded);
    }

    public boolean isDairyDisclaimerDismissed() {
        return preferences.getBoolean(DAIRY_DISCLAIMER_DISMISSED, false);
    }

    public void setDairyDisclaimerDismissed(boolean dismissed) {
        setBoolean(DAIRY_DISCLAIMER_DISMISSED, dismissed);
    }

    public DateTime wasShownNineYearBirthdayAt() {
        // Returns a time, not a flag: null means it was never shown.
        return dateTime(SHOWN_NINE_YEAR_BIRTHDAY);
    }

    public void setShownNineYearBirthday(DateTime shownAt) {
        setDateTime(SHOWN_NINE_YEAR_BIRTHDAY, shownAt);
    }

    /* EMPTY FOOD GROUP COUNTERS */

    public int emptyFruit() {
        // Counts start at 0; the setters overwrite rather than add, so a caller reads, changes and
        // writes the count back.
        return preferences.getInt(EMPTY_FRUIT, 0);
    }

    public void setEmptyFruit(int count) {
        setInt(EMPTY_FRUIT, count);
    }

    public int emptyVegetables() {
        return preferences.getInt(EMPTY_VEGETABLES, 0);
    }

    public void setEmptyVegetables(int count) {
        setInt(EMPTY_VEGETABLES, count);
    }

    public int emptyGrains() {
        return preferences.getInt(EMPTY_GRAINS, 0);
    }

    public void setEmptyGrains(int count) {
        setInt(EMPTY_GRAINS, count);
    }

    public int emptyProteinFoods() {
        return preferences.getInt(EMPTY_PROTEIN_FOODS, 0);
    }

    public void setEmptyProteinFoods(int count) {
        setInt(EMPTY_PROTEIN_FOODS, count);
    }

    public int emptyDairy() {
        return preferences.getInt(EMPTY_DAIRY, 0);
    }

    public void setEmptyDairy(int count) {
        setInt(EMPTY_DAIRY, count);
    }
}
