/*
 * Shows a scrollable EPG grid for one channel group, starting with the first group in ChannelCache
 * and switchable from the options menu. Tapping a program stores its id and starts a
 * ScheduleLoader for that channel and the program's start day. onLoaded then searches the loaded
 * list for the stored id and opens the detail screen at that index. Tapping a channel opens its
 * schedule screen. The banner ad is paused, resumed and destroyed together with the activity.
 */
package com.dalleren.guidatv;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.dalleren.guidatv.entities.ListaProgrammiTV;
import com.dalleren.guidatv.entities.ProgrammaTV;
import com.dalleren.guidatv.epg.EPG;
import com.dalleren.guidatv.se.R;
import com.dalleren.guidatv.ui.programmadettaglio.ProgrammaDettaglioActivity2;

import app.util.AdController;
import app.util.AnalyticsTracker;
import app.util.AppUtils;
import app.util.ChannelCache;
import app.util.ScheduleLoader;

import config.AppConfig;
import epgview.EpgAdapter;
import epgview.EpgClickListener;
import epgmodel.ChannelCell;
import epgmodel.ProgramCell;
import epgdata.EpgDataAdapter;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimelineActivity extends Activity implements ScheduleLoader.ScheduleListener {

    private EPG epgView;
    private EpgAdapter timelineAdapter;
    private ScheduleLoader programLoader;

    /**
     * Runs when the schedule load started in onProgramClick ends. If the loader reports an error,
     * or the list is null, nothing happens. The list comes from the static
     * ScheduleLoader.getProgrammes, not from the loader instance.
     */
    @Override
    public void onLoaded() {
        if (programLoader.getError() == null) {
            // Successo
            ListaProgrammiTV listaProgrammi = ScheduleLoader.getProgrammes();
            if (listaProgrammi != null) {
                int posizione = -1;
                int count = 0;
                // Linear search by id: for ids [10, 42, 7] and a selected id of 42, posizione is
                // 1. If the id is absent it stays -1 and no screen opens.
                for (ProgrammaTV pro : listaProgrammi) {
                    if (pro.getIdProgramma() == selectedProgramId) {
                        posizione = count;
                        break;
                    }
                    count++;
                }
                if (posizione != -1) {
                    ProgrammaDettaglioActivity2.Companion.start(this, posizione, "", listaProgrammi);
                }
            }
        }
    }

    private ActionBar actionBar;
    AdController adManager;

    /**
     * Written by the click handler before the load starts and read in onLoaded. A second tap
     * before the first load returns overwrites it and replaces programLoader.
     */
    private int selectedProgramId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.forceEnglishLocale(this);
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean darkModeOn = sharedPrefs.getBoolean("pref_key_night_mode",
                AppConfig.NIGHT_MODE_DEFAULT);
        if (darkModeOn) {
            // The theme has to be applied before setContentView, or the inflated views keep the
            // default theme.
            setTheme(R.style.PlatformDarkTheme);
        }
        setContentView(R.layout.activity_timeline);

        actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        // AdMob e Analytics
        adManager = new AdController();
        adManager.showBanner(this, findViewById(R.id.adMobView), "timeline");

        epgView = findViewById(R.id.epg);
        // The white background is set only in light mode; the dark theme supplies its own.
        if (!darkModeOn)
            epgView.setBackgroundColor(getResources().getColor(R.color.epg_white_background));

        // Set the EPG listener
        epgView.setEPGClickListener(new EpgClickListener() {
            @Override
            public void onProgramClick(int channelPosition, int programPosition, ProgramCell programData) {
                // The start time is formatted as a yyyy-MM-dd day in the device's default time
                // zone, which is the day passed to loadSchedule.
                Date date = new Date(programData.getStartTime());
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                final String dateString = format.format(date);
                if (timelineAdapter != null) {
                    ChannelCell channelData = timelineAdapter.getChannel(channelPosition);
                    selectedProgramId = programData.getProgramId();

                    if (AppConfig.DEBUG) {
                        Log.d("TimelineActivity", "idProgramma: " + selectedProgramId);
                    }
                    // A new loader is made on each tap. The listener is set before loadSchedule so
                    // the callback reaches onLoaded.
                    programLoader = new ScheduleLoader(null);
                    programLoader.setListener(TimelineActivity.this);
                    programLoader.loadSchedule(channelData.getChannelId(), dateString);
                }
            }

            @Override
            public void onChannelClick(int channelPosition, ChannelCell data) {
                Intent i = new Intent(TimelineActivity.this, CanalePalinsestoActivity.class);
                i.putExtra("idCanale", data.getChannelId());
                startActivity(i);
            }

            @Override
            public void onLoadMore() {
                epgView.refresh(true);
            }
        });

        ChannelCache cache = ChannelCache.getInstance(this);
        // Needs the cache to hold at least one group; with an empty list get(0) throws
        // IndexOutOfBoundsException.
        String group = cache.getGroups().get(0);
        actionBar.setTitle(group);
        Drawable nav_icon;
        if (darkModeOn)
            nav_icon = getResources().getDrawable(R.drawable.ic_action_timeline);
        else
            nav_icon = getResources().getDrawable(R.drawable.ic_action_timeline_black);
        actionBar.setIcon(nav_icon);

        // Create an EPG adapter
        timelineAdapter = new EpgDataAdapter(this, epgView, group, "");
        AnalyticsTracker.logMenu("timeline", "Timeline");
    }

    /**
     * Each group becomes a menu item with its list index as id. onOptionsItemSelected matches the
     * item by its title, not by that id.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        int i = 0;
        for (String group : ChannelCache.getInstance(this).getGroups()) {
            menu.add(Menu.NONE, i, Menu.NONE, group);
            i++;
        }
        return true;
    }

    @Override
    public void onDestroy() {
        if (adManager != null)
            adManager.destroyAds();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                // Picking a group retitles the bar and builds a new EpgDataAdapter for that group
                // on the same EPG view. Titles that are not groups go to the default handling.
                if (ChannelCache.getInstance(this).getGroups().contains(item.getTitle())) {
                    actionBar.setTitle(item.getTitle());
                    timelineAdapter = new EpgDataAdapter(this, epgView, (String) item.getTitle(), "");
                    return true;
                } else
                    return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        if (adManager != null)
            adManager.pauseAds();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adManager != null)
            adManager.resumeAds();
    }
}
