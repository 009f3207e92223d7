/*
 * Shows the detail of one program opened from a link, with a banner ad. The last path segment
 * becomes programId, and the shared ChannelCache is reloaded. Once onChanged sees a channel map, a
 * ProgrammaLoader fetches the program. onFinished then puts a ProgrammaDettaglioFragment in the
 * container, or goes to MainActivity when nothing was loaded. A missing channel map instead shows
 * the connection-error dialog, whose retry reloads the cache.
 */
package com.dalleren.guidatv;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.dalleren.guidatv.entities.ProgrammaTV;
import com.dalleren.guidatv.se.R;

import app.guide.ui.ProgrammaDettaglioFragment;

import app.util.AdController;
import app.util.AnalyticsTracker;
import app.util.ChannelCache;
import app.util.ProgrammaLoader;

import config.AppConfig;

public class WebProgrammaActivity extends AppCompatActivity implements
        ChannelCache.ChannelListener, ProgrammaLoader.OnLoadListener, ConnectionErrorDialogFragment.ConnectionErrorListener
{
    private DialogFragment errorDialog;
    /**
     * Empty until a VIEW link arrives. The segment is passed to loadProgramma as text, without
     * checking that it is a number.
     */
    private String programId = "";
    private String logTag = "WebProgrammaActivity";
    AdController adManager;
    private void loadProgrammaData()
    {
        ChannelCache cache = ChannelCache.getInstance(this);
        cache.setListener(this);
        cache.reload();
    }

    /**
     * Called only from onChanged after the channel map is present, so the program is fetched after
     * the channel data has loaded.
     */
    private void loadProgram()
    {
        ProgrammaLoader loader = new ProgrammaLoader(this);
        loader.setListener(this);
        loader.loadProgramma(programId);
    }
    
    @Override
    public void onExit(DialogFragment dialog)
    {
        dialog.dismiss();
        finish();
    }

    @Override
    public void onFinished()
    {
        // The result is read from a static getter, not from the loader instance. A null result is
        // treated as a failed lookup.
        ProgrammaTV programTV = ProgrammaLoader.getProgramma();
        if (programTV != null) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            Fragment rf = new ProgrammaDettaglioFragment();
            Bundle bundle = new Bundle();
            bundle.putParcelable("programmaTV", programTV);
            rf.setArguments(bundle);
            // Replaced, so a load after a recreation or a new link leaves one detail in the container.
            ft.replace(R.id.container, rf);
            ft.commit();
        }
        else
        {
            // When no program was loaded, the app opens the main screen and this activity closes.
            Intent i = new Intent(this, MainActivity.class);
            startActivity(i);
            finish();
        }
    }

    @Override
    public void onRetry(DialogFragment dialog)
    {
        dialog.dismiss();
        loadProgrammaData();
    }
    
    @Override
    public void onChanged()
    {
        ChannelCache cache = ChannelCache.getInstance(this);
        if (cache.getChannelMap() != null)
        {
            loadProgram();
        }
        else
        {
            errorDialog = new ConnectionErrorDialogFragment();
            errorDialog.show(getFragmentManager(), "Errore");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        AnalyticsTracker.initAnalytics(this);
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean darkModeOn = sharedPrefs.getBoolean("pref_key_night_mode", AppConfig.NIGHT_MODE_DEFAULT);
        if (darkModeOn) {
            // The theme has to be set before setContentView so the inflated layout picks it up.
            setTheme(R.style.AppDarkTheme);
        }
        setContentView(R.layout.activity_web_programma);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // AdMob e Analytics
        adManager = new AdController();
        adManager.showBanner(this, findViewById(R.id.adMobView), "webprogramma");
        // The launch intent takes the same path as later intents, so a link arriving while the
        // activity is open reloads data for the new id.
        onNewIntent(getIntent());
    }

    @Override
    public void onDestroy() {
        if (adManager != null) adManager.destroyAds();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(final Intent intent)
    {
        super.onNewIntent(intent);
        final String action = intent.getAction();
        final Uri uri = intent.getData();
        if (Intent.ACTION_VIEW.equals(action) && uri != null)
        {
            // Trova il numero
            programId = uri.getLastPathSegment();

            // Log
            AnalyticsTracker.logDeepLink("show");
            loadProgrammaData();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // Up starts MainActivity and finishes this one rather than going back, so the user
            // reaches the main screen even when the link opened the app directly.
            case android.R.id.home:
                Intent i = new Intent(this, MainActivity.class);
                startActivity(i);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);

        }
    }

    /**
     * Ads are paused, any error dialog is dismissed and the shared cache is reset before
     * super.onPause.
     */
    @Override
    public void onPause()
    {
        if (adManager != null) adManager.pauseAds();
        if (errorDialog != null)
        {
            errorDialog.dismiss();
            errorDialog = null;
        }
        ChannelCache.getInstance(this).reset();
        super.onPause();
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        if (adManager != null) adManager.resumeAds();
        AnalyticsTracker.logActionContent("programma_dettaglio_incoming_link", "Programma Dettaglio incoming link");
    }

    @Override
    public void onStop() {
        super.onStop();
    }
    
}
