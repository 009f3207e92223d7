/*
 * Exercises SettingsActivity by clicking its preference rows through the list adapter and checks
 * what each handler changes. It covers search history emptied in MySuggestionProvider, the consent
 * string removed from the default shared preferences, the night-mode theme with its action-bar
 * titles, and clear-cache acting on Volley's cache, both logo directories and the favourites.
 * Channels are loaded before each test, so favourites and the timeline title are checked against
 * real channels.
 */
package com.dalleren.guidatv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.SearchRecentSuggestions;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.android.volley.Cache;
import com.dalleren.guidatv.se.R;

import app.guide.ui.CacheManager;
import app.util.ChannelCache;
import app.util.FavoriteChannels;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The settings screen and its handlers. */
public class SettingsTest extends BackendTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void loadChannels() throws Exception {
        ChannelCache cache = ChannelCache.getInstance(app);
        cache.reload();
        idleUntil(() -> cache.getChannelMap() != null);
    }

    /** Clicks the row of the preference with this key; false when the screen doesn't show it. */
    private static boolean click(SettingsActivity s, String key) {
        // The adapter's items are the Preference objects themselves, so rows are found by key
        // instead of by position, and a preference the screen leaves out has no row.
        ListView list = s.getListView();
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++)
            if (key.equals(((Preference) rows.getItem(i)).getKey())) {
                shadowOf(list).performItemClick(i);
                return true;
            }
        return false;
    }

    @Test
    public void settingsClearHistoryResetConsentAndNightMode() throws Exception {
        // Seeds one recent query through the platform's SearchRecentSuggestions and waits until
        // the provider returns it, so the later empty check shows the clear really removed
        // something.
        new SearchRecentSuggestions(app, MySuggestionProvider.AUTHORITY, MySuggestionProvider.MODE).saveRecentQuery("Rapport", null);
        idleUntil(() -> !SearchTest.suggestions(app, "").isEmpty());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The value itself is never read; the reset is checked only by the key disappearing.
        prefs.edit().putString("IABTCF_TCString", "stored").commit();

        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("  Impostazioni", s.getActionBar().getTitle());
        // These keys must have no row on the screen.
        for (String removed : new String[]{"pref_zona", "pref_key_hide_sky", "pref_key_hide_rsi"})
            assertFalse(removed, click(s, removed));

        assertTrue(click(s, "pref_key_clear_search_history"));
        assertEquals(s.getString(R.string.search_history_emptied), ShadowToast.getTextOfLatestToast());
        assertTrue(SearchTest.suggestions(app, "").isEmpty());

        assertTrue(click(s, "pref_key_reset_personalized_ads_consent"));
        // Polls until the key is gone instead of checking once right after the click.
        idleUntil(() -> !prefs.contains("IABTCF_TCString"));

        assertTrue(click(s, "pref_key_night_mode"));
        assertEquals(s.getString(R.string.restart_theme), ShadowToast.getTextOfLatestToast());
        // An activity created after the toggle must use the dark theme.
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
        assertEquals(R.style.AppDarkTheme, info.getThemeResId());
        // The plain activities keep their platform action bar at night.
        SettingsActivity night = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("  Impostazioni", night.getActionBar().getTitle());
        TimelineActivity timeline = Robolectric.buildActivity(TimelineActivity.class).setup().get();
        // At night the timeline's platform action bar shows the first channel group's name.
        assertEquals(ChannelCache.getInstance(app).getGroups().get(0), timeline.getActionBar().getTitle());
    }

    @Test
    public void clearCacheEmptiesVolleyAndLogosAndDropsMissingFavourites() throws Exception {
        // Puts one entry under "stored" in the request queue's Volley cache, so clearing can be
        // seen as that key returning null.
        Cache volley = CacheManager.getInstance(AppController.getInstance()).getRequestQueue().getCache();
        Cache.Entry entry = new Cache.Entry();
        entry.data = new byte[]{1};
        volley.put("stored", entry);
        File day = app.getDir("loghiCanaliDir", 0), night = app.getDir("loghiCanaliNightModeDir", 0);
        // createNewFile returns false for an existing file, so these asserts also require that the
        // files were not there before.
        assertTrue(new File(day, "icona_canale_1.png").createNewFile());
        assertTrue(new File(night, "icona_canale_1.png").createNewFile());
        FavoriteChannels favourites = FavoriteChannels.getInstance(app);
        // Channel 1 exists in the stub data and 99 does not, so clearing must drop only 99 from
        // the favourites.
        favourites.add(1, 0);
        favourites.add(99, 1); // no such channel

        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(click(s, "pref_key_clear_cache"));

        assertEquals(s.getString(R.string.cache_emptied), ShadowToast.getTextOfLatestToast());
        assertNull(volley.get("stored"));
        // Both the day and the night logo directories must be left empty.
        assertEquals(0, day.list().length + night.list().length);
        assertTrue(favourites.isFavorite(1));
        assertFalse(favourites.isFavorite(99));
    }
}
