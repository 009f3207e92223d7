/*
 * Receives Firebase Cloud Messaging pushes and turns each notification payload into a system
 * notification. The data payload is scanned first, and only to decide where a tap leads: to the
 * app's store page when the push asks for an update, otherwise to the main activity. A message
 * with data but no notification payload is only logged and shows nothing.
 */
package com.dalleren.guidatv.biz;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.dalleren.guidatv.MainActivity;
import com.dalleren.guidatv.se.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.util.RegionInfo;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";
    private static final String PUSH_CHANNEL_ID = "notizie";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Set when any data entry has the key "action" and the value "update", both compared
        // case-insensitively; for example {"Action":"UPDATE"} sets it and {"action":"refresh"}
        // does not.
        boolean update = false;
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            for (String key : remoteMessage.getData().keySet()) {
                Object value = remoteMessage.getData().get(key);
                Log.d(TAG, "Message data payload Key: " + key + " Value: " + value);
                if (key.equalsIgnoreCase("action") && value.toString().equalsIgnoreCase("update")) {
                    update = true;
                }
            }
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            showNotification(remoteMessage.getNotification().getBody(), update);
        }
    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        // Only logs that a token arrived; the token value is neither stored nor sent anywhere
        // here.
        Log.e("Refreshed token:", "new token received");
    }

    private void showNotification(String body, boolean update) {
        // Display a push notification
        Log.d(TAG, "Update: " + update);
        PendingIntent pendingIntent;
        // Both branches use request code 0. The update branch's FLAG_UPDATE_CURRENT replaces the
        // extras of a matching pending intent the system already holds, and the main-activity
        // intent can fire only once. FLAG_IMMUTABLE stops the app that receives the intent from
        // changing it.
        if (update) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + getPackageName()));
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            Intent intent = new Intent(this, MainActivity.class);
            // CLEAR_TOP finishes any activities that sit above an existing main activity in the
            // task, so that activity comes to the front.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            pendingIntent = PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        }

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Android 8 and later post a notification only on a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(PUSH_CHANNEL_ID,
                    getString(R.string.notification_channel_push), NotificationManager.IMPORTANCE_DEFAULT));
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, PUSH_CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_guidatv_notification)
                        .setContentTitle(RegionInfo.getAppName())
                        .setContentText(body)
                        .setAutoCancel(false)
                        .setSound(defaultSoundUri)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Because the id is always 0, each new push replaces the previous push notification
        // instead of adding another; auto-cancel is off, so the notification stays after it is
        // tapped.
        notificationManager.notify(0, notificationBuilder.build());
    }
}
