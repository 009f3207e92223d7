/*
 * Lists the broadcasts of one programme, identified by the "idPuntate" Intent extra. onCreate
 * applies the theme, wires the error text and retry button, registers itself as the
 * ProgrammeListBiz listener, and starts loading by id. The loader calls back onLoaded, which
 * either shows a connection error with a retry button or fills the list through ScheduleAdapter.
 * That list comes from the static favourites-first accessor, and tapping a row opens the detail
 * screen with that same list. A banner ad is paused, resumed and destroyed alongside the activity
 * lifecycle.
 */
package com.dalleren.guidatv;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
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

import com.dalleren.guidatv.se.R;
import com.dalleren.guidatv.ui.programmadettaglio.ProgrammaDettaglioActivity2;

import app.guide.ui.ScheduleAdapter;

import app.util.AdController;
import app.util.AnalyticsTracker;
import app.util.ChannelCache;
import app.util.ProgrammeListBiz;

import config.AppConfig;

public class PuntateActivity extends AppCompatActivity
        implements ProgrammeListBiz.ProgrammeLoadListener {
    /**
     * Non-null only once onCreate has reached the ad setup; the lifecycle methods check for null
     * before using it.
     */
    AdController adManager;
    private ProgrammeListBiz loader;
    private TextView errorText;
    private Button retryButton;


    /**
     * Re-enables retry because the retry click disables it while a reload is running.
     */
    private void showError(){
        errorText.setText(getString(R.string.errore_connessione));
        errorText.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.VISIBLE);
        retryButton.setEnabled(true);
    }

    private void hideError(){
        errorText.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
    }

    /**
     * Called by the loader when a load ends. An error takes priority. An empty result with no
     * error changes nothing on screen: no message and no list.
     */
    @Override
    public void onLoaded() {
        if( loader.getError()!=null) {
            showError();
        } else if(ProgrammeListBiz.getProgrammesFavoritesFirst().size() != 0){
            hideError();
            ListView listView = findViewById(R.id.listview);
            listView.setAdapter(new ScheduleAdapter(this, ProgrammeListBiz.getProgrammesFavoritesFirst()));
            // attach the OnItemCLickListener
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Rows with id -1 are not opened. Any other row id is narrowed to int and
                    // passed along with an empty string and the current favourites-first list.
                    if (id != -1) {
                        ProgrammaDettaglioActivity2.Companion.start(view.getContext(), (int) id, "", ProgrammeListBiz.getProgrammesFavoritesFirst());
                    }
                }
            });
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // finish() does not return, so the rest of onCreate still runs and the activity is fully
        // set up before it closes.
        if (ChannelCache.getInstance(this).getChannelMap() == null) {
            Log.e("PuntateAct", "getMapCanali()=null");
            finish();
        }

        //Get settings
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(this);
        boolean nightMode = SP.getBoolean("pref_key_night_mode", AppConfig.NIGHT_MODE_DEFAULT);
        if (nightMode) {
            setTheme(R.style.AppDarkTheme);
        }

        setContentView(R.layout.activity_ricerca);

        // Show the Up button in the action bar.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // getExtras() is dereferenced, so the Intent must carry extras; getInt returns 0 when
        // "idPuntate" is missing.
        Bundle extra = getIntent().getExtras();
        final int idPuntate = extra.getInt("idPuntate");

        loader = new ProgrammeListBiz(null, false, false, false, false);
        // The listener is registered before any load starts, so the first result reaches onLoaded.
        loader.setLoadListener(this);

        errorText = findViewById(R.id.txtErroreConnessione);
        retryButton = findViewById(R.id.btnRiprova);
        // Retry reloads the same id captured in onCreate and disables itself; showError enables it
        // again if the load fails.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loader.loadProgrammeById(idPuntate);
                retryButton.setEnabled(false);
            }
        });

        // Starts with the error views hidden until the first result arrives.
        hideError();

        loader.loadProgrammeById(idPuntate);

        // Ads
        adManager = new AdController();
        LinearLayout adMobPlaceholder = findViewById(R.id.adMobView);
        adManager.showBanner(this, adMobPlaceholder, "puntate");
    }

    @Override
    public void onDestroy() {
        // Ads are torn down before super.onDestroy().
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
        // Ads are paused before super.onPause() and resumed after super.onResume(), mirroring each
        // other.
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
        AnalyticsTracker.logMenu("elenco_puntate", "Elenco Puntate");
    }

}
