/*
 * Handles search Intents. It saves the query to recent suggestions, then tries to resolve it to a
 * channel and open that channel's schedule, closing itself. Short numeric queries are looked up by
 * LCN, then by satellite channel number; other queries are looked up by channel name. When a name
 * query matches no channel, a ProgramSearch runs with the hide-provider preferences and reports
 * back through onSearchFinished. That callback shows an error with retry, a no-results message, or
 * a list whose rows open the detail screen. errorText and retryButton are assigned only for
 * ACTION_SEARCH Intents, and a banner ad follows the lifecycle methods.
 */
package com.dalleren.guidatv;

import android.app.SearchManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.SearchRecentSuggestions;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.dalleren.guidatv.entities.Canale;
import com.dalleren.guidatv.se.R;
import com.dalleren.guidatv.ui.programmadettaglio.ProgrammaDettaglioActivity2;

import app.guide.ui.ScheduleAdapter;

import app.util.AdController;
import app.util.AnalyticsTracker;
import app.util.AppUtils;
import app.util.ChannelCache;
import app.util.ProgramSearch;

import config.AppConfig;

/**
 * Activity per la ricerca.
 */
public class SearchableActivity extends AppCompatActivity
        implements ProgramSearch.SearchListener {
    /**
     * Assigned only when a name query matches no channel. The retry button becomes visible only
     * through showError, which runs from onSearchFinished, so this field is set by then.
     */
    private ProgramSearch searchLoader;
    private TextView errorText;
    private Button retryButton;
    AdController adManager;


    /**
     * The "idCanale" extra receives the channel's getNumber(), not the number typed. Finishing
     * removes the results screen from the back stack.
     */
    private void openChannelPage(int channelNumber) {
        // Cambia la pagina
        Intent intent;
        intent = new Intent(this, CanalePalinsestoActivity.class);
        intent.putExtra("idCanale", channelNumber);
        startActivity(intent);

        finish();
    }

    /**
     * Example: "7" is numeric with length 1, so LCN 7 is tried, then satellite channel 7. "1234"
     * has length 4, so it goes to the name lookup even though it is numeric.
     */
    private void searchChannel(String query) {
        // Controlla se è disponibile un canale con un LCN uguale alla query oppure
        // se è disponibile un canale il cui nome contiene la stringa query

        if (query.length()<4 && AppUtils.isNumeric(query)) {
            try {
                // A NumberFormatException here shows the non-numeric LCN message instead of
                // propagating.
                int lcn = Integer.parseInt(query);
                Canale channelInfo = ChannelCache.getInstance(this).getChannelByLcn(lcn);
                if(channelInfo != null){
                    AnalyticsTracker.logMenu("ricerca_lcn", "Ricerca: LCN");
                    openChannelPage(channelInfo.getNumber());
                } else {
                    // The satellite-number lookup runs only when no LCN matches, and only an LCN
                    // match is logged to analytics.
                    channelInfo = ChannelCache.getInstance(SearchableActivity.this).getChannelBySatCh(lcn);
                    if(channelInfo != null){
                        openChannelPage(channelInfo.getNumber());
                    } else {
                        showMessage(getString(R.string.lcn_non_trovato));
                    }
                }
            } catch (NumberFormatException ignored){
                showMessage(getString(R.string.lcn_non_numerico));
            }
        } else {
            Canale channelMap = ChannelCache.getInstance(this).getChannelByName(query);
            if(channelMap != null){
                AnalyticsTracker.logMenu("ricerca_nome_canale", "Ricerca: Nome canale");
                openChannelPage(channelMap.getNumber());
            } else {
                // The hide flags are read at search time, so the latest settings apply. The
                // constructor takes the Mediaset Premium flag before the Sky flag, the reverse of
                // the order they are read in.
                SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(this);
                boolean hideSky = SP.getBoolean("pref_key_hide_sky", false);
                boolean hideMediasetPremium = SP.getBoolean("pref_key_hide_mediasetpremium", false);
                boolean hidePrimafila = SP.getBoolean("pref_key_hide_primafila", false);
                boolean hideRsi = SP.getBoolean("pref_key_hide_rsi", false);

                // A fresh ProgramSearch is built for each search, and its listener is set before
                // search() so the result reaches onSearchFinished.
                searchLoader = new ProgramSearch(this, hideMediasetPremium, hideSky, hidePrimafila, hideRsi);
                searchLoader.setListener(this);
                searchLoader.search(query);
            }
        }
    }

    private void showError(){
        errorText.setText(getString(R.string.errore_connessione));
        errorText.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.VISIBLE);
        retryButton.setEnabled(true);
    }

    /**
     * Unlike showError, this leaves the retry button as it is, since these messages are not
     * retryable.
     */
    private void showMessage(String message){
        errorText.setText(message);
        errorText.setVisibility(View.VISIBLE);
    }

    private void hideError(){
        errorText.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
    }

    /**
     * Checks run in order: error, then empty results, then the filled list.
     */
    @Override
    public void onSearchFinished() {
        if( searchLoader.getError()!=null) {
            showError();
        } else if(searchLoader.getResults().size() == 0 ){
            showMessage(getString(R.string.ricerca_senza_risultati));
        } else {
            hideError();
            ListView listView = findViewById(R.id.listview);
            listView.setAdapter(new ScheduleAdapter(this, searchLoader.getResults()));
            // attach the OnItemCLickListener
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (id != -1) {
                        // Reads getResults() at click time, so the detail screen gets the same
                        // list the adapter shows.
                        ProgrammaDettaglioActivity2.Companion.start(view.getContext(), (int) id, "", searchLoader.getResults());
                    }
                }
            });
        }
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // finish() does not return; the rest of onCreate still runs before the activity closes.
        if (ChannelCache.getInstance(this).getChannelMap() == null) {
            Log.e("SearchableActivity", "getMapCanali()=null");
            finish();
        }

        //Get settings
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(this);
        boolean nightMode = SP.getBoolean("pref_key_night_mode", AppConfig.NIGHT_MODE_DEFAULT);
        if (nightMode) {
            setTheme(R.style.AppDarkTheme);
        }

        setContentView(R.layout.activity_ricerca);

        Intent intent = getIntent();

        // Only ACTION_SEARCH sets up the error views and starts a search; any other Intent gets
        // just the layout and the banner.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            final String query = intent.getStringExtra(SearchManager.QUERY);

            // Mode 1 is SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES. The authority and
            // mode match those SettingsActivity uses to clear the history.
            SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
                    "com.dalleren.guidatv.se.MySuggestionProvider", 1);
            suggestions.saveRecentQuery(query, null);

            errorText = findViewById(R.id.txtErroreConnessione);
            retryButton = findViewById(R.id.btnRiprova);
            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    searchLoader.search(query);
                    retryButton.setEnabled(false);
                }
            });
            // Hidden before searchChannel, which may immediately show a message through errorText.
            hideError();

            // Show the Up button in the action bar.
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setTitle(getString(R.string.title_ricerca) + ": " + query);
            }

            // This may open a channel page and finish() the activity; the banner below is still
            // created in that case.
            searchChannel(query);
        }

        // Ads
        adManager = new AdController();
        LinearLayout adMobPlaceholder = findViewById(R.id.adMobView);
        adManager.showBanner(this, adMobPlaceholder, "search");

    }

    @Override
    public void onDestroy() {
        // Ads are destroyed before super.onDestroy(), paused before super.onPause(), and resumed
        // after super.onResume().
        if (adManager != null) {
            adManager.destroyAds();
        }
        super.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onPause() {
        if (adManager != null) {
            adManager.pauseAds();
        }

        super.onPause();
    }


    @Override
    public void onResume() {
        super.onResume();
        if (adManager != null) {
            adManager.resumeAds();
        }
        AnalyticsTracker.logMenu("risultati_ricerca", "Risultati Ricerca");
    }

}
