/*
 * Each reminder is a ProgrammaTV stored by Gson inside a NotificationList under one preferences
 * key, next to a counter that hands out notification ids. scheduleNotification takes a new id, can
 * append the programme to the stored list, and sets a wake-up alarm. The alarm's PendingIntent is
 * rebuilt from that id whenever it has to be cancelled. getNotifications drops ended programmes
 * and caches the list, and removeNotification takes its positions from that cached list, so the
 * list a screen shows should come from getNotifications on the same instance.
 */
package app.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.dalleren.guidatv.biz.AlarmService;
import com.dalleren.guidatv.entities.ProgrammaTV;
import com.google.gson.Gson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Iterator;

import model.NotificationList;

/**
 * Programme reminders: kept as JSON in private preferences, each with an alarm that delivers the
 * programme as "programmaTV" to AlarmService pref_minuti_anticipo_notifica minutes before it
 * starts.
 */
public class NotificationHelper {

    private static final String PREFS = "com.dalleren.guidatv.notifiche";
    private static final String KEY_LIST = "notifiche";
    private static final String KEY_LAST_ID = "ultimo_id";

    /**
     * The application context, so the helper can outlive the activity that created it.
     */
    private Context context;
    /** The list last returned by getNotifications, which removeNotification's positions index. */
    private NotificationList notifications;

    public NotificationHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Gives the programme a new notification id and sets its alarm; with save the reminder is
     * also kept for the reminders list.
     */
    public void scheduleNotification(ProgrammaTV programma, boolean save) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Ids start at 1: 0 is not a valid foreground-notification id.
        int id = prefs.getInt(KEY_LAST_ID, 0) + 1;
        // apply writes to disk in the background but updates the in-memory value at once, so the
        // next call in the same process reads the new counter.
        prefs.edit().putInt(KEY_LAST_ID, id).apply();
        // The id must be set before storing and before alarmIntent, because both use it.
        programma.setNotificationId(id);

        if (save) {
            NotificationList list = load();
            list.add(programma);
            store(list);
        }

        // The lead time is a string of minutes. For example, "10" moves an alarm for a 21:30 start
        // to 21:20.
        long minutes = Long.parseLong(NotificationPrefs.getNotificationLeadTime());
        // The start is read in the device's time zone; a start that does not parse counts as 0.
        long when = toMillis(programma.getStartDate(), programma.getStartTime()) - minutes * 60000L;
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // set, unlike setExact, lets the system batch or delay delivery on newer Android versions.
        alarmManager.set(AlarmManager.RTC_WAKEUP, when, alarmIntent(programma));
    }

    /**
     * The kept reminders whose programme has not ended yet; the others are dropped for good.
     */
    public NotificationList getNotifications() {
        // A reminder whose end does not parse counts as ending at 0, so it is always removed.
        NotificationList list = load();
        long now = System.currentTimeMillis();
        Iterator<ProgrammaTV> it = list.iterator();
        while (it.hasNext()) {
            ProgrammaTV p = it.next();
            if (toMillis(p.getEndDate(), p.getEndTime()) < now)
                it.remove();
        }
        // The pruned list is written back, so past programmes do not stay in the stored list.
        store(list);
        notifications = list;
        return list;
    }

    /**
     * Drops the reminder at this position of the list getNotifications returned, and cancels its
     * alarm.
     */
    public void removeNotification(int position) {
        // Loads and prunes the list if this instance has not called getNotifications yet.
        if (notifications == null)
            getNotifications();
        // Removing an item shifts the later ones down by one; the same list is then stored.
        ProgrammaTV programma = notifications.remove(position);
        store(notifications);

        // Rebuilt with the same component and request code, so it matches the alarm's
        // PendingIntent. Extras do not take part in that match.
        PendingIntent pendingIntent = alarmIntent(programma);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        // Cancelling the PendingIntent itself also removes it from the system.
        pendingIntent.cancel();
    }

    /**
     * The alarm's intent; the notification id is its request code, so the same programme gives
     * the same PendingIntent again for cancelling.
     */
    private PendingIntent alarmIntent(ProgrammaTV programma) {
        Intent intent = new Intent(context, AlarmService.class);
        intent.putExtra("programmaTV", programma);
        // From Android 12 on, every PendingIntent must state whether it is mutable.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // From O on a service started from the background must be a foreground service; AlarmService
        // calls startForeground there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            return PendingIntent.getForegroundService(context, programma.getNotificationId(), intent, flags);
        // Before O, a plain service start from the background is allowed.
        return PendingIntent.getService(context, programma.getNotificationId(), intent, flags);
    }

    /**
     * Device date (yyyy-MM-dd) and time (HH:mm) in milliseconds; 0 when they do not parse.
     */
    private static long toMillis(String date, String time) {
        try {
            // A new formatter on every call, in the device's time zone. Date and time are joined
            // with one space to fit the pattern, for example a date plus "21:30".
            return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(date + " " + time).getTime();
        } catch (ParseException | NullPointerException e) {
            return 0;
        }
    }

    private NotificationList load() {
        String json = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_LIST, null);
        // A missing key gives a new empty list; a JSON null, which Gson returns as null, is
        // handled the same way.
        NotificationList list = json == null ? null : new Gson().fromJson(json, NotificationList.class);
        return list == null ? new NotificationList() : list;
    }

    private void store(NotificationList list) {
        // apply updates the in-memory value at once and writes to disk in the background.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_LIST, new Gson().toJson(list)).apply();
    }
}
