/*
 * Receives Firebase push messages and routes each one by Main's static flags. When Main is in
 * front and its startup has completed, the message's data map goes as a JSON string in a local
 * broadcast for the running activity to handle. Otherwise a system notification is posted, and
 * tapping it reopens Main with the message's link. On Android O and later the notification channel
 * is created again before every post.
 */
package com.elrovik.app.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elrovik.app.R;
import com.elrovik.app.activity.Main;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONObject;

public class MessagingService extends FirebaseMessagingService {
    /**
     * The channel created in showNotification and the one the builder names must be this same ID.
     */
    private static final String CHANNEL_ID = "notifications";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();

        // The page shows a push itself once it is up and in front
        if (Main.isInForeground && Main.isStartupComplete) {
            Intent intent = new Intent();
            intent.setAction("service.to.activity.notification.transfer");
            // The whole data map travels as one JSON object string in the "data" extra, e.g.
            // {"title":"Merhaba"}; the receiver must listen for the action set above.
            intent.putExtra("data", new JSONObject(data).toString());
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        } else {
            showNotification(data);
        }
    }

    private void showNotification(Map<String, String> data) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists leaves a single channel, so repeating this on
            // every message adds nothing.
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }

        Intent intent = new Intent(this, Main.class);
        // SINGLE_TOP lets a Main already on top take this intent through onNewIntent; the extras
        // mark a notification tap and carry the link to open.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("notificationClicked", true);
        intent.putExtra("link", data.get("link"));

        // The current time cut to an int is both the request code and the notification ID, so each
        // push gets its own PendingIntent extras and its own notification; two pushes in the same
        // millisecond would share one.
        int id = (int) System.currentTimeMillis();
        PendingIntent pendingIntent = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // A missing title, body or link key gives a null value; auto-cancel removes the
        // notification when it is tapped.
        notificationManager.notify(id, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(data.get("title"))
                .setContentText(data.get("body"))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .build());
    }
}
