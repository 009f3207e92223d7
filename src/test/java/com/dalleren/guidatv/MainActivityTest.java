/*
 * Drives the main screen through Robolectric against the backend that BackendTest provides. It
 * checks where deep links land, what the options menu holds and how the rating prompt records a
 * vote. Before every test, loadChannels makes the shared ChannelCache reload and waits for its
 * groups, so the group counts and group 0 used in the assertions come from the backend's data.
 * Deep-link tests follow a chain of started intents. The web activity finishes and hands an intent
 * to MainActivity; on a fresh install MainActivity hands one to SplashActivity, and the splash's
 * own next intent is replayed into a new MainActivity.
 */
package com.dalleren.guidatv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.viewpager.widget.ViewPager;

import com.dalleren.guidatv.se.R;

import app.util.ChannelCache;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The main screen: opened by a deep link, and its options menu. */
public class MainActivityTest extends BackendTest {

    /** The channels that the splash loads. */
    @Before
    public void loadChannels() throws Exception {
        ChannelCache cache = ChannelCache.getInstance(RuntimeEnvironment.getApplication());
        // Clearing the listener first means the reload reports to nobody. The wait for a non-null
        // group list is what lets the tests read getGroups without racing the load.
        cache.setListener(null);
        cache.reload();
        idleUntil(() -> cache.getGroups() != null);
    }

    @Test
    public void onAirLinkWithTypeOpensUpNextPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The package is set so resolution only looks at this app's activities. The assertion then
        // proves that the manifest, not the test, routes the on-air link with a type to
        // WebInOndaActivity.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://guidatv.example/inonda/?t=S")).setPackage(app.getPackageName());
        assertEquals(WebInOndaActivity.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        WebInOndaActivity web = Robolectric.buildActivity(WebInOndaActivity.class, view).setup().get();
        // WebInOndaActivity only forwards: it finishes at once, and the intent it started is the
        // one MainActivity is built from.
        assertTrue(web.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(web).getNextStartedActivity()).setup().get();
        ViewPager pager = main.findViewById(R.id.pager);
        // The up-next page is pager index 1. The wait lets the pager settle on it before the title
        // is read; the printed screen text is for inspection only.
        idleUntil(() -> pager.getCurrentItem() == 1);
        System.out.println(screenText(main));
        assertEquals(main.getString(R.string.title_aseguire), main.getSupportActionBar().getTitle());
        // No group is named in the link, so the subtitle is the first group in the cache.
        assertEquals(ChannelCache.getInstance(main).getGroups().get(0), main.getSupportActionBar().getSubtitle());
    }

    @Test
    public void menuListsGroupsThenSearchAndTimeline() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A MenuBuilder lets the activity fill a menu that the test can query without an action
        // bar showing it.
        Menu menu = new MenuBuilder(main);
        main.onCreateOptionsMenu(menu);
        ArrayList<String> groups = ChannelCache.getInstance(main).getGroups();
        // The menu holds one item per group plus two more. Search sits at index groups.size(), so
        // the groups come first and search comes right after them; the timeline item is reached by
        // its id.
        assertEquals(groups.size() + 2, menu.size());
        assertEquals(R.id.menu_search, menu.getItem(groups.size()).getItemId());

        // A group reopens on air on that group: one row per channel of it.
        main.onOptionsItemSelected(menu.getItem(1));
        // Item 1 is the second group. The expected row count is that group's channel count in the
        // cache, so the wait ends only once every channel has a row.
        int channels = ChannelCache.getInstance(main).getChannelsByGroup(groups.get(1)).size();
        idleUntil(() -> ((ListView) main.findViewById(R.id.listview)).getCount() == channels);
        assertEquals(groups.get(1), main.getSupportActionBar().getSubtitle());

        main.onOptionsItemSelected(menu.findItem(R.id.menu_timeline));
        // The timeline opens as its own activity rather than as a page of the main screen.
        assertEquals(TimelineActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rateButtonWithNoStoreAppRecordsTheVote() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences rater = app.getSharedPreferences("com.dalleren.guidatv.apprater", Context.MODE_PRIVATE);
        // The rater's file gets a launch count of 19 and a first launch 8 × 86,400,000 =
        // 691,200,000 ms (eight days) back, which makes the following MainActivity launch show the
        // rating dialog.
        rater.edit().putLong("launch_count", 19).putLong("date_firstlaunch", System.currentTimeMillis() - 8 * 86400000L).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        // Other dialogs may be shown as well. The rating prompt is taken as the first one whose
        // class is exactly Dialog, not a subclass.
        Dialog dialog = ShadowDialog.getShownDialogs().stream().filter(d -> d.getClass() == Dialog.class).findFirst().get();
        // From here on, Robolectric throws ActivityNotFoundException for any started intent that
        // no activity resolves, as when no store app is installed.
        shadowOf(app).checkActivities(true);
        // The rate button follows the stars and the text.
        ((ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(2).performClick();
        // The vote is still saved and the dialog dismissed even though the store could not be
        // opened.
        assertTrue(rater.getBoolean("voted", false));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void deepLinkOnFirstStartOpensItsScreenThroughTheSplash() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Links and titles pair by index: on air with type s, then prime time and late evening.
        // The last two take their titles from nav_drawer_items entries 2 and 3.
        String[] links = {"inonda/?t=s", "primaserata/", "secondaserata/"};
        String[] titles = {app.getString(R.string.title_aseguire), app.getResources().getStringArray(R.array.nav_drawer_items)[2],
                app.getResources().getStringArray(R.array.nav_drawer_items)[3]};
        for (int i = 0; i < links.length; i++) {
            // A fresh install: no channels saved yet.
            app.deleteFile("stateCanali");
            // Singletons are dropped as well, so channels held in memory since loadChannels cannot
            // hide the deleted file.
            forgetSingletons();
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://guidatv.example/" + links[i])).setPackage(app.getPackageName());
            // Each link's handler class is read from the manifest's resolution, so every link goes
            // through its own web activity.
            Class<? extends Activity> web = Class.forName(app.getPackageManager().resolveActivity(view, 0).activityInfo.name).asSubclass(Activity.class);
            Intent toMain = shadowOf(Robolectric.buildActivity(web, view).setup().get()).getNextStartedActivity();
            // Only create() runs. With no channels saved, MainActivity starts the splash during
            // creation, and the test follows that intent instead of showing the screen.
            MainActivity first = Robolectric.buildActivity(MainActivity.class, toMain).create().get();
            Intent toSplash = shadowOf(first).getNextStartedActivity();
            assertEquals(SplashActivity.class.getName(), toSplash.getComponent().getClassName());

            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, toSplash).setup().get();
            idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
            // The intent from the splash still carries the link's target, so this MainActivity
            // opens at the linked screen. Idling the main looper lets the title be set before it
            // is read.
            MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            // The link is the assertion message, so a failure names which of the three links
            // broke.
            assertEquals(links[i], titles[i], main.getSupportActionBar().getTitle());
            assertEquals(ChannelCache.getInstance(main).getGroups().get(0), main.getSupportActionBar().getSubtitle());
        }
    }
}
