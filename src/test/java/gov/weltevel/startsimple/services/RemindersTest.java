/*
 * Exercises reminders and push handling for a guest user set up by Runs.guestDashboardUser, with
 * notification permission granted so that posts are recorded. Reminders scheduled by the app's
 * notifications object are found both as store rows and as Robolectric scheduled alarms. A matched
 * alarm's saved intent is delivered straight to AlarmReceiver to make it fire, and the
 * notification's content intent is then followed through the activities it opens. The push tests
 * call MyFirebaseMessagingService directly, with a built RemoteMessage or a new token.
 */
package gov.weltevel.startsimple.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import gov.weltevel.startsimple.Runs;
import gov.weltevel.startsimple.SSApplication;
import gov.weltevel.startsimple.libs.Store;
import gov.weltevel.startsimple.models.Reminder;
import gov.weltevel.startsimple.models.User;
import gov.weltevel.startsimple.ui.activities.DashboardActivity;
import gov.weltevel.startsimple.ui.activities.MainActivity;
import gov.weltevel.startsimple.ui.activities.TipActivity;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** Reminders from alarms, and push messages. */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
    private SSApplication app;
    private Store store;
    private User user;

    @Before
    public void setUp() {
        // Runs.server() is called first, so the server exists before the guest user is set up
        // below.
        Runs.server();
        app = (SSApplication) RuntimeEnvironment.getApplication();
        // POST_NOTIFICATIONS is a runtime permission; without it, posting can be refused and
        // posted() would find nothing.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        user = Runs.guestDashboardUser();
        store = app.repository().store();
    }

    private static List<Notification> posted() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the shadow's record of notifications; the tests take its last entry as the one
        // just posted.
        return shadowOf(manager).getAllNotifications();
    }

    @Test
    public void theMondayReminderIsSetOnlyWhileNextWeekHasNoGoals() {
        // A fresh guest has nothing chosen for next week, so exactly one monday reminder is
        // pending.
        assertEquals(1, store.pendingReminders(user.id, "monday").size());

        // plusWeeks(1) comes before withDayOfWeek(1), so the result is next week's Monday; from
        // Wednesday the 10th it gives Monday the 15th.
        DateTime nextMonday = new LocalDate().plusWeeks(1).withDayOfWeek(1).toDateTimeAtStartOfDay();
        store.select(user, store.goal("fruits-1"), nextMonday);
        // Rescheduling is triggered by hand; with a goal now picked for next week, the monday
        // reminder is dropped.
        app.notifications().scheduleNotifications();
        assertTrue(store.pendingReminders(user.id, "monday").isEmpty());
    }

    @Test
    public void aFiredTipReminderIsPostedKeptForTheInboxAndOpensItsGoalsTips() throws Exception {
        app.notifications().scheduleThreeDaysNotification(store.goal("grains-1"));
        // The reminder's name carries the goal's food group, and the row keeps the goal id, which
        // the tap later uses.
        Reminder kept = store.pendingReminders(user.id, "three_days-grains").first();
        assertEquals("grains-1", kept.goalId);

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = null;
        for (ShadowAlarmManager.ScheduledAlarm scheduled : shadowOf(alarms).getScheduledAlarms()) {
            // The alarm is matched to the stored reminder by trigger time, because other reminders
            // also have alarms scheduled.
            if (scheduled.getTriggerAtMs() == kept.triggeredAt.getTime()) alarm = scheduled;
        }
        assertNotNull(alarm);
        Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
        // Handing the saved intent to the receiver by hand is how the alarm going off is produced
        // here.
        new AlarmReceiver().onReceive(app, broadcast);

        Notification notification = posted().get(posted().size() - 1);
        assertEquals("Check out some helpful tips to get more Grains into your day!",
                notification.extras.getString(Notification.EXTRA_TEXT));

        // a tap: the system starts the notification's intent
        Intent[] stack = shadowOf(notification.contentIntent).getSavedIntents();
        // The content intent holds a back stack whose last intent is the activity shown on top,
        // here MainActivity.
        Intent opened = stack[stack.length - 1];
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // MainActivity routes on to the dashboard and then to tips for the reminder's goal; the
        // next two checks follow that order.
        Runs.next(MainActivity.class, opened);
        Runs.started(DashboardActivity.class);
        Intent tips = Runs.started(TipActivity.class);
        assertEquals("grains-1", tips.getStringExtra("gov.weltevel.startsimple.goal"));
    }

    @Test
    public void aPushMessageIsShown() {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        Bundle data = new Bundle();
        data.putString("gcm.n.e", "1");
        data.putString("gcm.notification.title", "New challenge");
        data.putString("gcm.notification.body", "A new challenge starts today!");
        // onMessageReceived is called directly, so the service itself builds and posts the
        // notification from the title and body.
        service.onMessageReceived(new RemoteMessage(data));

        Notification notification = posted().get(posted().size() - 1);
        assertEquals("New challenge", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A new challenge starts today!", notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void aNewTokenRegistersTheDevice() {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // nanoTime makes the token unique, so the match below cannot hit a device registered by
        // another test.
        String token = "token-" + System.nanoTime();
        service.onNewToken(token);
        // Registration is asynchronous, so the test waits until the server's device list holds
        // this token.
        Runs.idleUntil(() -> Runs.server().devices().stream().anyMatch(d -> token.equals(d.get("token").getAsString())));
    }
}
