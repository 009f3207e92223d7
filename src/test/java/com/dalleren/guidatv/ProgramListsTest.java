/*
 * Checks the main screen's programme lists: on air, up next, prime time and late evening. Expected
 * titles come from StubData for a list of channel ids at a given time. mainIntent runs the splash,
 * which loads the channels, and returns the intent that opens MainActivity. page, titles and
 * drawerList wait for the pager pages or the drawer screens and read their row titles.
 * assertTapOpensDetail follows a row tap into ProgrammaDettaglioActivity2. Times for
 * StubData.assertShown are taken before the screen loads. Favourites and the hide-Sky preference
 * change which channels appear and in what order; the favourites are removed again in finally.
 */
package com.dalleren.guidatv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.dalleren.guidatv.entities.ListaProgrammiTV;
import com.dalleren.guidatv.se.R;
import com.dalleren.guidatv.ui.programmadettaglio.ProgrammaDettaglioActivity2;

import app.guide.ui.ProgramsPerDayFragment;
import app.util.FavoriteChannels;
import config.AppConfig;
import stubbackend.StubBackend;

import java.net.URL;
import java.time.Duration;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The main screen's programme lists: on air and up next, prime time and late evening. */
public class ProgramListsTest extends BackendTest {

    /** The intent the splash sends once the channels are loaded. */
    private static Intent mainIntent() throws Exception {
        // The splash is where the channels are loaded; its next started intent is the one
        // MainActivity is built from.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        return shadowOf(splash).getNextStartedActivity();
    }

    /** The list of the on-air (0) or up-next (1) page, once the page exists. */
    private static ListView page(MainActivity main, int index) throws Exception {
        // A one-element array lets the lambda given to idleUntil store the list it finds.
        ListView[] list = new ListView[1];
        idleUntil(() -> {
            // The pages are child fragments of the fragment in content_frame. The one whose
            // indicePagina matches index is picked, and the wait ends only once that page has a
            // view.
            for (Fragment f : main.getFragmentManager().findFragmentById(R.id.content_frame).getChildFragmentManager().getFragments())
                if (f instanceof ProgramsPerDayFragment && f.getArguments().getInt("indicePagina") == index)
                    list[0] = f.getView().findViewById(R.id.listview);
            return list[0] != null;
        });
        return list[0];
    }

    /** The titles of the list's rows, once it has some. */
    private static List<String> titles(ListView list) throws Exception {
        // Each row's view is built through the adapter rather than read from the screen, so rows
        // below the visible area are included.
        idleUntil(() -> list.getAdapter() != null && list.getCount() > 0);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++)
            out.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.titolo)).getText().toString());
        return out;
    }

    /** The list of the prime time (2) or late evening (3) screen, opened from the drawer. */
    private static ListView drawerList(MainActivity main, int position) throws Exception {
        ((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, position, position);
        // The drawer click replaces content_frame. The wait ends when it holds a SerataFragment,
        // whose list is then returned.
        idleUntil(() -> main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof MainActivity.SerataFragment);
        return main.findViewById(R.id.content_frame).findViewById(R.id.listview);
    }

    /** A tap on a row opens the detail pager at that row's programme. */
    private static void assertTapOpensDetail(MainActivity main, ListView list, int row) throws Exception {
        // The title is read before the tap. The list extra must hold that same title at the
        // position extra, and the opened pager must start on the same row, so the detail receives
        // the list in row order.
        String title = titles(list).get(row);
        list.performItemClick(null, row, row);
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(ProgrammaDettaglioActivity2.class.getName(), detail.getComponent().getClassName());
        ListaProgrammiTV programmes = detail.getParcelableExtra("objProgrammi");
        assertEquals(title, programmes.get(detail.getIntExtra("position", -1)).getTitle());
        Activity shown = Robolectric.buildActivity(ProgrammaDettaglioActivity2.class, detail).setup().get();
        assertEquals(row, ((ViewPager) shown.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void onAirAndUpNextOfTheFirstGroup() throws Exception {
        // t0 is taken before the screen loads, and assertShown gets it along with a function of
        // time for the expected titles.
        LocalTime t0 = LocalTime.now();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, mainIntent()).setup().get();
        List<Integer> group = StubData.channels("Fri tv");
        StubData.assertShown(titles(page(main, 0)), t0, t -> StubData.airing(group, t, false));
        ListView next = page(main, 1);
        StubData.assertShown(titles(next), t0, t -> StubData.airing(group, t, true));
        // The first visible row is kept through CacheManager when the other page comes up.
        page(main, 0).setSelection(2);
        // Idling 100 ms after each step lets the selection be recorded and the other page come up
        // before its position is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The up-next list now starts at row 2, the same row selected on the on-air page.
        assertEquals(2, next.getFirstVisiblePosition());
        assertTapOpensDetail(main, next, 3);
    }

    @Test
    public void favouritesGroupInFavouriteOrderAndHiddenSky() throws Exception {
        FavoriteChannels favourites = FavoriteChannels.getInstance(RuntimeEnvironment.getApplication());
        int[] order = {5, 2, 7};
        for (int i = 0; i < order.length; i++)
            favourites.add(order[i], i);
        try {
            LocalTime t0 = LocalTime.now();
            MainActivity main = Robolectric.buildActivity(MainActivity.class, mainIntent()).setup().get();
            // With favourites saved, the screen opens on the Preferiti group.
            assertEquals("Preferiti", main.getSupportActionBar().getSubtitle());
            StubData.assertShown(titles(page(main, 0)), t0, t -> StubData.airing(List.of(5, 2, 7), t, false));

            PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("pref_key_hide_sky", true).commit();
            // A new MainActivity is built so the hide-Sky preference is read on creation. Up next
            // then lists only channels 5 and 2, so channel 7 is left out.
            main = Robolectric.buildActivity(MainActivity.class, mainIntent()).setup().get();
            StubData.assertShown(titles(page(main, 1)), t0, t -> StubData.airing(List.of(5, 2), t, true));
            // Prime time: sorted by start (20:45, 21:00) rather than in favourite or data order.
            assertEquals(List.of("Hockey: SHL", "Dokument inifrån"), titles(drawerList(main, 2)));
            // The on-air pages went with their screen.
            assertTrue(main.getFragmentManager().getFragments().stream().noneMatch(f -> f instanceof ProgramsPerDayFragment));
        } finally {
            for (int id : order)
                favourites.remove(id);
            // Saving after the removals leaves stored favourites empty for the tests that follow.
            favourites.save();
        }
    }

    @Test
    public void retryRecoversAfterBackendFailure() throws Exception {
        Intent intent = mainIntent();
        // The port is kept so the backend can come back on the port that the app's server URL
        // points to.
        int port = new URL(AppConfig.getServerUrl()).getPort();
        backend.stop();
        // Built with the backend stopped, the on-air page shows its retry button and the
        // connection-error text.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ListView list = page(main, 0);
        View page = (View) list.getParent();
        idleUntil(() -> page.findViewById(R.id.btnRiprova).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, page.findViewById(R.id.txtErroreConnessione).getVisibility());

        backend = StubBackend.start(port);
        // t0 is taken after the restart and before the retry, which is when the list is reloaded.
        LocalTime t0 = LocalTime.now();
        page.findViewById(R.id.btnRiprova).performClick();
        List<String> shown = titles(list);
        // Once the rows have arrived, the retry button is gone.
        assertEquals(View.GONE, page.findViewById(R.id.btnRiprova).getVisibility());
        StubData.assertShown(shown, t0, t -> StubData.airing(StubData.channels("Fri tv"), t, false));
    }

    @Test
    public void primeTimeAndLateEvening() throws Exception {
        // This call is made only for its effect: running the splash loads the channels.
        mainIntent();
        // The prime-time link opens the main screen at drawer position 2.
        Intent intent = shadowOf(Robolectric.buildActivity(WebPrimaserataActivity.class).setup().get()).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        List<Integer> group = StubData.channels("Fri tv");
        ListView list = main.findViewById(R.id.content_frame).findViewById(R.id.listview);
        // Prime time is expected to match what the group airs at 21:00, and late evening (drawer
        // position 3) what it airs at 23:00.
        assertEquals(StubData.airing(group, LocalTime.of(21, 0), false), titles(list));
        assertTapOpensDetail(main, list, 1);

        assertEquals(StubData.airing(group, LocalTime.of(23, 0), false), titles(drawerList(main, 3)));
    }
}
