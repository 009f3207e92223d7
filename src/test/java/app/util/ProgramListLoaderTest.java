/*
 * Drives ProgramListLoader against the stub backend and checks its loaded lists, its per-tab
 * filter, and its search for the programme on air. Every load goes through the load helper, which
 * sets a listener and waits for it, so each assertion sees a finished load. The edge test builds
 * programmes around the current minute and repeats until the minute hasn't changed, so the
 * expected index doesn't depend on timing.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dalleren.guidatv.BackendTest;
import com.dalleren.guidatv.StubData;
import com.dalleren.guidatv.entities.ListaProgrammiTV;
import com.dalleren.guidatv.entities.ProgrammaTV;

import config.AppConfig;
import stubbackend.StubBackend;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** ProgramListLoader: programmes of one type for a tab, and the one on air among them. */
public class ProgramListLoaderTest extends BackendTest {

    private static List<String> titles(ListaProgrammiTV list) {
        List<String> out = new ArrayList<>();
        for (ProgrammaTV p : list)
            out.add(p.getTitle());
        return out;
    }

    /** Loads and waits for the listener. */
    private static void load(ProgramListLoader loader, String q, String tab) throws Exception {
        // A one-element array is used because a lambda can only capture effectively final locals,
        // but it may change an array's element.
        boolean[] done = {false};
        loader.setListener(() -> done[0] = true);
        loader.load(q, tab);
        idleUntil(() -> done[0]);
    }

    @Test
    public void loadsATypeForATabAndReportsAFailure() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The channel map is reloaded and waited for before any load, so the loads run with the
        // channels in place.
        ChannelCache.getInstance(app).reload();
        idleUntil(() -> ChannelCache.getInstance(app).getChannelMap() != null);
        ProgramListLoader loader = new ProgramListLoader(app, false, false, false, false);
        List<Integer> nationella = StubData.channels("Fri tv");

        // This time is taken before the load, so the expected on-air programmes are worked out
        // from the same starting time.
        LocalTime t0 = LocalTime.now();
        load(loader, "Film", "Fri tv");
        assertNull(loader.getError());
        StubData.assertShown(titles(loader.getPrograms()), t0, t -> StubData.ofType(nationella, "Film", t));
        assertEquals(titles(loader.getPrograms()), titles(ProgramListLoader.filterByCategory("Fri tv")));
        assertTrue(ProgramListLoader.filterByCategory("Sport").isEmpty());

        // Favourites all in one category: the tab is sent as that category, then filtered to them.
        FavoriteChannels favourites = FavoriteChannels.getInstance(app);
        favourites.add(4, 0);
        favourites.add(3, 1);
        // The finally block removes both favourites even when an assertion fails, so later tests
        // start without them.
        try {
            load(loader, "Film", "Preferiti");
            StubData.assertShown(titles(loader.getPrograms()), t0, t -> StubData.ofType(nationella, "Film", t));
            assertEquals(List.of("Brottsplats", "Action natt"), titles(ProgramListLoader.filterByCategory("Preferiti")));
        } finally {
            favourites.remove(4);
            favourites.remove(3);
        }

        // The port is read from the server URL before the backend is stopped, so the finally block
        // can restart it on the same port for the tests that follow.
        int port = new URL(AppConfig.getServerUrl()).getPort();
        backend.stop();
        try {
            load(loader, "Film", "Fri tv");
            assertNotNull(loader.getError());
        } finally {
            backend = StubBackend.start(port);
        }
    }

    /** A programme from now + from to now + to minutes; "" dates when bad. */
    private static ProgrammaTV at(int from, int to, boolean bad) {
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd"), time = new SimpleDateFormat("HH:mm");
        ProgrammaTV p = new ProgrammaTV();
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, from);
        // Only the start date is spoiled when bad; the times and the end date stay valid, so just
        // that date breaks the programme.
        p.setStartDate(bad ? "" : date.format(c.getTime()));
        p.setStartTime(time.format(c.getTime()));
        // Adding the span's length, to - from, puts the end at now + to minutes; for example,
        // {-30, 30} ends 30 minutes ahead.
        c.add(Calendar.MINUTE, to - from);
        p.setEndDate(date.format(c.getTime()));
        p.setEndTime(time.format(c.getTime()));
        return p;
    }

    /** The index found for programmes given as {from, to} minutes around now (null: a bad date), within one minute. */
    private static int current(int[]... spans) {
        // If the minute changes between building the list and the search, the times no longer sit
        // around the search's own now, so the round is repeated.
        while (true) {
            long minute = System.currentTimeMillis() / 60000;
            ListaProgrammiTV list = new ListaProgrammiTV();
            for (int[] s : spans)
                list.add(s == null ? at(0, 1, true) : at(s[0], s[1], false));
            int found = ProgramListLoader.findCurrentProgramIndex(list);
            if (minute == System.currentTimeMillis() / 60000)
                return found;
        }
    }

    @Test
    public void findCurrentProgramIndexEdges() {
        assertEquals(0, ProgramListLoader.findCurrentProgramIndex(null));
        assertEquals(0, ProgramListLoader.findCurrentProgramIndex(new ListaProgrammiTV()));
        // The second programme runs from 30 minutes ago to 30 minutes ahead, so it is on air and
        // the index is 1.
        assertEquals(1, current(new int[]{-90, -30}, new int[]{-30, 30}));
        // On air from its start minute to its end minute: on a shared edge the earlier one wins.
        assertEquals(1, current(new int[]{-90, -30}, new int[]{0, 60}));
        assertEquals(1, current(new int[]{-90, -30}, new int[]{-30, 0}, new int[]{0, 60}));
        // Nothing on air, or a bad date before the one on air: 0.
        assertEquals(0, current(new int[]{-90, -30}, new int[]{30, 60}));
        // The null span is a programme with a bad date, and the test expects it to stop the search
        // before the programme on air at index 2.
        assertEquals(0, current(new int[]{-90, -30}, null, new int[]{-30, 30}));
    }
}
