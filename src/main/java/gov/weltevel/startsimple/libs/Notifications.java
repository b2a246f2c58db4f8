/*
 * Keeps the app's reminder alarms in step with the user's settings and stored data. For each
 * reminder kind it finds the current user's pending Reminder rows, cancels their AlarmManager
 * alarms and deletes the rows. Then, if the preferences and store data allow, it saves a new
 * Reminder and sets an RTC_WAKEUP alarm that broadcasts to AlarmReceiver with type, title and body
 * extras. The constructor runs scheduleNotifications, which chains the weekly, one-off and
 * challenge schedulers; the yesterday, three-day, idle and clear methods are public entry points
 * called separately. Each PendingIntent's request code is the hash of the stored reminder id, or
 * for challenges of the reminder type string, so a later pass can rebuild an equal PendingIntent
 * and cancel it.
 */
package gov.weltevel.startsimple.libs;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import gov.weltevel.startsimple.SSApplication;
import gov.weltevel.startsimple.models.Challenge;
import gov.weltevel.startsimple.models.ChallengeReminder;
import gov.weltevel.startsimple.models.FoodGroup;
import gov.weltevel.startsimple.models.Goal;
import gov.weltevel.startsimple.models.Reminder;
import gov.weltevel.startsimple.models.Selection;
import gov.weltevel.startsimple.models.User;
import gov.weltevel.startsimple.services.AlarmReceiver;

import io.realm.RealmResults;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.Seconds;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import timber.log.Timber;

/**
 * Holds no reminder state of its own: pending reminders live in the Store, and each scheduling
 * method clears the pending rows of the types it is about to write before writing new ones.
 */
public class Notifications {

  /**
   * Source of preferences(), which gives the user id and the notification toggles; they are read
   * afresh inside every method, so a settings change takes effect on the next call.
   */
  private final SSApplication application;
  /**
   * Application-level context taken from the given application; every Intent and PendingIntent in
   * this class is built with it.
   */
  private final Context context;
  /**
   * Alarms set through this service outlive this object, so they can only be removed later by
   * cancelling with an equal PendingIntent (same request code and target class).
   */
  private final AlarmManager alarmManager;

  /**
   * Construction has a side effect: it immediately cancels and reschedules everything
   * scheduleNotifications covers, so preferences and the Store must already be usable when this
   * runs.
   */
  public Notifications(SSApplication application) {
    this.application = application;
    this.context = application.getApplicationContext();
    this.alarmManager = (AlarmManager)this.context.getSystemService(Context.ALARM_SERVICE);

    this.scheduleNotifications();
  }

  /**
   * The weekly, birthday and anniversary steps cancel their pending alarms before checking the
   * notification toggles, so running this after notifications are switched off removes those
   * alarms instead of leaving them set.
   */
  public void scheduleNotifications() {
    Timber.d("--- schedule notifications ---");
    this.scheduleTestNotification();
    this.scheduleMondayNotification();
    this.scheduleTuesdayNotification();
    this.scheduleMorningNotifications();
    this.scheduleTwoWeeksNotification();
    this.scheduleChallengeNotifications();
    this.scheduleNinthBirthdayNotification();
    this.scheduleAnniversaryBadgeNotification();
  }

  // Cancels the test alarm (request code 0) if one is still registered
  private void scheduleTestNotification() {
    Intent intent = new Intent(context, AlarmReceiver.class);
    intent.putExtra("gov.weltevel.startsimple.title", "test");
    intent.putExtra("gov.weltevel.startsimple.body", "test");

    PendingIntent pending;
    // FLAG_IMMUTABLE exists only from API 23 (M), so older releases get FLAG_UPDATE_CURRENT alone;
    // the same version split repeats for every PendingIntent in this class.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      // needs FLAG_IMMUTABLE.
      pending = PendingIntent.getBroadcast(context,
          0, new Intent(context, AlarmReceiver.class),
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
      );
    } else {
      pending = PendingIntent.getBroadcast(context,
          0, new Intent(context, AlarmReceiver.class),
          PendingIntent.FLAG_UPDATE_CURRENT
      );
    }

    // Request code 0 with a plain AlarmReceiver intent identifies the alarm; Android matches
    // PendingIntents on request code and intent target but not on extras, so a bare intent is
    // enough to cancel it.
    if (pending != null) {
      alarmManager.cancel(pending);
    }
  }

  // This schedules an alarm for the upcoming monday at 9am
  private void scheduleMondayNotification() {
    Timber.d("schedule monday reminder");
    String userId = application.preferences().userId();
    // Reminders are keyed by user id, so without one neither cancellation nor scheduling happens.
    if (userId == null) return;

    Store store = new Store();

    // First cancel any pending monday reminders
    RealmResults<Reminder> reminders = store.pendingReminders(userId, "monday");
    // Each stored reminder's id is hashed to the same request code it was scheduled with further
    // down, which is what lets cancel find that exact alarm.
    for (Reminder reminder: reminders) {
      PendingIntent pending;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        // needs FLAG_IMMUTABLE.
        pending = PendingIntent.getBroadcast(context,
            reminder.realmGet$id().hashCode(), new Intent(context, AlarmReceiver.class),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
      } else {
        pending = PendingIntent.getBroadcast(context,
            reminder.realmGet$id().hashCode(), new Intent(context, AlarmReceiver.class),
            PendingIntent.FLAG_UPDATE_CURRENT
        );
      }

      Timber.d("cancel monday reminder: %s", reminder.realmGet$id());

      if (pending != null) {
        Timber.d("found reminder to cancel");
        this.alarmManager.cancel(pending);
      }
    }
    // The rows are deleted right after their alarms are cancelled, before the toggle check below
    // decides whether a new one is added.
    store.deletePendingReminders(reminders);

    // The check comes after the cleanup, so with notifications off the old Monday alarm is removed
    // and none is set.
    if (!application.preferences().areNotificationsEnabled()) {
      Timber.d("reminders are not enabled");
      return;
    }

    // A fresh random id per pass becomes the stored Reminder's id and, through hashCode, the
    // PendingIntent request code that later cancellation recomputes.
    String reminderId = UUID.randomUUID().toString();

    // These extras travel with the broadcast to AlarmReceiver when the alarm fires.
    Intent intent = new Intent(context, AlarmReceiver.class);
    intent.putExtra("gov.weltevel.startsimple.reminder_type", "monday");
    intent.putExtra("gov.weltevel.startsimple.title", "Start Simple with MyPlate");
    intent.putExtra("gov.weltevel.startsimple.body", "Start your week off right by selecting simple daily food group goals!");
    PendingIntent pendingIntent = null;

    // With FLAG_UPDATE_CURRENT, if a PendingIntent with this request code and target already
    // exists, its extras are replaced with these instead of a second one being made.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      // needs FLAG_IMMUTABLE.
      pendingIntent = PendingIntent.getBroadcast(context,
          reminderId.hashCode(),
          intent,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    } else {
      pendingIntent = PendingIntent.getBroadcast(context,
          reminderId.hashCode(),
          intent,
          PendingIntent.FLAG_UPDATE_CURRENT);
    }

    // Joda LocalDate in the default time zone; getDayOfWeek uses ISO numbering, 1 for Monday
    // through 7 for Sunday.
    LocalDate date = new LocalDate();
    int today = date.getDayOfWeek();
    int monday = 1;
    int interval = monday - today;
    // if it's monday or later this week then schedule to next week's monday
    if (today >= monday) {
      // Every ISO day number is at least 1, so this branch always runs: Wednesday (3) gives 8−3=5
      // days ahead, Sunday (7) gives 1, and Monday itself (1) gives 7, the following Monday.
      interval = 8 - today;
    }
    // Midnight at the start of that Monday, used as the date key for the selection lookup.
    DateTime nextMonday = date.plusDays(interval).toDateTimeAtStartOfDay();
    RealmResults<Selection> selections = store.activeSelections(userId, nextMonday);
    // If the user already has active selections for that Monday the reminder is skipped; the old
    // one was cancelled above, so no Monday alarm is left set.
    if (selections.size() > 0) {
      Timber.d("already have selections for monday reminder");
      return;
    }
    // 9:00:00.000 local time on the chosen Monday, between 1 and 7 days from today.
    DateTime foreverLater = nextMonday.withTime(9, 0, 0, 0);
    Reminder reminder = new Reminder(
      reminderId,
      userId,
      "Start Simple with MyPlate",
      "Start your week off right by selecting simple daily food group goals!",
      "monday",
        foreverLater.toDate());
    // The row is saved before the alarm is set, so the next pass can find it by type and cancel
    // the alarm through its id.
    store.addReminder(reminder);
    Timber.d("set reminder id %s for %s", reminderId, foreverLater);
    // set() takes wall-clock time with RTC_WAKEUP and may wake the device; from API 19 the system
    // may deliver it somewhat later than the exact moment.
    alarmManager.set(AlarmManager.RTC_WAKEUP, foreverLater.getMillis(), pendingIntent);
    store.close();
  }

  // This schedules an alarm for the upcoming tuesday at 9am
  private void scheduleTuesdayNotification() {
    String userId = application.preferences().userId();
    if (userId == null) return;

    Store store = new Store();

    // First cancel any pending tuesday reminders
    RealmResults<Reminder> reminders = store.pendingReminders(userId, "tuesday");
    // Same cancellation as the Monday reminder: the hash of each stored id rebuilds the request
    // code used when the alarm was set.
    for (Reminder reminder: reminders) {
      PendingIntent pending;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        // needs FLAG_IMMUTABLE.
        pending = PendingIntent.getBroadcast(context,
            reminder.realmGet$id().hashCode(), new Intent(context, AlarmReceiver.class),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
      } else {
        pending = PendingIntent.getBroadcast(context,
            reminder.realmGet$id().hashCode(), new Intent(context, AlarmReceiver.class),
            PendingIntent.FLAG_UPDATE_CURRENT
        );
      }

      if (pending != null) {
        this.alarmManager.cancel(pending);
      }
    }
    store.deletePendingReminders(reminders);

    // Only the global notification switch gates this reminder; the separate daily-reminder switch
    // applies to the morning reminders.
    if (!application.preferences().areNotificationsEnabled()) return;

    String reminderId = UUID.randomUUID().toString();

    Intent intent = new Intent(context, AlarmReceiver.class);
    intent.putExtra("gov.weltevel.startsimple.reminder_type", "tuesday");
    intent.putExtra("gov.weltevel.startsimple.title", "Start Simple with MyPlate");
    // Same title as the Monday reminder but a different body; the type extra tuesday keeps the two
    // apart.
    intent.putExtra("gov.weltevel.startsimple.body", "You haven't set any simple food group goals this week. Set goals now!");
    PendingIntent pendingIntent = null;

    // PENDIND INTENT
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      // needs FLAG_IMMUTABLE.
      pendingIntent = PendingIntent.getBroadcast(context,
          reminderId.hashCode(),
          intent,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    } else {
      pendingIntent = PendingIntent.getBroadcast(context,
          reminderId.hashCode(),
          intent,
          PendingIntent.FLAG_UPDATE_CURRENT);
    }

    LocalDate date = new LocalDate();
    int today = date.getDayOfWeek();
    int tuesday = 2;
    // Only Monday keeps this first value: 2−1=1 day ahead.
    int interval = tuesday - today;
    // if it's tuesday or later this week then schedule to next week's tuesday
    if (today >= tuesday) {
      // Tuesday (2) gives 7, Friday (5) gives 4 and Sunday (7) gives 2, always landing on the
      // Tuesday after today.
      interval = 9 - today;
    }
    DateTime nextTuesday = date.plusDays(interval).toDateTimeAtStartOfDay();
    RealmResults<Selection> selections = store.activeSelections(userId, nextTuesday);
    // Any active selection for that Tuesday suppresses the reminder, the same rule as for Monday.
    if (selections.size() > 0) return;
    DateTime foreverLater = nextTuesday.withTime(9, 0, 0, 0);
    Reminder reminder = new Reminder(
        reminderId,
        userId,
        "Start Simple with MyPlate",
        "You haven't set any simple food group goals this week. Set goals now!",
        "tuesday",
        foreverLater.toDate());
    store.addReminder(reminder);
    // Fires at 9:00 on the chosen Tuesday, as built just above.
    alarmManager.set(AlarmManager.RTC_WAKEUP, foreverLater.getMillis(), pendingIntent);
    store.close();
  }

  // Wednesday - sunday, remind user to complete selected food groups
  private void scheduleMorningNotifications() {
    // Day numbers follow Joda's ISO scheme (3 Wednesday through 7 Sunday); each call handles its
    // own reminder type, so skipping one day does not affect the others.
    this.scheduleMorningNotification("wednesday_morning", 3);
    this.scheduleMorningNotification("thursday_morning", 4);
    this.scheduleMorningNotification("friday_morning", 5);
    this.scheduleMorningNotification("saturday_morning", 6);
    this.scheduleMorningNotification("sunday_morning", 7);
  }

  /**
   * Cancels one weekday's pending morning alarms. If both the global and the daily toggles are on
   * and the target day has no finished completions, it then sets a 9:00 alarm on the next
   * occurrence of dayOfWeek.
   */
  private void scheduleMorningNotification(String reminderType, int dayOfWeek) {
    String userId = application.preferences().userId();
    if (userId == null) return;

    Store store = new Store();

    // First cancel any pending morning reminders
    RealmResults<Reminder> reminders = store.pendingReminders(userId, reminderType);
    // Pending rows are looked up by this weekday's own type, so one call clears only its own day's
    // alarms.
    for (Reminder reminder: reminders) {
      PendingIntent pending;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        // needs FLAG_IMMUTABLE.
        pending = PendingIntent.getBroadcast(context,
            reminder.realmGet$id().hashCode(), new Intent(context, AlarmReceiver.class),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
      } else {
        pending = PendingIntent.getBroadcast(context,
            reminder.realmGet$id().hashCode(), new Intent(context, AlarmReceiver.class),
            PendingIntent.FLAG_UPDATE_CURRENT
        );
      }

      if (pending != null) {
        this.alarmManager.cancel(pending);
      }
    }
    store.deletePendingReminders(reminders);

    if (!this.application.preferences().areNotificationsEnabled()) return;
    // Morning reminders need both switches; with either one off only the cleanup above takes
    // effect.
    if (!this.application.preferences().areDailyRemindersEnabled()) return;

    String reminderId = UUID.randomUUID().toString();

    Intent intent = new Intent(this.context, AlarmReceiver.class);
    // The type extra is the weekday-specific string passed in, e.g. friday_morning, while title
    // and body are the same for all five days.
    intent.putExtra("gov.weltevel.startsimple.reminder_type", reminderType);
    intent.putExtra("gov.weltevel.startsimple.title", "Start Simple with MyPlate");
    intent.putExtra("gov.weltevel.startsimple.body", "Remember to complete your food group goals today!");
    PendingIntent pendingIntent = null;

    // PENDIND INTENT
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      // needs FLAG_IMMUTABLE.
      pendingIntent = PendingIntent.getBroadcast(this.context,
          reminderId.hashCode(),
          intent,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    } else {
      pendingIntent = PendingIntent.getBroadcast(this.context,
          reminderId.hashCode(),
          intent,
          PendingIntent.FLAG_UPDATE_CURRENT);
    }

    LocalDate date = new LocalDate();
    int today = date.getDayOfWeek();
    // Later days this week keep this value, e.g. Monday (1) to Wednesday (3) is 3−1=2 days ahead.
    int interval = dayOfWeek - today;
    // if that day has already come this week then schedule to next week
    if (today >= dayOfWeek) {
      // Same-day or past days roll to next week: for Wednesday (3) seen on Friday (5) it is
      // 7+3−5=5 days ahead, and on Wednesday itself it is 7.
      interval = 7 + dayOfWeek - today;
    }
    DateTime nextDate = date.plusDays(interval).toDateTimeAtStartOfDay();
    // Any finished completion recorded for the target date skips the reminder; the old alarm was
    // already cancelled, so none remains for that day.
    if (store.finishedCompletions(userId, nextDate).size() > 0) return;
    DateTime foreverLater = nextDate.withTime(9, 0, 0, 0);
    Reminder reminder = new Reminder(
        reminderId,
        userId,
        "Start Simple with MyPlate",
        "Remember to complete your food group goals today!",
        reminderType,
        foreverLater.toDate());
    store.addReminder(reminder);
    this.alarmManager.set(AlarmManager.RTC_WAKEUP, foreverLater.getMillis(), pendingIntent);
    store.close();
  }

  // Cancels any pending idle reminders
  public void scheduleIdleNotification() {
    String userId = application.preferences().userId();
    if (userId == null) return;

    Store store = new Store();

    // First cancel any pending idle reminders
    RealmResults<Reminder> reminders = store.pendingReminders(userId, "idle");
    // Uses the same id-hash request code as the other kinds; after the cleanup nothing is
    // scheduled in its place.
    for (Reminder reminder: reminders) {
      PendingIntent pending;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        // needs FLAG_IMMUTABLE.
        pending = PendingIntent.getBroadcast(context,
            reminder.realmGet$id().hashCode(), new Intent(context, AlarmReceiver.class),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
      } else {
        pending = PendingIntent.getBroadcast(context,
            reminder.realmGet$id().hashCode(), new Intent(context, AlarmReceiver.class),
            PendingIntent.FLAG_UPDATE_CURRENT
        );
      }

      if (pending != null) {
        this.alarmManager.cancel(pending);
      }
    }
    store.deletePendingReminders(reminders);

    store.close();
  }

  // This schedules an alarm for 2 weeks from now at 9am
  public void scheduleTwoWeeksNotification() {
    String userId = application.preferences().userId();
    if (userId == null) return;

    Store store = new Store();

    // First cancel any pending two weeks reminders
    RealmResults<Reminder> reminders = store.pendingReminders(userId, "two_weeks");
    for (Reminder reminder: reminders) {
      PendingIntent pending;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        // needs FLAG_IMMUTABLE.
        pending = PendingIntent.getBroadcast(context,
            reminder.realmGet$id().hashCode(), new Intent(context, AlarmReceiver.class),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
      } else {
        pending = PendingIntent.getBroadcast(context,
            reminder.realmGet$id().hashCode(), new Intent(context, AlarmReceiver.class),
            PendingIntent.FLAG_UPDATE_CURRENT
        );
      }

      if (pending != null) {
        this.alarmManager.cancel(pending);
      }
    }
    // Cleared on every call, so each call restarts the countdown below instead of keeping an
    // older, earlier alarm.
    store.deletePendingReminders(reminders);

    // With notifications off, the cancellation above is the only effect.
    if (!application.preferences().areNotificationsEnabled()) return;

    String reminderId = UUID.randomUUID().toString();

    Intent intent = new Intent(context, AlarmReceiver.class);
    intent.putExtra("gov.weltevel.startsimple.reminder_type", "two_weeks");
    intent.putExtra("gov.weltevel.startsimple.title", "Start Simple with MyPlate");
    intent.putExtra("gov.weltevel.startsimple.body", "Today is a great day to start a healthy routine. Start Simple with MyPlate today!");
    PendingIntent pendingIntent = null;

    // PENDIND INTENT
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      // needs FLAG_IMMUTABLE.
      pendingIntent = PendingIntent.getBroadcast(context,
          reminderId.hashCode(),
          intent,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    } else {
      pendingIntent = PendingIntent.getBroadcast(context,
          reminderId.hashCode(),
          intent,
          PendingIntent.FLAG_UPDATE_CURRENT);
    }

    // Because scheduleNotifications runs this each time and the previous alarm is cancelled first,
    // every run pushes the reminder out again; it only fires after about two weeks without another
    // run.
    DateTime twoWeeksLater = new DateTime().plusDays(14);
    // The time is reset to 9:00 on the day 14 days ahead: called at 15:00 it fires 13 days 18
    // hours later, called at 08:00 it fires 14 days 1 hour later.
    DateTime foreverLater = twoWeeksLater.withTime(9, 0, 0, 0);
    Reminder reminder = new Reminder(
        reminderId,
        userId,
        "Start Simple with MyPlate",
        "Today is a great day to start a healthy routine. Start Simple with MyPlate today!",
        "two_weeks",
            foreverLater.toDate());
    // Stored with type two_weeks, which the cleanup at the top of this method looks for on the
    // next call.
    store.addReminder(reminder);
    alarmManager.set(AlarmManager.RTC_WAKEUP, foreverLater.getMillis(), pendingIntent);
    store.close();
  }

  // Set a reminder for the next day if the user hasn't logged all their goals
  public void scheduleYesterdayNotification() {
    String userId = application.preferences().userId();
    if (userId == null) return;

    Store store = new Store();

    // First cancel any pending yesterday reminders
    RealmResults<Reminder> reminders = store.pendingReminders(userId, "yesterday");
    for (Reminder reminder: reminders) {
      PendingIntent pending;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        // needs FLAG_IMMUTABLE.
        pending = PendingIntent.getBroadcast(context,
            reminder.realmGet$id().hashCode(), new Intent(context, AlarmReceiver.class),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
      } else {
        pending = PendingIntent.getBroadcast(context,
            reminder.realmGet$id().hashCode(), new Intent(context, AlarmReceiver.class),
            PendingIntent.FLAG_UPDATE_CURRENT
        );
      }
      if (pending != null) {
        this.alarmManager.cancel(pending);
      }
    }
    // Any earlier yesterday alarm is gone before the weekly limit is checked, so a limited call
    // still clears it.
    store.deletePendingReminders(reminders);

    if (!application.preferences().areNotificationsEnabled()) return;

    // don't schedule multiple yesterday reminders within the same week
    DateTime now = new DateTime();
    // The time of the last yesterday reminder comes from preferences; a null value means none is
    // on record and the weekly limit is skipped.
    DateTime lastYesterday = application.preferences().lastYesterdayReminder();
    if (lastYesterday != null) {
      Seconds seconds = Seconds.secondsBetween(lastYesterday, now);
      // 604800 seconds is 7×24×3600, one week: with the last yesterday reminder 3 days ago (259200
      // s) nothing is scheduled, while after 8 days scheduling goes ahead.
      if (seconds.getSeconds() < 604800) {
        return;
      }
    }

    String reminderId = UUID.randomUUID().toString();

    Intent intent = new Intent(context, AlarmReceiver.class);
    intent.putExtra("gov.weltevel.startsimple.reminder_type", "yesterday");
    intent.putExtra("gov.weltevel.startsimple.title", "Start Simple with MyPlate");
    intent.putExtra("gov.weltevel.startsimple.body", "Forgot to check off your goals from yesterday? You can do it now!");
    PendingIntent pendingIntent;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      // needs FLAG_IMMUTABLE.
      pendingIntent = PendingIntent.getBroadcast(context,
          reminderId.hashCode(),
          intent,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    } else {
      pendingIntent = PendingIntent.getBroadcast(context,
          reminderId.hashCode(),
          intent,
          PendingIntent.FLAG_UPDATE_CURRENT);
    }

    // Check if today has selections and no completed actions
    DateTime todayAtStartOfDay = now.withTimeAtStartOfDay();
    // The current day is checked, not the previous one: if today has active selections but no
    // finished completion, tomorrow's reminder asks about goals that will then be yesterday's.
    boolean hasYesterdaySelections = store.activeSelections(userId, todayAtStartOfDay).size() > 0;
    boolean hasYesterdayFinishedActions = store.finishedCompletions(userId, todayAtStartOfDay).size() > 0;
    if (hasYesterdaySelections && !hasYesterdayFinishedActions) {
      // Reminder for tomorrow at 9am
      DateTime tomorrowNine = now.plusDays(1).withTime(9, 0, 0, 0);

      Reminder reminder = new Reminder(
              reminderId,
              userId,
              "Start Simple with MyPlate",
              "Forgot to check off your goals from yesterday? You can do it now!",
              "yesterday",
              tomorrowNine.toDate());
      // Saved under type yesterday so the next call or clearYesterdayNotification can find and
      // cancel it.
      store.addReminder(reminder);
      alarmManager.set(AlarmManager.RTC_WAKEUP, tomorrowNine.getMillis(), pendingIntent);
      store.close();
    }
  }

  // Cancel any pending yesterday reminders
  public void clearYesterdayNotification() {
    String userId = application.preferences().userId();
    if (userId == null) return;

    Store store = new Store();

    // First cancel any pending yesterday reminders
    RealmResults<Reminder> reminders = store.pendingReminders(userId, "yesterday");
    for (Reminder reminder: reminders) {
      PendingIntent pending;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        // needs FLAG_IMMUTABLE.
        pending = PendingIntent.getBroadcast(context,
            reminder.realmGet$id().hashCode(), new Intent(context, AlarmReceiver.class),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
      } else {
        pending = PendingIntent.getBroadcast(context,
            reminder.realmGet$id().hashCode(), new Intent(context, AlarmReceiver.class),
            PendingIntent.FLAG_UPDATE_CURRENT
        );
      }
      if (pending != null) {
        this.alarmManager.cancel(pending);
      }
    }
    store.deletePendingReminders(reminders);
    store.close();
  }

  // Schedule a tips reminder for the goal's food group 3 days from now
  public void scheduleThreeDaysNotification(Goal goal) {
    String userId = application.preferences().userId();
    if (userId == null) return;
    // The type string carries the goal's food group type, so each food group keeps its own pending
    // tips reminder and rescheduling one leaves the others alone.
    String reminderType = "three_days-"+goal.realmGet$foodGroupType();

    Store store = new Store();

    // First cancel any pending three day reminders
    RealmResults<Reminder> reminders = store.pendingReminders(userId, reminderType);
    // Only reminders of this goal's food group type are cancelled here.
    for (Reminder reminder: reminders) {
      PendingIntent pending;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        // needs FLAG_IMMUTABLE.
        pending = PendingIntent.getBroadcast(context,
            reminder.realmGet$id().hashCode(), new Intent(context, AlarmReceiver.class),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
      } else {
        pending = PendingIntent.getBroadcast(context,
            reminder.realmGet$id().hashCode(), new Intent(context, AlarmReceiver.class),
            PendingIntent.FLAG_UPDATE_CURRENT
        );
      }
      if (pending != null) {
        this.alarmManager.cancel(pending);
      }
    }
    store.deletePendingReminders(reminders);

    // With notifications off, the food group's old tips reminder is cancelled and no new one is
    // set.
    if (!application.preferences().areNotificationsEnabled()) return;

    DateTime now = new DateTime();

    // FoodGroup built from the goal's food group type supplies the display title used in the body
    // text.
    FoodGroup foodGroup = new FoodGroup(goal.realmGet$foodGroupType());
    String body = "Check out some helpful tips to get more " + foodGroup.title() + " into your day!";

    String reminderId = UUID.randomUUID().toString();

    Intent intent = new Intent(context, AlarmReceiver.class);
    intent.putExtra("gov.weltevel.startsimple.reminder_type", reminderType);
    intent.putExtra("gov.weltevel.startsimple.title", "Start Simple with MyPlate");
    intent.putExtra("gov.weltevel.startsimple.body", body);
    // The goal id goes into the broadcast as a fourth extra, alongside type, title and body.
    intent.putExtra("gov.weltevel.startsimple.goal", goal.realmGet$id());
    PendingIntent pendingIntent;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      // needs FLAG_IMMUTABLE.
      pendingIntent = PendingIntent.getBroadcast(context,
          reminderId.hashCode(),
          intent,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    } else {
      pendingIntent = PendingIntent.getBroadcast(context,
          reminderId.hashCode(),
          intent,
          PendingIntent.FLAG_UPDATE_CURRENT);
    }

    // A finished completion for this goal today stops scheduling; this runs after the old reminder
    // was cancelled, so completing the goal leaves no tips reminder pending for its food group.
    if (store.finishedCompletions(userId, goal.realmGet$id(), now.withTimeAtStartOfDay()).size() > 0) return;

    // Exactly three days from now with the time of day kept, unlike the 9:00 reminders: called at
    // 18:20 it fires three days later at 18:20.
    DateTime nextDate = now.plusDays(3);
    Reminder reminder = new Reminder(
        reminderId,
        userId,
        "Start Simple with MyPlate",
        body,
        reminderType,
            nextDate.toDate());
    // Both the linked goal object and its id are stored on the reminder row before it is saved.
    reminder.realmSet$goal(goal);
    reminder.realmSet$goalId(goal.realmGet$id());
    store.addReminder(reminder);
    alarmManager.set(AlarmManager.RTC_WAKEUP, nextDate.getMillis(), pendingIntent);
    store.close();
  }

  /**
   * Cancels the pending three-day reminders for the goal's food group; the store is queried with
   * the base type and a FoodGroup instead of the combined type string used by
   * scheduleThreeDaysNotification.
   */
  public void clearThreeDaysNotification(Goal goal) {
    String userId = application.preferences().userId();
    if (userId == null) return;
    FoodGroup foodGroup = new FoodGroup(goal.realmGet$foodGroupType());

    Store store = new Store();

    // First cancel any pending three day reminders
    RealmResults<Reminder> reminders = store.pendingReminders(userId, "three_days", foodGroup);
    for (Reminder reminder: reminders) {
      PendingIntent pending;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        // needs FLAG_IMMUTABLE.
        pending = PendingIntent.getBroadcast(context,
            reminder.realmGet$id().hashCode(), new Intent(context, AlarmReceiver.class),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
      } else {
        pending = PendingIntent.getBroadcast(context,
            reminder.realmGet$id().hashCode(), new Intent(context, AlarmReceiver.class),
            PendingIntent.FLAG_UPDATE_CURRENT
        );
      }
      if (pending != null) {
        this.alarmManager.cancel(pending);
      }
    }
    store.deletePendingReminders(reminders);

    store.close();
  }

  // Schedules start, generic, two day, last day and end reminders for every challenge
  public void scheduleChallengeNotifications() {
    Timber.d("scheduling challenge notifications");
    String userId = application.preferences().userId();
    if (userId == null) return;

    Store store = new Store();

    // The same challenge list feeds the five loops below, so each reminder kind is handled in its
    // own pass over all challenges.
    List<Challenge> challenges = store.challenges();

    for (Challenge challenge: challenges) {
      // For challenge alarms the type string, not a random id, is the request code source; it is
      // the same on every pass, so the cleanup can rebuild the code from the stored reminderType.
      String reminderId = challenge.realmGet$id() + "-start";

      RealmResults<Reminder> reminders = store.pendingReminders(userId, reminderId);

      for (Reminder reminder: reminders) {
        PendingIntent pending;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          // needs FLAG_IMMUTABLE.
          pending = PendingIntent.getBroadcast(context,
              reminder.realmGet$reminderType().hashCode(), new Intent(context, AlarmReceiver.class),
              PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
          );
        } else {
          pending = PendingIntent.getBroadcast(context,
              reminder.realmGet$reminderType().hashCode(), new Intent(context, AlarmReceiver.class),
              PendingIntent.FLAG_UPDATE_CURRENT
          );
        }

        if (pending != null) {
          this.alarmManager.cancel(pending);
        }
      }

      store.deletePendingReminders(reminders);

      LocalDateTime startsAt = challenge.startsAt();

      Timber.d("challenge start anytime: %s", challenge.realmGet$startAnytime());
      Timber.d("challenge type: %s", challenge.realmGet$challengeType());
      Timber.d("challenge has started: %s", challenge.hasStarted());
      Timber.d("challenge starts at: %s", startsAt);
      // Challenges that start anytime or have no usable type get no dated reminders; this check
      // comes after the cleanup, so such a challenge also loses any old start alarm.
      if (challenge.realmGet$startAnytime() || challenge.realmGet$challengeType() == null || challenge.realmGet$challengeType().equals("undefined")) continue;
      // Start reminders are only for challenges that have not started yet and have a known start
      // time; enrollment is not checked in this pass, unlike the later ones.
      if (challenge.hasStarted() || startsAt == null) continue;

      Timber.d("scheduling challenge start %s", reminderId);

      Timber.d("notifications enabled: %s", application.preferences().areNotificationsEnabled());
      Timber.d("challenge reminders enabled: %s", application.preferences().areChallengeRemindersEnabled());

      // break, not continue: once a toggle is off the loop stops, so challenges later in the list
      // get neither cleanup nor scheduling in this pass.
      if (!application.preferences().areNotificationsEnabled()) break;
      if (!application.preferences().areChallengeRemindersEnabled()) break;
      // Title precedence: the default, then the pop-up wording, then a non-empty custom start
      // title, which wins over both.
      String title = "A new Challenge has started-and you're in it!";
      if (challenge.realmGet$isPopup()) {
        title = "Join the new Pop-up Challenge now!";
      }
      if (challenge.realmGet$startNotificationTitle() != null && challenge.realmGet$startNotificationTitle().length() > 0) {
        title = challenge.realmGet$startNotificationTitle();
      }

      // Body precedence: a non-empty custom start message, else the challenge's notification text
      // if non-empty, else this default.
      String body = "Complete the challenge to unlock an exclusive badge!";
      if (challenge.realmGet$startNotificationMessage() != null && challenge.realmGet$startNotificationMessage().length() > 0) {
        body = challenge.realmGet$startNotificationMessage();
      } else if (challenge.realmGet$notification().length() > 0) {
        body = challenge.realmGet$notification();
      }

      // This random id is only the stored Reminder's id; the PendingIntent uses the hash of
      // reminderId, which is why the cleanup above hashes reminderType rather than the row id.
      String reminderUUID = UUID.randomUUID().toString();

      Intent intent = new Intent(context, AlarmReceiver.class);
      intent.putExtra("gov.weltevel.startsimple.reminder_type", reminderId);
      intent.putExtra("gov.weltevel.startsimple.title", title);
      intent.putExtra("gov.weltevel.startsimple.body", body);
      PendingIntent pendingIntent = null;

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        // needs FLAG_IMMUTABLE.
        pendingIntent = PendingIntent.getBroadcast(context,
            reminderId.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      } else {
        pendingIntent = PendingIntent.getBroadcast(context,
            reminderId.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT);
      }

      // LocalDateTime.toDateTime places the start time in the default zone, and the alarm fires at
      // that exact moment.
      DateTime dateTime = startsAt.toDateTime();
      Reminder reminder = new Reminder(
          reminderUUID,
          userId,
          title,
          body,
          reminderId,
          dateTime.toDate());
      store.addReminder(reminder);

      Timber.d("scheduling start challenge reminder id %s for %s", reminderId, dateTime);
      alarmManager.set(AlarmManager.RTC_WAKEUP, dateTime.getMillis(), pendingIntent);
    }

    // Second pass: each challenge's own reminder entries, each with its own id, date, time, title
    // and message.
    for (Challenge challenge: challenges) {
      Timber.d("scheduling %s challenge reminders", challenge.realmGet$reminders().size());
      for (ChallengeReminder reminder: challenge.realmGet$reminders()) {
        // The entry id is both the stored reminder type and the request code source, so the
        // cleanup below can hash it directly.
        String reminderId = reminder.realmGet$id();
        RealmResults<Reminder> reminders = store.pendingReminders(userId, reminderId);

        for (Reminder r: reminders) {
          PendingIntent pending;
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // needs FLAG_IMMUTABLE.
            pending = PendingIntent.getBroadcast(context,
                reminderId.hashCode(), new Intent(context, AlarmReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
          } else {
            pending = PendingIntent.getBroadcast(context,
                reminderId.hashCode(), new Intent(context, AlarmReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT
            );
          }

          if (pending != null) {
            this.alarmManager.cancel(pending);
          }
        }

        store.deletePendingReminders(reminders);

        // Enrollment and completion are looked up before the skip checks; only enrolled users who
        // have not completed the challenge get these reminders.
        boolean isEnrolled = store.isEnrolled(userId, challenge.realmGet$id());
        boolean hasCompleted = store.hasCompletedChallenge(userId, challenge.realmGet$id());

        Timber.d("scheduling reminder date=%s time=%s", reminder.realmGet$remindOn(), reminder.realmGet$remindTime());
        LocalDateTime remindAt = reminder.remindAt();
        Timber.d("scheduling challengeType=%s hasEnded=%s remindAt=%s isEnrolled=%s hasCompleted=%s", challenge.realmGet$challengeType(), challenge.hasEnded(), remindAt, isEnrolled, hasCompleted);
        if (challenge.realmGet$startAnytime() || challenge.realmGet$challengeType() == null || challenge.realmGet$challengeType().equals("undefined")) continue;
        // hasEnded rather than hasStarted is tested, so entries of a challenge already under way
        // still qualify.
        if (challenge.hasEnded() || remindAt == null) continue;
        if (!isEnrolled || hasCompleted) continue;

        Timber.d("scheduling generic challenge reminder %s", reminderId);

        // These breaks leave only the inner loop, so the outer loop still cleans up the next
        // challenge's entries.
        if (!application.preferences().areNotificationsEnabled()) break;
        if (!application.preferences().areChallengeRemindersEnabled()) break;

        DateTime reminderDateTime = remindAt.toDateTime();
        // A reminder time already past ends this challenge's inner loop, so its later entries are
        // not handled in this pass, while the outer loop moves on to the next challenge.
        if (reminderDateTime.isBefore(new DateTime())) break;

        String title = reminder.realmGet$title();
        String body = reminder.realmGet$message();

        // A missing title or message also ends the inner loop for this challenge, after logging an
        // error.
        if (title == null || body == null) {
          Timber.e("challenge reminder title or body is null");
          break;
        }

        String reminderUUID = UUID.randomUUID().toString();

        Intent intent = new Intent(context, AlarmReceiver.class);
        // Unlike the other challenge alarms, the type extra is the fixed challenge_reminder, while
        // the stored Reminder keeps the entry id as its type.
        intent.putExtra("gov.weltevel.startsimple.reminder_type", "challenge_reminder");
        intent.putExtra("gov.weltevel.startsimple.title", title);
        intent.putExtra("gov.weltevel.startsimple.body", body);

        PendingIntent pendingIntent = null;

        // PENDIND INTENT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          // needs FLAG_IMMUTABLE.
          pendingIntent = PendingIntent.getBroadcast(context,
              reminderId.hashCode(),
              intent,
              PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
          pendingIntent = PendingIntent.getBroadcast(context,
              reminderId.hashCode(),
              intent,
              PendingIntent.FLAG_UPDATE_CURRENT);
        }

        Reminder challengeReminder = new Reminder(
              reminderUUID,
              userId,
              title,
              body,
              reminderId,
              reminderDateTime.toDate());
        store.addReminder(challengeReminder);
        Timber.d("scheduling generic challenge reminder id %s for %s", reminderId, reminderDateTime);
        alarmManager.set(AlarmManager.RTC_WAKEUP, reminderDateTime.getMillis(), pendingIntent);
      }
    }

    // Third pass: a noon reminder two days after the start, only for enrolled users who have not
    // completed the challenge.
    for (Challenge challenge: challenges) {
      String reminderId = challenge.realmGet$id() + "-twoday";

      RealmResults<Reminder> reminders = store.pendingReminders(userId, reminderId);

      for (Reminder reminder: reminders) {
        PendingIntent pending;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          // needs FLAG_IMMUTABLE.
          pending = PendingIntent.getBroadcast(context,
              reminder.realmGet$reminderType().hashCode(), new Intent(context, AlarmReceiver.class),
              PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
          );
        } else {
          pending = PendingIntent.getBroadcast(context,
              reminder.realmGet$reminderType().hashCode(), new Intent(context, AlarmReceiver.class),
              PendingIntent.FLAG_UPDATE_CURRENT
          );
        }

        if (pending != null) {
          this.alarmManager.cancel(pending);
        }
      }

      store.deletePendingReminders(reminders);

      boolean isEnrolled = store.isEnrolled(userId, challenge.realmGet$id());
      boolean hasCompleted = store.hasCompletedChallenge(userId, challenge.realmGet$id());

      LocalDateTime startsAt = challenge.startsAt();

      if (challenge.realmGet$startAnytime() || challenge.realmGet$challengeType() == null || challenge.realmGet$challengeType().equals("undefined")) continue;
      // A challenge already under way still qualifies here, as long as it has not ended and has a
      // start time.
      if (challenge.hasEnded() || startsAt == null) continue;
      if (!isEnrolled || hasCompleted) continue;

      Timber.d("scheduling challenge two day %s", reminderId);

      if (!application.preferences().areNotificationsEnabled()) break;
      if (!application.preferences().areChallengeRemindersEnabled()) break;

      DateTime dateTime = startsAt.toDateTime();
      // Only the start date survives withTime: a start at 08:00 or at 23:00 on day D both give day
      // D+2 at 12:00.
      dateTime = dateTime.plusDays(2).withTime(12, 0, 0, 0);
      // If that moment has passed, the whole pass stops, so later challenges in the list get no
      // cleanup or two-day reminder either.
      if (dateTime.isBefore(new DateTime())) break;

      // Without a two-day title no two-day reminder is set, and this too ends the whole pass
      // rather than skipping one challenge.
      if (challenge.realmGet$twoDayNotificationTitle() == null
              || challenge.realmGet$twoDayNotificationTitle().length() <= 0) {
        break;
      }

      String title = challenge.realmGet$twoDayNotificationTitle();

      // Same body precedence as the start reminder, using the two-day message first.
      String body = "Complete the challenge to unlock an exclusive badge!";
      if (challenge.realmGet$twoDayNotificationMessage() != null &&
              challenge.realmGet$twoDayNotificationMessage().length() > 0) {
        body = challenge.realmGet$twoDayNotificationMessage();
      } else if (challenge.realmGet$notification().length() > 0) {
        body = challenge.realmGet$notification();
      }

      String reminderUUID = UUID.randomUUID().toString();

      Intent intent = new Intent(context, AlarmReceiver.class);
      intent.putExtra("gov.weltevel.startsimple.reminder_type", reminderId);
      intent.putExtra("gov.weltevel.startsimple.title", title);
      intent.putExtra("gov.weltevel.startsimple.body", body);
      PendingIntent pendingIntent = null;

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        // needs FLAG_IMMUTABLE.
        pendingIntent = PendingIntent.getBroadcast(context,
            reminderId.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      } else {
        pendingIntent = PendingIntent.getBroadcast(context,
            reminderId.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT);
      }

      Reminder reminder = new Reminder(
              reminderUUID,
              userId,
              title,
              body,
              reminderId,
              dateTime.toDate());
      store.addReminder(reminder);
      Timber.d("scheduling two day challenge reminder id %s for %s", reminderId, dateTime);
      alarmManager.set(AlarmManager.RTC_WAKEUP, dateTime.getMillis(), pendingIntent);
    }

    // Fourth pass: noon on the challenge's end date, with the same enrollment and completion gates
    // as the two-day pass.
    for (Challenge challenge: challenges) {
      String reminderId = challenge.realmGet$id() + "-lastday";

      RealmResults<Reminder> reminders = store.pendingReminders(userId, reminderId);

      for (Reminder reminder: reminders) {
        PendingIntent pending;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          // needs FLAG_IMMUTABLE.
          pending = PendingIntent.getBroadcast(context,
              reminder.realmGet$reminderType().hashCode(), new Intent(context, AlarmReceiver.class),
              PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
          );
        } else {
          pending = PendingIntent.getBroadcast(context,
              reminder.realmGet$reminderType().hashCode(), new Intent(context, AlarmReceiver.class),
              PendingIntent.FLAG_UPDATE_CURRENT
          );
        }

        if (pending != null) {
          this.alarmManager.cancel(pending);
        }
      }

      store.deletePendingReminders(reminders);

      boolean isEnrolled = store.isEnrolled(userId, challenge.realmGet$id());
      boolean hasCompleted = store.hasCompletedChallenge(userId, challenge.realmGet$id());

      LocalDateTime endsAt = challenge.endsAt();

      if (challenge.realmGet$startAnytime() || challenge.realmGet$challengeType() == null || challenge.realmGet$challengeType().equals("undefined")) continue;
      if (challenge.hasEnded() || endsAt == null) continue;
      if (!isEnrolled || hasCompleted) continue;

      Timber.d("scheduling challenge last day %s", reminderId);

      if (!application.preferences().areNotificationsEnabled()) break;
      if (!application.preferences().areChallengeRemindersEnabled()) break;

      DateTime dateTime = endsAt.toDateTime();
      // Only the end date is kept, e.g. an end at 23:59 gives 12:00 on that same day.
      dateTime = dateTime.withTime(12, 0, 0, 0);
      // As in the two-day pass, a past moment ends the whole loop for the remaining challenges.
      if (dateTime.isBefore(new DateTime())) break;

      // Without a last-day title the pass stops here, before any later challenge is looked at.
      if (challenge.realmGet$lastDayNotificationTitle() == null
              || challenge.realmGet$lastDayNotificationTitle().length() <= 0) {
        break;
      }

      String title = challenge.realmGet$lastDayNotificationTitle();

      // Same body precedence, using the last-day message first.
      String body = "Complete the challenge to unlock an exclusive badge!";
      if (challenge.realmGet$lastDayNotificationMessage() != null &&
              challenge.realmGet$lastDayNotificationMessage().length() > 0) {
        body = challenge.realmGet$lastDayNotificationMessage();
      } else if (challenge.realmGet$notification().length() > 0) {
        body = challenge.realmGet$notification();
      }

      String reminderUUID = UUID.randomUUID().toString();

      Intent intent = new Intent(context, AlarmReceiver.class);
      intent.putExtra("gov.weltevel.startsimple.reminder_type", reminderId);
      intent.putExtra("gov.weltevel.startsimple.title", title);
      intent.putExtra("gov.weltevel.startsimple.body", body);
      PendingIntent pendingIntent;

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        // needs FLAG_IMMUTABLE.
        pendingIntent = PendingIntent.getBroadcast(context,
            reminderId.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      } else {
        pendingIntent = PendingIntent.getBroadcast(context,
            reminderId.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT);
      }

      Reminder reminder = new Reminder(
              reminderUUID,
              userId,
              title,
              body,
              reminderId,
              dateTime.toDate());
      store.addReminder(reminder);
      Timber.d("scheduling last day challenge reminder id %s for %s", reminderId, dateTime);
      alarmManager.set(AlarmManager.RTC_WAKEUP, dateTime.getMillis(), pendingIntent);
    }

    // Fifth pass: an alarm at the exact end time for every enrolled user; unlike the noon passes,
    // no past-time check is made here, only hasEnded.
    for (Challenge challenge: challenges) {
      String reminderId = challenge.realmGet$id() + "-end";

      RealmResults<Reminder> reminders = store.pendingReminders(userId, reminderId);

      for (Reminder reminder: reminders) {
        PendingIntent pending;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          // needs FLAG_IMMUTABLE.
          pending = PendingIntent.getBroadcast(context,
              reminder.realmGet$reminderType().hashCode(), new Intent(context, AlarmReceiver.class),
              PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
          );
        } else {
          pending = PendingIntent.getBroadcast(context,
              reminder.realmGet$reminderType().hashCode(), new Intent(context, AlarmReceiver.class),
              PendingIntent.FLAG_UPDATE_CURRENT
          );
        }

        if (pending != null) {
          this.alarmManager.cancel(pending);
        }
      }

      store.deletePendingReminders(reminders);

      boolean isEnrolled = store.isEnrolled(userId, challenge.realmGet$id());

      LocalDateTime endsAt = challenge.endsAt();

      if (challenge.realmGet$startAnytime() || challenge.realmGet$challengeType() == null || challenge.realmGet$challengeType().equals("undefined")) continue;
      if (challenge.hasEnded() || endsAt == null) continue;
      // Completion is not looked up in this pass, so users who completed the challenge still get
      // the end notice.
      if (!isEnrolled) continue;

      Timber.d("scheduling challenge end %s", reminderId);

      if (!application.preferences().areNotificationsEnabled()) break;
      if (!application.preferences().areChallengeRemindersEnabled()) break;

      // Title precedence: the default built from the challenge title, e.g. "The Veggie Week
      // challenge has ended!", then the pop-up wording, then a non-empty custom end title.
      String title = "The " + challenge.realmGet$title() + " challenge has ended!";
      if (challenge.realmGet$isPopup()) {
        title = "The pop-up challenge has ended!";
      }
      if (challenge.realmGet$endNotificationTitle() != null && challenge.realmGet$endNotificationTitle().length() > 0) {
        title = challenge.realmGet$endNotificationTitle();
      }

      // Same body precedence, using the end message first.
      String body = "Complete the challenge to unlock an exclusive badge!";
      if (challenge.realmGet$endNotificationMessage() != null && challenge.realmGet$endNotificationMessage().length() > 0) {
        body = challenge.realmGet$endNotificationMessage();
      } else if (challenge.realmGet$notification().length() > 0) {
        body = challenge.realmGet$notification();
      }

      String reminderUUID = UUID.randomUUID().toString();

      Intent intent = new Intent(context, AlarmReceiver.class);
      intent.putExtra("gov.weltevel.startsimple.reminder_type", reminderId);
      intent.putExtra("gov.weltevel.startsimple.title", title);
      intent.putExtra("gov.weltevel.startsimple.body", body);
      PendingIntent pendingIntent = null;

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        // needs FLAG_IMMUTABLE.
        pendingIntent = PendingIntent.getBroadcast(context,
            reminderId.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      } else {
        pendingIntent = PendingIntent.getBroadcast(context,
            reminderId.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT);
      }

      // The end time is placed in the default zone and used unchanged, without moving it to noon.
      DateTime dateTime = endsAt.toDateTime();
      Reminder reminder = new Reminder(
              reminderUUID,
              userId,
              title,
              body,
              reminderId,
              dateTime.toDate());
      store.addReminder(reminder);
      Timber.d("scheduling end challenge reminder id %s for %s", reminderId, dateTime);
      alarmManager.set(AlarmManager.RTC_WAKEUP, dateTime.getMillis(), pendingIntent);
    }

    // One Store serves all five passes and is closed once, after the last loop.
    store.close();
  }

  /**
   * Cancels any pending ninth_birthday alarm and, while the configured birthday at 9:30 is still
   * ahead, sets a new one.
   */
  private void scheduleNinthBirthdayNotification() {
    String userId = this.application.preferences().userId();
    if (userId == null) return;

    Store store = new Store();

    // First cancel any pending birthday reminders
    RealmResults<Reminder> reminders = store.pendingReminders(userId, "ninth_birthday");
    for (Reminder reminder: reminders) {
      PendingIntent pending;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        // needs FLAG_IMMUTABLE.
        pending = PendingIntent.getBroadcast(this.context,
            reminder.realmGet$id().hashCode(), new Intent(this.context, AlarmReceiver.class),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
      } else {
        pending = PendingIntent.getBroadcast(this.context,
            reminder.realmGet$id().hashCode(), new Intent(this.context, AlarmReceiver.class),
            PendingIntent.FLAG_UPDATE_CURRENT
        );
      }

      if (pending != null) {
        this.alarmManager.cancel(pending);
      }
    }
    store.deletePendingReminders(reminders);

    // With notifications off, the cancellation above is the only effect.
    if (!this.application.preferences().areNotificationsEnabled()) return;

    DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd");
    // Config.BIRTHDAY is parsed as a yyyy-MM-dd date in the default zone and moved to 9:30; a
    // string of another shape makes Joda's parse throw.
    DateTime birthday = DateTime.parse(Config.BIRTHDAY, formatter).withTimeAtStartOfDay().withHourOfDay(9).withMinuteOfHour(30);
    DateTime now = new DateTime();
    // Once that moment has passed nothing is scheduled, so after that day a call only clears old
    // alarms.
    if (now.isBefore(birthday)) {
      String reminderId = UUID.randomUUID().toString();

      Intent intent = new Intent(this.context, AlarmReceiver.class);
      intent.putExtra("gov.weltevel.startsimple.reminder_type", "ninth_birthday");
      intent.putExtra("gov.weltevel.startsimple.title", "Today is MyPlate's Birthday!");
      intent.putExtra("gov.weltevel.startsimple.body", "Thanks for another year of healthy eating inspiration.");
      PendingIntent pendingIntent = null;

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        // needs FLAG_IMMUTABLE.
        pendingIntent = PendingIntent.getBroadcast(this.context,
            reminderId.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      } else {
        pendingIntent = PendingIntent.getBroadcast(this.context,
            reminderId.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT);
      }

      Reminder reminder = new Reminder(
          reminderId,
          userId,
          "Today is MyPlate's Birthday!",
          "Thanks for another year of healthy eating inspiration.",
          "ninth_birthday", birthday.toDate());
      store.addReminder(reminder);
      alarmManager.set(AlarmManager.RTC_WAKEUP, birthday.getMillis(), pendingIntent);
    }
    store.close();
  }

  /**
   * Schedules a one-time badge alarm at 9:30 seven days after the user's creation date, creating
   * that date first if the user record lacks it.
   */
  private void scheduleAnniversaryBadgeNotification() {
    String userId = this.application.preferences().userId();
    if (userId == null) return;

    Store store = new Store();

    // First cancel any pending aniversary reminders
    RealmResults<Reminder> reminders = store.pendingReminders(userId, "anniversary_badge");
    for (Reminder reminder: reminders) {
      PendingIntent pending;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        // needs FLAG_IMMUTABLE.
        pending = PendingIntent.getBroadcast(this.context,
            reminder.realmGet$id().hashCode(), new Intent(this.context, AlarmReceiver.class),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
      } else {
        pending = PendingIntent.getBroadcast(this.context,
            reminder.realmGet$id().hashCode(), new Intent(this.context, AlarmReceiver.class),
            PendingIntent.FLAG_UPDATE_CURRENT
        );
      }

      if (pending != null) {
        this.alarmManager.cancel(pending);
      }
    }
    // Deletes only the pending rows; the query below may still return other reminders of this
    // type.
    store.deletePendingReminders(reminders);

    if (!this.application.preferences().areNotificationsEnabled()) return;

    // If the store still returns any anniversary_badge reminder after the pending ones were
    // deleted, no new one is set.
    RealmResults<Reminder> pendingReminders = store.getReminders(userId, "anniversary_badge");
    if (pendingReminders.size() > 0) return;

    // Loads the user record for the id; when none is found the method stops.
    User user = store.userSync(userId);

    // there's no user
    if (user == null) return;

    Date createdAt = user.realmGet$createdAt();

    // A missing creation date is filled from the first selection's selectedOn, else from now, and
    // written back so later calls reuse the same anchor instead of a new now.
    if (createdAt == null) {
      RealmResults<Selection> selections = store.selections(user.realmGet$id());
      Selection firstSelection = null;
      if (selections.size() > 0) {
        // Takes the first result in the order store.selections returns them.
        firstSelection = selections.first();
      }
      if (firstSelection != null && firstSelection.realmGet$selectedOn() != null) {
        // DateHelper.stringDate turns the stored selectedOn string into a date-time, which is
        // converted to a Date here.
        createdAt = DateHelper.stringDate(firstSelection.realmGet$selectedOn()).toDate();
      } else {
        createdAt = new Date();
      }
      store.setUserCreatedAt(user, createdAt);
    }

    if (createdAt == null) {
      return;
    }

    // Created on day D at 14:00 gives day D+7 at 9:30. If that moment is already past,
    // AlarmManager delivers the alarm right away rather than dropping it.
    DateTime anniversaryDate = new DateTime(createdAt).plusDays(7).withTimeAtStartOfDay().withTime(9, 30, 0, 0);

    String reminderId = UUID.randomUUID().toString();

    Intent intent = new Intent(this.context, AlarmReceiver.class);
    intent.putExtra("gov.weltevel.startsimple.reminder_type", "anniversary_badge");
    intent.putExtra("gov.weltevel.startsimple.title", "Congrats, you just received a new badge!");
    intent.putExtra("gov.weltevel.startsimple.body", "Open the app, complete some goals and you’ll be on your way to earn more.");
    PendingIntent pendingIntent = null;

    // PENDIND INTENT
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      // needs FLAG_IMMUTABLE.
      pendingIntent = PendingIntent.getBroadcast(context,
          reminderId.hashCode(),
          intent,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    } else {
      pendingIntent = PendingIntent.getBroadcast(context,
          reminderId.hashCode(),
          intent,
          PendingIntent.FLAG_UPDATE_CURRENT);
    }

    Reminder reminder = new Reminder(
        reminderId,
        userId,
        "Congrats, you just received a new badge!",
        "Open the app, complete some goals and you’ll be on your way to earn more.",
        "anniversary_badge", anniversaryDate.toDate());
    // The row is saved before the alarm is set, so the next call can cancel this alarm through its
    // id.
    store.addReminder(reminder);
    alarmManager.set(AlarmManager.RTC_WAKEUP, anniversaryDate.getMillis(), pendingIntent);
    store.close();
  }
}
