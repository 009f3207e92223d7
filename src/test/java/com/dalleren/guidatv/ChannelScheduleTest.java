/*
 * Tests the per-channel schedule screen. A deep link opened in WebOggiActivity must start
 * CanalePalinsestoActivity for the id in the link's path and then finish, or just finish when the
 * path holds no id. The schedule shows one ViewPager page per day, and each page must list only
 * that channel's programmes for that date. Today's page selects the programme on air, and tapping
 * it sends the whole list plus a position to the detail screen. Failed loads must offer a retry,
 * and DayPagerAdapter must build each page's date and title counting from today.
 */
package com.dalleren.guidatv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.dalleren.guidatv.entities.ListaProgrammiTV;
import com.dalleren.guidatv.entities.ProgrammaTV;
import com.dalleren.guidatv.se.R;
import com.dalleren.guidatv.ui.programmadettaglio.ProgrammaDettaglioActivity2;

import app.guide.ui.DayPagerAdapter;
import config.AppConfig;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** A channel's schedule, reached by its deep link, over DAYS_TO_SHOW day pages. */
public class ChannelScheduleTest extends BackendTest {

    private static WebOggiActivity deepLink(String id) {
        // The last path segment carries the channel id. The second test passes "oggi", which is
        // not a number.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.guidatv.example/palinsesto/" + id));
        // The activity is returned right away; its lookup completes later on the looper.
        return Robolectric.buildActivity(WebOggiActivity.class, view).setup().get();
    }

    /** The schedule's day pages, by date, once each has loaded its list (or its error). */
    private static List<Fragment> loadedPages(CanalePalinsestoActivity activity, int count) throws Exception {
        // Counts the day-page fragments (those with arguments) whose view shows either a non-empty
        // list or a visible retry button. It returns once exactly count pages have reached one of
        // those states. Fragments without arguments are ignored.
        idleUntil(() -> activity.getFragmentManager().getFragments().stream()
                .filter(f -> f.getArguments() != null && f.getView() != null
                && (((ListView) f.getView().findViewById(R.id.listview)).getCount() > 0
                || f.getView().findViewById(R.id.btnRiprova).getVisibility() == View.VISIBLE)).count() == count);
        // The "data" strings are yyyy-MM-dd dates, so sorting them as text also sorts them by day.
        // Index 0 is therefore today.
        return activity.getFragmentManager().getFragments().stream().filter(f -> f.getArguments() != null)
                .sorted((a, b) -> a.getArguments().getString("data").compareTo(b.getArguments().getString("data")))
                .collect(Collectors.toList());
    }

    @Test
    public void deepLinkOpensChannelScheduleForEachDayWithProgrammeOnAirSelected() throws Exception {
        WebOggiActivity web = deepLink("1");
        idleUntil(() -> shadowOf(web).peekNextStartedActivity() != null);
        Intent open = shadowOf(web).getNextStartedActivity();
        // The deep-link activity finishes itself once it has handed over to the schedule.
        assertTrue(web.isFinishing());

        CanalePalinsestoActivity schedule = Robolectric.buildActivity(CanalePalinsestoActivity.class, open).setup().get();
        assertEquals("SVT1", schedule.getSupportActionBar().getTitle());
        ViewPager pager = schedule.findViewById(R.id.pager);
        assertEquals(AppConfig.DAYS_TO_SHOW, pager.getAdapter().getCount());
        // Raises the pager's offscreen limit to the full page count so that every day's fragment
        // is created. Otherwise only the current page and its neighbour would load, and
        // loadedPages would time out.
        pager.setOffscreenPageLimit(AppConfig.DAYS_TO_SHOW);
        List<Fragment> pages = loadedPages(schedule, AppConfig.DAYS_TO_SHOW);

        for (Fragment page : pages) {
            ListView list = page.getView().findViewById(R.id.listview);
            for (int i = 0; i < list.getCount(); i++) {
                ProgrammaTV p = (ProgrammaTV) list.getItemAtPosition(i);
                assertEquals(1, p.getChannelId());
                // Each row's start date must equal its page's date, after conversion to device
                // time.
                assertEquals(page.getArguments().getString("data"), p.getStartDate());
            }
        }
        // Today's page is on the programme on air (SVT1's day starts at 00:00, so one always is).
        ListView today = pages.get(0).getView().findViewById(R.id.listview);
        // The page itself chose this position; the test only reads it.
        int selected = today.getSelectedItemPosition();
        ProgrammaTV onAir = (ProgrammaTV) today.getItemAtPosition(selected);
        // Times are parsed in the device's zone, which is the zone the schedule displays.
        SimpleDateFormat local = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Date now = new Date();
        // Checks that start is at or before now and end is after now. The start time is the
        // failure message.
        assertTrue(onAir.getStartTime(), !local.parse(onAir.getStartDate() + " " + onAir.getStartTime()).after(now)
                && local.parse(onAir.getEndDate() + " " + onAir.getEndTime()).after(now));

        // getChildAt takes an index among the visible children, hence the subtraction.
        // performItemClick takes the adapter position.
        today.performItemClick(today.getChildAt(selected - today.getFirstVisiblePosition()), selected, 0);
        Intent detail = shadowOf(schedule).getNextStartedActivity();
        assertEquals(ProgrammaDettaglioActivity2.class.getName(), detail.getComponent().getClassName());
        ListaProgrammiTV sent = detail.getParcelableExtra("objProgrammi");
        // The detail screen receives the day's whole list and an index into it. The programme at
        // that index must be the one on air.
        assertEquals(onAir.getIdProgramma(), sent.get(detail.getIntExtra("position", -1)).getIdProgramma());
    }

    @Test
    public void deepLinkWithoutIdClosesAndFailedLoadsOfferRetry() throws Exception {
        WebOggiActivity noId = deepLink("oggi");
        idleUntil(noId::isFinishing);
        assertNull(shadowOf(noId).getNextStartedActivity());

        // Backend down: the retry dialog; retrying once it is back opens the schedule.
        backend.stop();
        WebOggiActivity web = deepLink("2");
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The backend is restarted before the positive button is pressed, so the retry succeeds.
        startBackend();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> shadowOf(web).peekNextStartedActivity() != null);
        Intent open = shadowOf(web).getNextStartedActivity();
        // The id comes from the "2" in the path.
        assertEquals(2, open.getIntExtra("idCanale", -1));

        // A day that fails to load shows the error and Retry, which loads it once the backend is back.
        backend.stop();
        // The schedule opens with the backend down, so every day's load fails.
        CanalePalinsestoActivity schedule = Robolectric.buildActivity(CanalePalinsestoActivity.class, open).setup().get();
        // Two pages are awaited because, with the pager's default offscreen limit of one, only
        // today and tomorrow get created.
        View today = loadedPages(schedule, 2).get(0).getView();
        assertEquals(View.VISIBLE, today.findViewById(R.id.txtErroreConnessione).getVisibility());
        startBackend();
        // Retry reloads the page in place, so the same view and list are watched afterwards.
        today.findViewById(R.id.btnRiprova).performClick();
        ListView list = today.findViewById(R.id.listview);
        idleUntil(() -> list.getCount() > 0);
        assertEquals(View.GONE, today.findViewById(R.id.txtErroreConnessione).getVisibility());
    }

    @Test
    public void dayPagesRunFromTodayTitledTodayTomorrowThenWeekday() {
        // Captured before the adapter is built, so a date change during the test is tolerated: the
        // first page's date must fall between before and now.
        LocalDate before = LocalDate.now();
        DayPagerAdapter days = new DayPagerAdapter(null, 5);
        String[] weekdays = AppController.getInstance().getResources().getStringArray(R.array.giorniSett);
        LocalDate first = LocalDate.parse(days.getItem(0).getArguments().getString("data"));
        assertTrue(!first.isBefore(before) && !first.isAfter(LocalDate.now()));
        assertEquals(AppConfig.DAYS_TO_SHOW, days.getCount());
        for (int i = 0; i < days.getCount(); i++) {
            LocalDate day = first.plusDays(i);
            String title = i == 0 ? AppController.getInstance().getString(R.string.oggi)
                    : i == 1 ? AppController.getInstance().getString(R.string.domani)
                    : weekdays[day.getDayOfWeek().getValue() % 7] + " " + day.format(DateTimeFormatter.ofPattern("dd/MM"));
            Bundle args = days.getItem(i).getArguments();
            // The 5 given to the constructor reaches every page as its "canale" argument. The page
            // count is DAYS_TO_SHOW regardless.
            assertEquals(5, args.getInt("canale"));
            assertEquals(day.toString(), args.getString("data"));
            assertEquals(title, args.getString("dataTitolo"));
            assertEquals(title, days.getPageTitle(i));
        }
    }
}
