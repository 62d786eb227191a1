/*
 * Receives Firebase Cloud Messaging messages and shows a notification for those that carry a
 * notification part. Tapping it opens DetailActivity at the message's "path" data value.
 * onNewToken only drops the stored device token; the next setupFirebaseMessaging then finds no
 * stored value and registers the new token.
 */
package nl.lansavik.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class ReworkFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // A data-only message has no notification part, so there is nothing to show.
        if (remoteMessage.getNotification() == null) return;
        Intent intent = new Intent(this, DetailActivity.class);
        // getData holds the message's key-value payload; a missing "path" key puts null into the
        // extra.
        intent.putExtra("path", remoteMessage.getData().get("path"));
        intent.putExtra("fromNotification", true);

        // Request code 0 is used for every message, so FLAG_UPDATE_CURRENT rewrites the extras of
        // an existing matching PendingIntent. FLAG_IMMUTABLE is required from Android 12 on.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        displayNotification(remoteMessage, pendingIntent);
    }

    /**
     * If the FCM registration token is updated
     * remove the device token.
     * @param token String
     */
    @Override
    public void onNewToken(String token) {
        ReworkPreferences preferences = new ReworkPreferences(this);
        // Only the stored copy is removed here; no request reaches the server.
        preferences.removeData("deviceToken");
    }

    private void displayNotification(RemoteMessage remoteMessage, PendingIntent pendingIntent) {
        // The channel id "Default" has to match the id of the channel created below.
        Notification notification = new NotificationCompat.Builder(this, "Default")
                .setSmallIcon(R.drawable.ic_stat_rework)
                .setColor(getResources().getColor(R.color.colorPrimary))
                .setContentTitle(remoteMessage.getNotification().getTitle())
                .setContentText(remoteMessage.getNotification().getBody())
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();

        // Create the notification manager
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);

        // Create a notification channel (API level 26+)
        NotificationChannel channel = new NotificationChannel("Default", "Default channel", NotificationManager.IMPORTANCE_HIGH);
        // Creating a channel that already exists does not change its importance, so this can run
        // for every message.
        notificationManager.createNotificationChannel(channel);

        // Display the notification only when notifications are permitted
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            // Without the permission the notification is built but never posted.
            return;
        }
        // The fixed id 0 means a new notification replaces one still showing.
        notificationManager.notify(0, notification);
    }
}
