/*
 * Covers the older Java detail activity, the web programme deep link and its recreate case, the
 * episode list, and the error views shown while the backend is stopped. schedule and loadChannels
 * come from ProgrammeDetailTest: they reload the shared ChannelCache and fetch one channel's
 * schedule for tomorrow. The tests pass that list through intent extras, as the main screen's
 * lists do. deepLink builds a link activity for a programme key, and deepLinkText waits for the
 * detail fragment in its container and reads the screen. The backend-down test restarts the
 * backend and reloads the channels in finally, so later tests again see a working server.
 */
package com.dalleren.guidatv;

import static com.dalleren.guidatv.ProgrammeDetailTest.loadChannels;
import static com.dalleren.guidatv.ProgrammeDetailTest.schedule;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.dalleren.guidatv.entities.ListaProgrammiTV;
import com.dalleren.guidatv.se.R;
import com.dalleren.guidatv.ui.programmadettaglio.ProgrammaDettaglioActivity2;

import app.guide.ui.ProgrammaDettaglioFragment;
import app.util.ChannelCache;
import app.util.ProgrammaLoader;
import app.util.TimeUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.time.LocalDate;

/** The older detail screen and the programme deep link; the episode list. */
public class OlderDetailAndEpisodesTest extends BackendTest {

    @Test
    public void olderDetailShowsLogoDateAndThePage() throws Exception {
        ListaProgrammiTV list = schedule(1);
        int position = ProgrammeDetailTest.indexOf(list, "Den enskilde");
        // The whole list travels as a Parcelable together with the index to show; dataTitolo is
        // left empty.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProgrammaDettaglioActivity.class)
                .putExtra("objProgrammi", (android.os.Parcelable) list).putExtra("position", position).putExtra("dataTitolo", "");
        ActivityController<ProgrammaDettaglioActivity> controller = Robolectric.buildActivity(ProgrammaDettaglioActivity.class, intent).setup();
        ProgrammaDettaglioActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== ProgrammaDettaglioActivity\n" + screenText(activity));
        String date = TimeUtils.formatDate(new SimpleDateFormat("yyyy-MM-dd").parse(list.get(position).getStartDate()));
        // With an empty dataTitolo, the title is a space followed by the start date, parsed as
        // yyyy-MM-dd and formatted by TimeUtils.formatDate.
        assertEquals(" " + date, activity.getSupportActionBar().getTitle());
        ViewPager pager = activity.findViewById(R.id.pager);
        // The page is fetched through the adapter at the current item, so the title check holds
        // only if the pager opened at the passed position.
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        assertEquals("Den enskilde", ((TextView) page.getView().findViewById(R.id.titolo)).getText().toString());
        // Pausing and stopping makes the activity's pause and stop callbacks run too, so a throw
        // there fails the test.
        controller.pause().stop();
    }

    @Test
    public void deepLinkShowsTheProgrammeOrOpensTheMainScreen() throws Exception {
        // Keys are the epoch day * 1000 + the programme's index in the backend's data.
        long today = LocalDate.now().toEpochDay() * 1000;
        WebProgrammaActivity unknown = deepLink(today + 999);
        // An unknown key shows no detail; the activity starts MainActivity instead, and the wait
        // ends as soon as that intent is queued.
        idleUntil(() -> shadowOf(unknown).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(unknown).getNextStartedActivity().getComponent().getClassName());

        assertTrue(deepLinkText(today + 4).contains("Den enskilde"));
        // An unknown key after a known one still opens the main screen, and the next known one its own.
        WebProgrammaActivity unknownAgain = deepLink(today + 999);
        idleUntil(() -> shadowOf(unknownAgain).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(unknownAgain).getNextStartedActivity().getComponent().getClassName());
        String shown = deepLinkText(today + 5);
        // Seeing Sportnytt and not Den enskilde proves the detail comes from the new key and not
        // from what the earlier link loaded.
        assertTrue(shown, shown.contains("Sportnytt") && !shown.contains("Den enskilde"));

        // Recreated, as on a rotation: still one detail.
        ActivityController<WebProgrammaActivity> link = Robolectric.buildActivity(WebProgrammaActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://guidatv.example/programma/" + (today + 4)))).setup();
        // The detail fragment must exist before recreate, so the recreated instance starts from
        // saved fragment state.
        idleUntil(() -> link.get().getFragmentManager().findFragmentById(R.id.container) != null);
        link.recreate();
        // The test waits for both the channel map and ProgrammaLoader's programme, then idles. Any
        // fragment the new instance adds is therefore in place before the count.
        idleUntil(() -> ChannelCache.getInstance(link.get()).getChannelMap() != null && ProgrammaLoader.getProgramma() != null);
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one ProgrammaDettaglioFragment must remain: a restored one and a newly added one
        // must not both be present.
        assertEquals(1, link.get().getFragmentManager().getFragments().stream().filter(f -> f instanceof ProgrammaDettaglioFragment).count());
    }

    /** The text of the detail that a link to a known programme shows. */
    private static String deepLinkText(long key) throws Exception {
        WebProgrammaActivity known = deepLink(key);
        idleUntil(() -> known.getFragmentManager().findFragmentById(R.id.container) != null);
        // The extra idle lets the fragment fill its views after it has been attached, before the
        // screen text is read.
        shadowOf(Looper.getMainLooper()).idle();
        String shown = screenText(known);
        System.out.println("== WebProgrammaActivity\n" + shown);
        return shown;
    }

    private static WebProgrammaActivity deepLink(long key) {
        // The intent carries only the data URI, with the key appended to the programma path.
        // buildActivity names the class, so no resolution takes place.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://guidatv.example/programma/" + key));
        return Robolectric.buildActivity(WebProgrammaActivity.class, intent).setup().get();
    }

    @Test
    public void episodesUnderDateHeadersAndTapOpensDetail() throws Exception {
        loadChannels();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PuntateActivity.class).putExtra("idPuntate", 101);
        PuntateActivity activity = Robolectric.buildActivity(PuntateActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.listview);
        idleUntil(() -> list.getAdapter() != null);
        System.out.println("== PuntateActivity\n" + screenText(activity));
        // populateItems makes the list build its rows, so the click at position 5 reaches a real
        // item.
        shadowOf(list).populateItems();
        // Rows alternate date header and episode, so episode k sits at row 2k+1; row 5 is episode
        // 2, which is why the detail opens at position 2.
        shadowOf(list).performItemClick(5);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProgrammaDettaglioActivity2.class.getName(), detail.getComponent().getClassName());
        assertEquals(2, detail.getIntExtra("position", -1));
        // Antikrundan airs once a day on the backend's seven days: a date header before each.
        ListaProgrammiTV episodes = detail.getParcelableExtra("objProgrammi");
        assertEquals(7, episodes.size());
        // Seven episodes plus seven headers give 14 rows. The loop checks that row 2i shows
        // episode i's date and that row 2i+1 has item id i.
        assertEquals(14, list.getAdapter().getCount());
        for (int i = 0; i < 7; i++) {
            String date = TimeUtils.formatDate(new SimpleDateFormat("yyyy-MM-dd").parse(episodes.get(i).getStartDate()));
            TextView header = list.getAdapter().getView(2 * i, null, list).findViewById(R.id.textSeparator);
            assertEquals(date, header.getText().toString());
            assertEquals(i, list.getAdapter().getItemId(2 * i + 1));
        }
        // The third episode starts two days after the first, which confirms one episode per day in
        // date order.
        assertEquals(LocalDate.parse(episodes.get(0).getStartDate()).plusDays(2).toString(), episodes.get(2).getStartDate());
    }

    @Test
    public void backendDownShowsRetry() throws Exception {
        backend.stop();
        try {
            WebProgrammaActivity link = deepLink(LocalDate.now().toEpochDay() * 1000 + 4);
            // With the backend down, the link adds a fragment tagged Errore instead of the detail.
            idleUntil(() -> link.getFragmentManager().findFragmentByTag("Errore") != null);

            Intent intent = new Intent(RuntimeEnvironment.getApplication(), PuntateActivity.class).putExtra("idPuntate", 101);
            PuntateActivity episodes = Robolectric.buildActivity(PuntateActivity.class, intent).setup().get();
            // The episode screen shows its retry button and the connection-error text.
            idleUntil(() -> episodes.findViewById(R.id.btnRiprova).isShown());
            assertTrue(screenText(episodes).contains(episodes.getString(R.string.errore_connessione)));
        } finally {
            // Restarting and reloading run even after a failed assertion, because later tests
            // share the backend and the channel cache.
            startBackend();
            loadChannels();
        }
    }
}
