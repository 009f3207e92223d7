/*
 * Builds and posts the reminder notification for a programme. buildNotification makes sure the
 * channel exists, wraps an activity intent that carries the programme, and builds the text from
 * the channel cache and the start time. showNotification posts the result under the programme's
 * notification id, so a second post with the same id replaces the first.
 */
package app.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.dalleren.guidatv.NotificationActivity;
import com.dalleren.guidatv.entities.Canale;
import com.dalleren.guidatv.entities.ProgrammaTV;
import com.dalleren.guidatv.se.R;

/**
 * The notification of a programme reminder: title, channel and start time; a tap opens the
 * programme in NotificationActivity.
 */
public class AlarmNotifier {

    /**
     * Channel id. The system keeps a channel and its user settings under this id, so a different
     * id creates a separate channel.
     */
    private static final String CHANNEL_ID = "promemoria_programmi";

    public static NotificationCompat.Builder buildNotification(Context context, ProgrammaTV programma) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from Android O. Creating a channel that already exists keeps the
            // user's settings, so running this on every build is harmless.
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.notification_channel_reminders), NotificationManager.IMPORTANCE_DEFAULT));
        }

        Intent intent = new Intent(context, NotificationActivity.class);
        intent.putExtra("programmaTV", programma);
        // NEW_TASK is needed because the activity may be started from a non-activity context, such
        // as a service.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The notification id is the request code, so each reminder keeps its own programme.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, programma.getNotificationId(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The channel can be missing from the cache. The text is then only the start time;
        // otherwise it is the channel name, a space, and the start time.
        Canale canale = ChannelCache.getInstance(context).getChannel(programma.getChannelId());
        String text = (canale != null ? canale.getName() + " " : "") + programma.getStartTime();

        // setAutoCancel removes the notification once it is tapped.
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_guidatv_notification)
                .setContentTitle(programma.getTitle())
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
    }

    public static void showNotification(Context context, ProgrammaTV programma) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The same id is also the PendingIntent's request code; posting again with an id that is
        // already shown replaces that notification.
        notificationManager.notify(programma.getNotificationId(), buildNotification(context, programma).build());
    }
}
