/*
 * Feeds MyFirebaseMessagingService RemoteMessages built from a Bundle and checks the posted
 * notification, its channel and where its tap leads. push() sends one message and returns the
 * Intent saved in the notification's content PendingIntent, which the test inspects.
 */
package com.dalleren.guidatv.biz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dalleren.guidatv.MainActivity;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A push message with a notification body is posted; its tap opens the store page on action=update, else the app. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private static Intent push(MyFirebaseMessagingService service, String body, String action) {
        Bundle data = new Bundle();
        // Bundle keys that RemoteMessage reads as a notification payload; "Action" is added only
        // when one is given.
        data.putString("gcm.n.e", "1");
        data.putString("gcm.n.body", body);
        if (action != null)
            data.putString("Action", action);
        service.onMessageReceived(new RemoteMessage(data));
        NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // Looks up the notification with id 0, so each push is read from the same id, the second
        // one replacing the first.
        Notification n = shadowOf(nm).getNotification(0);
        assertEquals(body, n.extras.getString(Notification.EXTRA_TEXT));
        // The notification's channel must have been created in the NotificationManager.
        assertNotNull(nm.getNotificationChannel(n.getChannelId()));
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    @Test
    public void messagePostsNotification() {
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        Intent update = push(service, "New version", "UPDATE");
        // For "UPDATE", the tap's data is the market details URI of the app's own package name.
        assertEquals("market://details?id=" + service.getPackageName(), update.getDataString());
        Intent news = push(service, "Tonight on SVT1", null);
        assertEquals(MainActivity.class.getName(), news.getComponent().getClassName());
    }
}
