/*
 * Handles Firebase Cloud Messaging callbacks. A new push token is registered with the backend as
 * an android Device through the application's ApiClient. For an incoming message, the data payload
 * is only logged, and a notification payload with a non-empty title and body is posted as a
 * notification that opens MainActivity. Registration subscriptions are collected so they can be
 * disposed when the service is destroyed.
 */
package gov.weltevel.startsimple.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import gov.weltevel.startsimple.R;
import gov.weltevel.startsimple.SSApplication;
import gov.weltevel.startsimple.models.Device;
import gov.weltevel.startsimple.ui.activities.MainActivity;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import timber.log.Timber;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Holds the subscriptions so that onDestroy can dispose them together.
     */
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();

    void addDisposable(Disposable disposable) {
        compositeDisposable.add(disposable);
    }

    @Override
    public void onDestroy() {
        // Disposes every collected subscription; a device registration still in flight is
        // cancelled and its result is not logged.
        compositeDisposable.clear();
        super.onDestroy();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Timber.d("From: %s", remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Timber.d("Message data payload: %s", remoteMessage.getData());
            handleNow();
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Timber.d("Message Notification Body: %s", remoteMessage.getNotification().getBody());
            sendNotification(remoteMessage.getNotification());
        }
    }

    @Override
    public void onNewToken(String token) {
        Timber.d("Refreshed token: %s", token);
        sendRegistrationToServer(token);
    }

    private void handleNow() {
        Timber.d("Short lived task is done.");
    }

    private void sendRegistrationToServer(String token) {
        SSApplication application = (SSApplication)getApplication();

        // Only the platform and token are set before the device is sent.
        Device device = new Device();
        device.platform = "android";
        device.token = token;

        addDisposable(application.apiClient().createDevice(device)
                .onErrorReturn(throwable -> {
                    Timber.e("could not register device token: %s", device.token);
                    return device;
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(createdDevice -> Timber.d("created device with token: %s", createdDevice.token)));
    }

    private void sendNotification(RemoteMessage.Notification notification) {
        String title = notification.getTitle();
        String body = notification.getBody();
        // The null check comes before the length check so that length() is never called on null.
        if (title == null || body == null) {
            Timber.e("no notification title or body");
            return;
        }

        if (title.length() == 0 || body.length() == 0) {
            Timber.e("empty notification title or body");
            return;
        }

        Intent intent = new Intent(this, MainActivity.class);
        // If MainActivity is already in the task, activities above it are closed and it comes to
        // the front.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Request code 0 with FLAG_ONE_SHOT makes the intent usable once.
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        }

        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.ic_stat_ic_notification)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created each time with a fixed label and default importance;
            // re-creating an existing id keeps its settings.
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // The fixed id 0 means each new notification replaces the last one, unlike AlarmReceiver,
        // which uses a random id.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
}
