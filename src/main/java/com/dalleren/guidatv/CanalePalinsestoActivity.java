/*
 * Applies the night theme, looks up the channel in ChannelCache, and finishes at once when the
 * channel is unknown. Otherwise it fills the action bar, attaches a DayPagerAdapter on the
 * framework fragment manager, logs the channel and starts a banner. The AdController created at
 * the end of onCreate follows the activity's pause, resume and destroy calls; the null checks
 * cover the early-finish path, where it is never created.
 */
package com.dalleren.guidatv;

import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.dalleren.guidatv.entities.Canale;
import com.dalleren.guidatv.se.R;

import app.guide.ui.DayPagerAdapter;

import app.util.AdController;
import app.util.AnalyticsTracker;
import app.util.ChannelCache;
import app.util.ChannelLogoCache;

import config.AppConfig;

/**
 * A channel's schedule, from the "idCanale" extra: one ChannelScheduleFragment page per day
 * (DayPagerAdapter), titled with the channel's name and logo.
 */
public class CanalePalinsestoActivity extends AppCompatActivity {
    /**
     * Null when onCreate finished early; every lifecycle method checks for that.
     */
    AdController adManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Get settings
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(this);
        boolean nightMode = SP.getBoolean("pref_key_night_mode", AppConfig.NIGHT_MODE_DEFAULT);
        // The theme must be set before setContentView to take effect.
        if (nightMode) {
            setTheme(R.style.AppDarkTheme);
        }

        // A missing extra reads as -1.
        int channelId = getIntent().getIntExtra("idCanale", -1);
        // Without the channel (channels not loaded, or an unknown id) there is nothing to show.
        Canale canale = ChannelCache.getInstance(this).getChannel(channelId);
        if (canale == null) {
            Log.e("CanalePalinsestoAct", "canale " + channelId + " non trovato");
            // finish followed by return skips setContentView and the ad setup, so onResume and the
            // later callbacks run with no layout and no ads.
            finish();
            return;
        }

        setContentView(R.layout.activity_canale_palinsesto);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setTitle(canale.getName());
            // The icon bitmap comes from a ChannelLogoCache built with the same night-mode flag as
            // the theme.
            actionBar.setIcon(new BitmapDrawable(getResources(),
                    new ChannelLogoCache(this, nightMode).getChannelIcon(channelId)));
        }

        // The pages are android.app fragments, so the framework fragment manager hosts them.
        ViewPager pager = findViewById(R.id.pager);
        // channelId goes to the adapter, so every day page shows this channel.
        pager.setAdapter(new DayPagerAdapter(getFragmentManager(), channelId));

        // Analytics use the channel's code, not its numeric id.
        AnalyticsTracker.logChannel(canale.getCode());

        // Ads
        adManager = new AdController();
        // The banner goes into the layout's adMobView with the placement name "palinsesto".
        adManager.showBanner(this, findViewById(R.id.adMobView), "palinsesto");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up behaves like Back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Ads pause while the activity is in the background and resume in onResume.
        if (adManager != null)
            adManager.pauseAds();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adManager != null)
            adManager.resumeAds();
        // Logged on every resume, so each return to this screen counts as another view.
        AnalyticsTracker.logMenu("palinsesto_canale", "Palinsesto Canale");
    }

    @Override
    public void onDestroy() {
        if (adManager != null)
            adManager.destroyAds();
        super.onDestroy();
    }
}
