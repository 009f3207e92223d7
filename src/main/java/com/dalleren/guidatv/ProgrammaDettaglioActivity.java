/*
 * Hosts a single programme detail fragment for one entry in a list of programmes. onCreate applies
 * the night theme from preferences before inflating the layout, and closes the screen if the
 * channel map is not loaded. It then takes the programme list from the in-process PendingProgramme
 * holder when one is waiting, otherwise from the Intent's parcelable extra. The fragment is added
 * only on a fresh start. The action bar shows the channel logo of the list's first entry and the
 * title passed in the Intent. Resume logs the screen to analytics, and stop notifies the ad
 * controller.
 */
package com.dalleren.guidatv;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.dalleren.guidatv.entities.Canale;
import com.dalleren.guidatv.entities.ListaProgrammiTV;
import com.dalleren.guidatv.se.R;

import app.guide.ui.ProgramDetailFragment;

import app.util.AdController;
import app.util.AnalyticsTracker;
import app.util.ChannelCache;
import app.util.ChannelLogoCache;

import config.AppConfig;

/**
 * An activity representing a single programme detail screen.
 * <p/>
 * This activity is mostly just a 'shell' activity containing nothing
 * more than a {@link ProgramDetailFragment}.
 */
public class ProgrammaDettaglioActivity extends AppCompatActivity {
    /**
     * Set in onCreate; it is dereferenced without a null check, so the theme must provide an
     * action bar.
     */
    ActionBar actionBar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Get settings
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(this);
        // The preference key is the same one the other activities read, so all screens switch
        // theme together; the default comes from AppConfig.
        boolean nightMode = SP.getBoolean("pref_key_night_mode", AppConfig.NIGHT_MODE_DEFAULT);

        // setTheme must run before setContentView or the inflated views keep the default theme.
        if (nightMode) {
            setTheme(R.style.AppDarkTheme);
        }

        // The logo and channel lookups below need the channel map. The return after finish() stops
        // the rest of onCreate from running on an empty cache.
        if (ChannelCache.getInstance(this).getChannelMap() == null) {
            Log.e("ProgrammaDettaglioAct", "getMapCanali()=null");
            finish();
            return;
        }

        setContentView(R.layout.activity_programma_dettaglio);

        Intent i = getIntent();
        ListaProgrammiTV listaPuntate = null;
        // A pending list takes priority. take() clears the holder, so each pending list is used by
        // one launch only. Otherwise getExtras() is dereferenced directly, so the Intent must
        // carry extras.
        if (PendingProgramme.hasPending()) {
            listaPuntate = PendingProgramme.take();
        } else {
            listaPuntate = i.getExtras().getParcelable("objProgrammi");
        }
        if (listaPuntate == null) {
            finish();
            return;
        }

        // The position defaults to 0 when the extra is absent. It indexes listaPuntate in the
        // analytics block, so it must be within the list.
        int position = i.getIntExtra("position", 0);
        String dataTitolo = i.getStringExtra("dataTitolo");

        // savedInstanceState is non-null when there is fragment state
        // saved from previous configurations of this activity
        // (e.g. when rotating the screen from portrait to landscape).
        // In this case, the fragment will automatically be re-added
        // to its container so we don't need to manually add it.
        if (savedInstanceState == null) {
            // Create the detail fragment and add it to the activity
            // using a fragment transaction.
            getFragmentManager().beginTransaction()
                    .add(R.id.container, ProgramDetailFragment.newInstance(listaPuntate, position))
                    .commit();
        }

        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        // The logo comes from element 0, not from position; nightMode selects which logo variant
        // ChannelLogoCache returns.
        Bitmap logo = new ChannelLogoCache(this, nightMode).getChannelIcon(listaPuntate.get(0).getChannelId());
        Resources resources = getResources();
        BitmapDrawable logoDrawable = new BitmapDrawable(resources, logo);
        actionBar.setIcon(logoDrawable);
        actionBar.setTitle(dataTitolo);

        // Any exception from the channel lookup or the analytics call is swallowed, so tracking
        // can never abort the screen.
        try {
            Canale canale = ChannelCache.getInstance(this).getChannel(listaPuntate.get(position).getChannelId());
            AnalyticsTracker.logChannel(canale.getCode());
        } catch (Exception ignored) {
        }

    }

    /**
     * No items are inflated; returning true still lets the (empty) options menu be shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        // The settings item is consumed here without any action.
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * A single-instance enum that holds at most one programme list for the whole process, handed
     * to the next launch of this activity.
     */
    private enum PendingProgramme {
        INSTANCE;
        private ListaProgrammiTV pendingTv;
        /**
         * Returns the held list, or null if none, and clears the slot. A second call therefore
         * returns null until a new list is stored.
         */
        public static ListaProgrammiTV take() {
            ListaProgrammiTV tv = INSTANCE.pendingTv;
            INSTANCE.pendingTv = null;
            return tv;
        }
        public static boolean hasPending() {
            return INSTANCE.pendingTv != null;
        }
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsTracker.logMenu("programma_dettaglio", "Programma Dettaglio");
    }

    @Override
    public void onStop() {
        super.onStop();
        // A new AdController is built on every stop rather than kept as a field.
        AdController adManager = new AdController();
        adManager.onActivityStopped(this);
    }

}
