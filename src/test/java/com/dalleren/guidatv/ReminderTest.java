/*
 * Drives reminders end to end against the stub backend under Robolectric. tomorrow() fetches a
 * real schedule, and the tests set reminders either by tapping the detail page's bell or directly
 * through NotificationHelper.scheduleNotification. They then read the reminders back from the
 * shadow AlarmManager. Each scheduled alarm holds a PendingIntent whose saved Intent carries the
 * programme under "programmaTV", which alarmTitles and the lead-time test unpack. The first test
 * follows the whole chain: the alarm, AlarmService posting the notification, NotificationActivity
 * relaying the tap to the detail page, and finally the list built by reminderScreen.
 */
package com.dalleren.guidatv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.dalleren.guidatv.biz.AlarmService;
import com.dalleren.guidatv.entities.ListaProgrammiTV;
import com.dalleren.guidatv.entities.ProgrammaTV;
import com.dalleren.guidatv.se.R;
import com.dalleren.guidatv.ui.programmadettaglio.ProgrammaDettaglioActivity2;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import app.util.NotificationHelper;
import app.util.ScheduleLoader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Reminders set from the detail page, fired as a notification, listed and swiped away. */
public class ReminderTest extends BackendTest {

    /**
     * Parses a programme's start date and start time joined by one space into epoch milliseconds,
     * in the JVM's default time zone; start() and the lead-time test both use it so expected
     * trigger times are computed the same way.
     */
    private static final SimpleDateFormat F = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

    /** SVT1's programmes of tomorrow, from the backend. */
    private static ListaProgrammiTV tomorrow() throws Exception {
        // Loads the channel cache first, through the same helper the timeline tests use, before
        // the schedule is requested.
        TimelineTest.loadChannels();
        // One-element array so the listener lambda can flip the flag that idleUntil waits on.
        boolean[] done = {false};
        ScheduleLoader loader = new ScheduleLoader(null);
        loader.setListener(() -> done[0] = true);
        // Requests channel 1's schedule for the date one day ahead (now plus 86400000 ms), so the
        // programmes returned start on a later day than now.
        loader.loadSchedule(1, new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 86400000L)));
        idleUntil(() -> done[0]);
        // The loaded list is read from ScheduleLoader's static getter, not from the loader
        // instance.
        return ScheduleLoader.getProgrammes();
    }

    /**
     * Epoch milliseconds of the programme's start; the expected alarm time is this value minus the
     * lead.
     */
    private static long start(ProgrammaTV p) throws Exception {
        return F.parse(p.getStartDate() + " " + p.getStartTime()).getTime();
    }

    /**
     * Titles of the programmes behind every alarm still scheduled, in the order the shadow reports
     * them; the swipe test compares this with the stored reminders.
     */
    private List<String> alarmTitles() {
        List<String> titles = new ArrayList<>();
        for (ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms())
            titles.add(((ProgrammaTV) shadowOf(a.operation).getSavedIntent().getParcelableExtra("programmaTV")).getTitle());
        return titles;
    }

    /**
     * Opens MainActivity with "DrawerPositionWeb" set to 7, which these tests use as the reminders
     * screen, and returns only once its RecyclerView exists, so callers can read the list straight
     * away.
     */
    private MainActivity reminderScreen() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("DrawerPositionWeb", 7)).setup().get();
        idleUntil(() -> main.findViewById(R.id.my_recycler_view) != null);
        return main;
    }

    @Test
    public void bellSetsAlarmThatPostsNotificationOpeningTheProgramme() throws Exception {
        // The detail page receives a one-item list, so the bell applies to the programme at index
        // 0, the second programme of tomorrow.
        ListaProgrammiTV one = new ListaProgrammiTV();
        one.add(tomorrow().get(1));
        ProgrammaTV p = one.get(0);
        Intent open = new Intent(app, ProgrammaDettaglioActivity2.class).putExtra("objProgrammi", (Parcelable) one);
        ProgrammaDettaglioActivity2 detail = Robolectric.buildActivity(ProgrammaDettaglioActivity2.class, open).setup().get();
        // Runs the pending main-looper tasks before the bell is looked up and touched.
        shadowOf(Looper.getMainLooper()).idle();
        View bell = detail.findViewById(R.id.notifyButton);
        long t = SystemClock.uptimeMillis();
        // A down followed by an up at the same point and time forms a tap that goes through the
        // view's touch handling, not through performClick.
        bell.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        bell.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));

        // The alarm: 5 minutes (the default lead) before the start, for AlarmService.
        ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // For example, a start at 21:00 must trigger at 20:55, which is the start in milliseconds
        // minus 300000.
        assertEquals(start(p) - 5 * 60000, alarm.triggerAtTime);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmService.class.getName(), fired.getComponent().getClassName());

        // Firing it posts the notification; its tap opens the programme through NotificationActivity.
        Robolectric.buildService(AlarmService.class, fired).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // This is the only notification posted in the test, so index 0 is the reminder.
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(p.getTitle(), n.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("SVT1 "));
        // The notification's tap goes to NotificationActivity, which must start the detail page
        // itself; the started Intent is then taken from its shadow.
        NotificationActivity tapped = Robolectric.buildActivity(NotificationActivity.class,
                shadowOf(n.contentIntent).getSavedIntent()).setup().get();
        Intent shown = shadowOf(tapped).getNextStartedActivity();
        assertEquals(ProgrammaDettaglioActivity2.class.getName(), shown.getComponent().getClassName());
        assertEquals(p.getTitle(), ((ListaProgrammiTV) shown.getParcelableExtra("objProgrammi")).get(0).getTitle());

        // The reminders screen lists it.
        assertTrue(screenText(reminderScreen()).contains(p.getTitle()));
    }

    @Test
    public void eachReminderHasItsAlarmLeadMinutesBeforeStart() throws Exception {
        // The lead is stored as a string preference; "15" replaces the default of 5 minutes
        // checked in the first test.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_minuti_anticipo_notifica", "15").commit();
        String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 86400000L));
        for (String time : new String[]{"09:00", "21:30"}) {
            ProgrammaTV p = new ProgrammaTV();
            // The title repeats the start time, so each alarm can be matched to its expected
            // trigger whatever order the shadow returns them in.
            p.setTitle(time);
            p.setStartDate(day);
            p.setStartTime(time);
            new NotificationHelper(app).scheduleNotification(p, false);
        }
        List<ScheduledAlarm> set = shadowOf(alarms).getScheduledAlarms();
        assertEquals(2, set.size());
        for (ScheduledAlarm a : set) {
            String time = ((ProgrammaTV) shadowOf(a.operation).getSavedIntent().getParcelableExtra("programmaTV")).getTitle();
            // For example, 09:00 with a lead of 15 gives 08:45, which is the parsed start minus
            // 900000 ms.
            assertEquals(F.parse(day + " " + time).getTime() - 15 * 60000, a.triggerAtTime);
        }
    }

    @Test
    public void swipeRemovesTheReminderAndOnlyItsAlarm() throws Exception {
        ListaProgrammiTV list = tomorrow();
        // Schedules the second and third programmes of tomorrow; after the swipe, only list.get(2)
        // may remain.
        for (int i = 1; i <= 2; i++)
            new NotificationHelper(app).scheduleNotification(list.get(i), true);
        MainActivity main = reminderScreen();
        RecyclerView rows = main.findViewById(R.id.my_recycler_view);
        // Waits until both rows are laid out; the final assertion expects child 0 to be the row of
        // list.get(1).
        idleUntil(() -> rows.getChildCount() == 2);

        // A right swipe over the first row.
        View row = rows.getChildAt(0);
        // The vertical centre of the row stays fixed, so the gesture moves only horizontally.
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Twelve events 10 ms apart: a down at x=10, ten moves each a tenth of the width further
        // right, and an up at 10 + 1.1 × width, past the right edge.
        for (int k = 0; k <= 11; k++)
            rows.dispatchTouchEvent(MotionEvent.obtain(t, t + k * 10, k == 0 ? MotionEvent.ACTION_DOWN
                    : k == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 10 + k * rows.getWidth() / 10f, y, 0));
        // Advances the main looper's clock by two seconds, so delayed work started by the swipe
        // runs before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        List<String> kept = new ArrayList<>();
        for (ProgrammaTV p : new NotificationHelper(app).getNotifications())
            kept.add(p.getTitle());
        assertEquals(Arrays.asList(list.get(2).getTitle()), kept);
        // The remaining alarms must equal the remaining reminders, which shows the swipe cancelled
        // only the swiped programme's alarm.
        assertEquals(kept, alarmTitles());
    }
}
