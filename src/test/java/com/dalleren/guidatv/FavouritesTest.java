/*
 * Tests favourites. Ticking channels on a group's grid saves them in the default shared
 * preferences as a JSON map from channel id to a four-digit order key. The sort screen lists them
 * in key order and reorders them, and after a restart the favourites group comes first in that
 * order. A second test drives FavoriteChannels directly to fix the key padding, the renumbering on
 * reload and the removal of channels that no longer exist.
 */
package com.dalleren.guidatv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.GridView;

import com.dalleren.guidatv.entities.Canale;
import com.dalleren.guidatv.se.R;
import com.google.gson.Gson;
import com.woxthebox.draglistview.DragListView;

import app.util.ChannelCache;
import app.util.FavoriteChannels;
import model.ChannelIdSet;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Choosing and sorting favourite channels, and FavoriteChannels' order keys. */
public class FavouritesTest extends BackendTest {

    /**
     * The child index equals the adapter position only while the grid is scrolled to the top.
     */
    private static void tick(GridView grid, int position) {
        ((CheckBox) grid.getChildAt(position).findViewById(R.id.grid_item_checkBox)).performClick();
    }

    @Test
    public void tickedAndSortedFavouritesLeadTheGroupsAfterReload() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent next = shadowOf(splash).getNextStartedActivity().putExtra("DrawerPositionWeb", 6);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        idleUntil(() -> main.get().findViewById(R.id.gridview) != null);
        GridView nationella = main.get().findViewById(R.id.gridview);
        // Ticks positions 2 and 0, then ticks position 1 twice so that it ends unticked. The saved
        // map therefore holds only two entries.
        tick(nationella, 2);
        tick(nationella, 0);
        tick(nationella, 1);
        tick(nationella, 1);
        // TV4 (lcn 4) and SVT1 (lcn 1), saved at once with their numbers as order.
        String saved = PreferenceManager.getDefaultSharedPreferences(main.get()).getString("canalipreferitihash", null);
        // Gson parses the JSON object into a plain Map of strings, so the comparison ignores entry
        // order.
        assertEquals(Map.of("3", "0004", "1", "0001"), new Gson().fromJson(saved, Map.class));

        main.get().findViewById(R.id.btnOrder).performClick();
        Intent sort = shadowOf(main.get()).getNextStartedActivity();
        // Pausing the main screen triggers the toast about restarting for the favourites to apply.
        main.pause();
        assertEquals(main.get().getString(R.string.restart_favourites), ShadowToast.getTextOfLatestToast());

        ActivityController<SortingActivity> sorting = Robolectric.buildActivity(SortingActivity.class, sort).setup();
        String shown = screenText(sorting.get());
        System.out.println("== SortingActivity\n" + shown);
        // The sort screen lists favourites by their keys: "0001" comes before "0004".
        assertTrue(shown, shown.contains("\nSVT1\nTV4\n"));
        // What a drag of TV4 above SVT1 does to the list.
        ((DragListView) sorting.get().findViewById(R.id.drag_list_view)).getAdapter().changeItemPosition(1, 0);
        // Pausing the sort screen must store the new order, because the reopened screen below
        // shows it.
        sorting.pause();

        // Goes through the splash again, so the groups are rebuilt from the saved favourites.
        MainActivity reopened = ChannelGridTest.openMain(4);
        assertEquals(reopened.getString(R.string.preferiti), ChannelCache.getInstance(reopened).getGroups().get(0));
        idleUntil(() -> reopened.findViewById(R.id.gridview) != null);
        GridView favourites = reopened.findViewById(R.id.gridview);
        assertEquals("TV4", ((Canale) favourites.getItemAtPosition(0)).getName());
        assertEquals("SVT1", ((Canale) favourites.getItemAtPosition(1)).getName());
    }

    @Test
    public void orderKeysArePaddedRenumberedOnLoadAndMissingChannelsDropped() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        FavoriteChannels favourites = FavoriteChannels.getInstance(app);
        favourites.add(7, 7);
        favourites.add(8, 12345);
        favourites.add(9, 30);
        // Keys are the order number padded to four digits, and larger numbers keep only their last
        // four: 12345 becomes "2345". getPosition(42) likewise gives "0042".
        assertEquals(Map.of("7", "0007", "8", "2345", "9", "0030"), favourites.getFavorites());
        assertEquals("0042", favourites.getPosition(42));
        favourites.save();

        // Forgetting the singletons makes the next getInstance read the saved map again, as after
        // a restart.
        forgetSingletons();
        favourites = FavoriteChannels.getInstance(app);
        // On reload the keys are renumbered from 0000 in their sorted order. "0007" < "0030" <
        // "2345", so channels 7, 9 and 8 get 0000, 0001 and 0002.
        assertEquals(Map.of("7", "0000", "9", "0001", "8", "0002"), favourites.getFavorites());

        // A null channel set removes nothing.
        favourites.removeMissing(null);
        assertEquals(3, favourites.getFavorites().size());
        ChannelIdSet channels = new ChannelIdSet();
        channels.put(7, new Canale());
        channels.put(8, new Canale());
        // Channel 9 is not in the set and is removed. The reload below shows that the result was
        // stored and that the remaining keys were renumbered.
        favourites.removeMissing(channels);
        forgetSingletons();
        assertEquals(Map.of("7", "0000", "8", "0001"), FavoriteChannels.getInstance(app).getFavorites());
    }
}
