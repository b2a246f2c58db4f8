/*
 * Turns a reminder broadcast into a high-priority notification that opens MainActivity. onReceive
 * reads the title, body, reminder type and goal extras and drops the reminder if either text is
 * missing. It then makes sure the channel exists and builds a PendingIntent with a back stack that
 * forwards the type and goal to MainActivity. Each notification is posted under a random id, so
 * reminders appear side by side instead of replacing each other.
 */
package gov.weltevel.startsimple.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import gov.weltevel.startsimple.R;
import gov.weltevel.startsimple.ui.activities.MainActivity;

import java.util.UUID;

import timber.log.Timber;

public class AlarmReceiver extends BroadcastReceiver {
    /**
     * The same id is used to register the channel and to build the notification; on API 26+ they
     * must match for the notification to be shown.
     */
    private static final String CHANNEL_ID = "gov.weltevel.startsimple";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The action is only logged and does not change what is shown.
        String action = intent.getAction();
        String type = intent.getStringExtra("gov.weltevel.startsimple.reminder_type");
        String title = intent.getStringExtra("gov.weltevel.startsimple.title");
        String body = intent.getStringExtra("gov.weltevel.startsimple.body");
        String goalId = intent.getStringExtra("gov.weltevel.startsimple.goal");

        Timber.d("received reminder action=%s type=%s title=%s body=%s goalId=%s", action, type, title, body, goalId);
        // Both texts are required: a null or empty title or body drops the reminder after an error
        // log.
        if (title == null || title.length() == 0 || body == null || body.length() == 0) {
            Timber.e("no title or body in notification");
            return;
        }

        // Runs on every broadcast; registering a channel id that already exists is allowed and
        // leaves its importance as it was.
        createNotificationChannel(context);

        // A single random UUID's hash serves as both the PendingIntent request code and the
        // notification id, so separate reminders get separate entries.
        String uniqueId = UUID.randomUUID().toString();
        Intent mainActivityIntent = new Intent(context, MainActivity.class);
        mainActivityIntent.putExtra("gov.weltevel.startsimple.reminder_type", type);
        mainActivityIntent.putExtra("gov.weltevel.startsimple.goal", goalId);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // Adds MainActivity together with any parent activities it declares, so Back from the
        // opened screen follows that parent chain.
        stackBuilder.addNextIntentWithParentStack(mainActivityIntent);
        PendingIntent pendingIntent;
        // FLAG_IMMUTABLE exists only from API 23, so older devices get the mutable form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntent = stackBuilder.getPendingIntent(uniqueId.hashCode(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = stackBuilder.getPendingIntent(uniqueId.hashCode(), PendingIntent.FLAG_UPDATE_CURRENT);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_name)
                .setContentTitle(title)
                .setContentText(body)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body));

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify(uniqueId.hashCode(), builder.build());
        Timber.d("notify reminder: %s", uniqueId);
    }

    private void createNotificationChannel(Context context) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = context.getString(R.string.notification_channel_name);
            String description = context.getString(R.string.notification_channel_description);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }
}
