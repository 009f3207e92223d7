/*
 * Tests ProgrammaDettaglioActivity2, the detail pager over a channel's schedule, and the intents
 * its buttons start. Its static helpers are shared with OlderDetailAndEpisodesTest. loadChannels
 * and schedule fetch a channel's programmes for tomorrow from the backend, and indexOf finds a
 * title in that list. open starts the detail through the activity's companion start from a bare
 * caller and replays the started intent. page picks the resumed page fragment, text reads one of
 * its text views, and tap presses a button and returns what it started. Assertions cover the page
 * texts, each button's target by programme and channel data, and the image preference on a device
 * without Wi-Fi.
 */
package com.dalleren.guidatv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.dalleren.guidatv.entities.ListaProgrammiTV;
import com.dalleren.guidatv.se.R;
import com.dalleren.guidatv.ui.programmadettaglio.ProgrammaDettaglioActivity2;

import app.util.ChannelCache;
import app.util.ScheduleLoader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;

/** The Kotlin detail pager over a channel's schedule, and its buttons. */
public class ProgrammeDetailTest extends BackendTest {

    static void loadChannels() throws Exception {
        ChannelCache cache = ChannelCache.getInstance(RuntimeEnvironment.getApplication());
        cache.setListener(null);
        cache.reload();
        // Unlike the main-screen setup, this waits for the channel map rather than the groups.
        idleUntil(() -> cache.getChannelMap() != null);
    }

    /** Channel's schedule for tomorrow (every programme still to come), from the backend. */
    static ListaProgrammiTV schedule(int channel) throws Exception {
        loadChannels();
        ScheduleLoader loader = new ScheduleLoader(RuntimeEnvironment.getApplication());
        boolean[] done = {false};
        // The listener only flips a flag in a one-element array, and the wait ends on it. The
        // result is then read from ScheduleLoader's static getProgrammes, so it is whatever
        // schedule was loaded last.
        loader.setListener(() -> done[0] = true);
        // LocalDate.toString gives the ISO yyyy-MM-dd form; tomorrow is used so every programme
        // lies ahead of the clock.
        loader.loadSchedule(channel, LocalDate.now().plusDays(1).toString());
        idleUntil(() -> done[0]);
        return ScheduleLoader.getProgrammes();
    }

    static int indexOf(ListaProgrammiTV list, String title) {
        for (int i = 0; i < list.size(); i++)
            if (list.get(i).getTitle().equals(title)) return i;
        // An unknown title fails the test with that title as the message.
        throw new AssertionError(title);
    }

    /** Opens the detail as the lists do, at the given title; returns the activity. */
    static ProgrammaDettaglioActivity2 open(ListaProgrammiTV list, String title) {
        // A plain Activity serves as caller, so the started intent is exactly what start builds
        // from the position, the empty title and the list.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        ProgrammaDettaglioActivity2.Companion.start(caller, indexOf(list, title), "", list);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        ProgrammaDettaglioActivity2 detail = Robolectric.buildActivity(ProgrammaDettaglioActivity2.class, intent).setup().get();
        // Idling lets the pager create its pages before page() looks for the resumed one.
        shadowOf(Looper.getMainLooper()).idle();
        return detail;
    }

    /** The view of the page on screen (the only resumed page). */
    static View page(ProgrammaDettaglioActivity2 detail) {
        for (Fragment f : detail.getSupportFragmentManager().getFragments())
            if (f.isResumed()) return f.getView();
        throw new AssertionError("no page");
    }

    static String text(View page, int id) {
        // String.valueOf turns a null text into "null" instead of throwing.
        return String.valueOf(((android.widget.TextView) page.findViewById(id)).getText());
    }

    /** The buttons act on touch up. */
    static Intent tap(Activity activity, View button) {
        // A down and then an up at (1,1), inside the button, make one full press. performClick is
        // not used because these buttons act on the up event.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void detailOpensAtTheTappedProgrammeAndPages() throws Exception {
        ListaProgrammiTV list = schedule(1);
        ProgrammaDettaglioActivity2 detail = open(list, "Den enskilde");
        View page = page(detail);
        System.out.println("== ProgrammaDettaglioActivity2\n" + screenText(detail));
        assertEquals("Den enskilde", text(page, R.id.title));
        assertEquals("Drama Film", text(page, R.id.secondaryTitle));
        assertEquals("SVT1", text(page, R.id.channelName));
        assertEquals("Svensk dramafilm.", text(page, R.id.description));
        assertTrue(text(page, R.id.info).contains("Regia: Anna Berg"));
        // The calendar button starts an ACTION_INSERT intent. The share button starts a chooser
        // whose EXTRA_INTENT holds the share text, which begins with title, dash, channel.
        assertEquals(Intent.ACTION_INSERT, tap(detail, page.findViewById(R.id.calendarButton)).getAction());
        Intent share = tap(detail, page.findViewById(R.id.shareButton)).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Den enskilde - SVT1"));

        ViewPager pager = detail.findViewById(R.id.pager);
        // Paging forward shows the next programme of the same schedule.
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Sportnytt", text(page(detail), R.id.title));

        page(detail).findViewById(R.id.channelName).performClick();
        Intent channel = shadowOf(detail).getNextStartedActivity();
        assertEquals(CanalePalinsestoActivity.class.getName(), channel.getComponent().getClassName());
        // Tapping the channel name opens that channel's schedule, with idCanale equal to the
        // channel passed to schedule.
        assertEquals(1, channel.getIntExtra("idCanale", 0));
    }

    @Test
    public void buttonsFollowTheProgrammeData() throws Exception {
        ListaProgrammiTV svt1 = schedule(1);
        ProgrammaDettaglioActivity2 detail = open(svt1, "Den enskilde");
        View page = page(detail);
        page.findViewById(R.id.trailerImageButton).performClick();
        Intent trailer = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, trailer.getAction());
        assertEquals("https://www.youtube.com/watch?v=stub1", trailer.getDataString());
        // With no app for the link, the tap does nothing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        page.findViewById(R.id.trailerImageButton).performClick();
        assertNull(shadowOf(detail).getNextStartedActivity());
        // Checking is turned off again so the later taps in this test return their intents.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        // No MyMovies link: a web search for the title.
        Intent search = tap(detail, page.findViewById(R.id.movieLinkButton));
        // The space in the title is encoded as a plus sign in the search query.
        assertEquals("https://www.google.com/search?q=Den+enskilde", search.getParcelableExtra("url").toString());
        Intent imdb = tap(detail, page.findViewById(R.id.imdbButton));
        assertEquals("https://www.imdb.com/title/tt0000001/", imdb.getParcelableExtra("url").toString());
        // Den enskilde has no episode list, so its episodes button is hidden.
        assertEquals(View.GONE, page.findViewById(R.id.episodesButton).getVisibility());
        // The channel's live page, in the internal browser.
        Intent live = tap(detail, page.findViewById(R.id.liveButton));
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, live).setup().get();
        WebView web = browser.findViewById(R.id.webview);
        assertEquals("https://www.svtplay.se/kanaler/svt1", shadowOf(web).getLastLoadedUrl());

        // The web link, in the internal browser.
        detail = open(svt1, "Morgonstudion");
        page(detail).findViewById(R.id.link).performClick();
        Intent webLink = shadowOf(detail).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), webLink.getComponent().getClassName());
        assertEquals("https://www.svt.se/morgonstudion", webLink.getParcelableExtra("url").toString());

        detail = open(svt1, "Antikrundan");
        page = page(detail);
        assertEquals(View.GONE, page.findViewById(R.id.trailerImageButton).getVisibility());
        // Antikrundan has no trailer but has episodes; its button passes the series id 101 that
        // the episode tests also use.
        Intent episodes = tap(detail, page.findViewById(R.id.episodesButton));
        assertEquals(PuntateActivity.class.getName(), episodes.getComponent().getClassName());
        assertEquals(101, episodes.getIntExtra("idPuntate", 0));
        // No IMDb key: an IMDb search for the title.
        Intent imdbSearch = tap(detail, page.findViewById(R.id.imdbButton));
        assertEquals("https://www.imdb.com/find?q=Antikrundan", imdbSearch.getParcelableExtra("url").toString());

        // Sky Cinema: a MyMovies link and no live page.
        detail = open(schedule(7), "Familjefilm");
        page = page(detail);
        Intent myMovies = tap(detail, page.findViewById(R.id.movieLinkButton));
        assertEquals("https://www.mymovies.it/film/stub", myMovies.getParcelableExtra("url").toString());
        assertEquals(View.GONE, page.findViewById(R.id.liveButton).getVisibility());
    }

    @Test
    public void imagesOnWifiOnlyOnADeviceWithoutWifi() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_download_immagini", "wifi").commit();
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        // The preference asks for images on Wi-Fi only, and the device reports no Wi-Fi network.
        // The page still shows its text, but the app bar layout holding the header is gone.
        ProgrammaDettaglioActivity2 detail = open(schedule(1), "Den enskilde");
        assertEquals("Den enskilde", text(page(detail), R.id.title));
        assertEquals(View.GONE, page(detail).findViewById(R.id.appbarlayout).getVisibility());
    }
}
