/*
 * Runs SearchableActivity with ACTION_SEARCH intents against the stub backend, after @Before has
 * loaded the channel cache. It checks the three outcomes a query can have: a programme list with
 * date headers, a jump straight to a channel's schedule, or a status text in txtErroreConnessione.
 * suggestions() queries MySuggestionProvider through the ContentResolver, and SettingsTest also
 * uses it to inspect the search history. message() reads the status text only while it is on
 * screen, so an empty string means the text is hidden.
 */
package com.dalleren.guidatv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.TextView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dalleren.guidatv.entities.ListaProgrammiTV;
import com.dalleren.guidatv.se.R;
import com.dalleren.guidatv.ui.programmadettaglio.ProgrammaDettaglioActivity2;

import app.util.ChannelCache;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Search by channel number, channel name or programme title, and the recent suggestions. */
public class SearchTest extends BackendTest {

    @Before
    public void loadChannels() throws Exception {
        // Loaded before each test, so channel-number and channel-name queries have channels to
        // match.
        ChannelCache cache = ChannelCache.getInstance(RuntimeEnvironment.getApplication());
        cache.reload();
        idleUntil(() -> cache.getChannelMap() != null);
    }

    private static SearchableActivity search(String query) {
        // The query travels as the SearchManager.QUERY extra of an ACTION_SEARCH intent, which is
        // how the platform delivers a search to a searchable activity.
        Intent intent = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
        return Robolectric.buildActivity(SearchableActivity.class, intent).setup().get();
    }

    /** The recent suggestions the search box reads for a typed prefix. */
    static List<String> suggestions(Context context, String typed) {
        // Builds MySuggestionProvider's suggestion-query URI; the typed prefix is passed as the
        // single argument for the selection " ?".
        Uri uri = Uri.parse("content://" + MySuggestionProvider.AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY);
        List<String> out = new ArrayList<>();
        // The cursor is closed by try-with-resources; each row contributes its
        // SUGGEST_COLUMN_QUERY text, in the order the provider returns.
        try (Cursor c = context.getContentResolver().query(uri, null, " ?", new String[]{typed}, null)) {
            while (c.moveToNext())
                out.add(c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_QUERY)));
        }
        return out;
    }

    /** The message's text, "" while hidden. */
    private static String message(SearchableActivity a) {
        TextView v = a.findViewById(R.id.txtErroreConnessione);
        // isShown is false when the view or any ancestor is not visible, so text left in a hidden
        // view reads as "".
        return v.isShown() ? v.getText().toString() : "";
    }

    @Test
    public void titleListsProgrammesUnderDateHeadersTapOpensDetailAndQueryIsSuggested() throws Exception {
        SearchableActivity a = search("Rapport");
        ListView list = a.findViewById(R.id.listview);
        idleUntil(() -> list.getAdapter() != null);
        // Prints the rendered screen to the test output to help read a failure.
        System.out.println("== SearchableActivity\n" + screenText(a));
        // Rapport airs once a day: one date header before each programme row.
        ListAdapter rows = list.getAdapter();
        int headers = 0;
        // Date headers are recognised by an item id of -1.
        for (int i = 0; i < rows.getCount(); i++)
            if (rows.getItemId(i) == -1) headers++;
        assertEquals(-1, rows.getItemId(0));
        // A header at row 0 and equal header and programme counts mean one header before each
        // programme; at least 6 headers means at least six days with Rapport.
        assertEquals(rows.getCount() - headers, headers);
        assertTrue(headers >= 6);
        assertTrue(screenText(a).contains("Rapport"));

        // Row 1 is the first programme, right after the first header; the detail page receives
        // position 0, the index in the list without headers.
        shadowOf(list).performItemClick(1);
        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals(ProgrammaDettaglioActivity2.class.getName(), detail.getComponent().getClassName());
        assertEquals(0, detail.getIntExtra("position", -1));
        ListaProgrammiTV shownList = detail.getParcelableExtra("objProgrammi");
        assertEquals("Rapport", shownList.get(0).getTitle());

        // Waits instead of asserting at once, until the prefix "Rap" offers the full query as a
        // recent suggestion.
        idleUntil(() -> suggestions(a, "Rap").contains("Rapport"));
    }

    @Test
    public void numberOrNameOpensTheChannelsSchedule() throws Exception {
        // "101" is SVT1's extra LCN, "104" only TV4's satellite number, "999" no channel's;
        // names match whole and ignoring case.
        for (Object[] c : new Object[][]{{"101", 1}, {"104", 3}, {"tv4 sport", 5}}) {
            // Each case pairs a query with the idCanale expected in the started schedule.
            SearchableActivity a = search((String) c[0]);
            Intent next = shadowOf(a).getNextStartedActivity();
            assertEquals(CanalePalinsestoActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(c[1], next.getIntExtra("idCanale", -1));
            // The search activity finishes itself after launching the schedule.
            assertTrue(a.isFinishing());
        }
        SearchableActivity none = search("999");
        // An unknown number shows the not-found text without the retry button.
        assertEquals(none.getString(R.string.lcn_non_trovato), message(none));
        assertFalse(none.findViewById(R.id.btnRiprova).isShown());
    }

    @Test
    public void hiddenSkyLeavesNoResults() throws Exception {
        // Succession airs only on Sky Atlantic.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_key_hide_sky", true).commit();
        SearchableActivity a = search("Succession");
        // Waits for any status text to appear, then checks that it is the no-results one.
        idleUntil(() -> !message(a).isEmpty());
        assertEquals(a.getString(R.string.ricerca_senza_risultati), message(a));
    }

    @Test
    public void failedLoadShowsErrorAndRetryLoadsResults() throws Exception {
        // The backend is stopped so the load fails; finally restarts it even if the error checks
        // fail, so the retry and later tests have it.
        stopBackend();
        SearchableActivity a;
        try {
            a = search("Antikrundan");
            idleUntil(() -> a.findViewById(R.id.btnRiprova).isShown());
            assertEquals(a.getString(R.string.errore_connessione), message(a));
        } finally {
            startBackend();
        }
        // With the backend back, a retry must load the list and hide both the status text and the
        // button.
        a.findViewById(R.id.btnRiprova).performClick();
        ListView list = a.findViewById(R.id.listview);
        idleUntil(() -> list.getAdapter() != null);
        assertEquals("", message(a));
        assertFalse(a.findViewById(R.id.btnRiprova).isShown());
    }
}
