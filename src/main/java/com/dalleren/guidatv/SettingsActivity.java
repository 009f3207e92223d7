/*
 * A framework PreferenceActivity built from R.xml.preferences. onCreate applies the dark theme
 * before super.onCreate. onPostCreate sets up the action bar, inflates the preferences, removes
 * several entries from their categories, and attaches the handlers. Those handlers clear the
 * request cache, the logo caches and the search history, prune favourites, reset ad consent, and
 * warn that a theme change needs a restart. The zone value captured during setup is compared again
 * in onPause to decide whether to reload the channel cache.
 */
package com.dalleren.guidatv;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.provider.SearchRecentSuggestions;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dalleren.guidatv.se.R;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;

import app.guide.ui.CacheManager;

import app.util.AnalyticsTracker;
import app.util.AppUtils;
import app.util.ChannelCache;
import app.util.ChannelLogoCache;
import app.util.FavoriteChannels;

import config.AppConfig;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class SettingsActivity extends PreferenceActivity {
    ActionBar actionBar;
    private boolean hideSkyInitially;
    /**
     * The zone preference value at setup time, compared in onPause.
     */
    private String zoneInitially;
    private boolean nightMode;


    /**
     * Clears the consent state stored by the User Messaging Platform SDK, so consent will be
     * requested again.
     */
    private void resetConsent() {
        ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(this);
        consentInformation.reset();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppUtils.forceEnglishLocale(this);

        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(this);

        nightMode = SP.getBoolean("pref_key_night_mode", AppConfig.NIGHT_MODE_DEFAULT);
        if (nightMode) {
            // setTheme must precede super.onCreate so the PreferenceActivity views are built with
            // it.
            setTheme(R.style.PlatformDarkTheme);
        }

        SP.getBoolean("pref_key_use_internal_browser", false);

        super.onCreate(savedInstanceState);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onPause() {
        super.onPause();

        ListPreference listPreference = (ListPreference) findPreference("pref_zona");
        // findPreference returns null when the key is not in the current hierarchy, hence the null
        // check before reading its value.
        if (listPreference!=null && zoneInitially!=listPreference.getValue()) {
            ChannelCache.getInstance(this).reload();
        }

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        LinearLayout root = (LinearLayout) findViewById(android.R.id.list).getParent().getParent().getParent();
        // PreferenceActivity is not an AppCompat activity, so this is the framework
        // android.app.ActionBar.
        actionBar = getActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setTitle("  "+getString(R.string.title_activity_settings));
        }

        // Must run before any findPreference call below, which would otherwise find nothing.
        addPreferencesFromResource(R.xml.preferences);

        // Listener su zone
        final ListPreference listPreference = (ListPreference) findPreference("pref_zona");
        // Captured before the change listener is attached, so it holds the value the screen opened
        // with.
        zoneInitially = listPreference.getValue();
        listPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                // A zone change clears the shared request queue's cache and shows a dialog asking
                // for a restart; returning true lets the new value be stored.
                CacheManager.getInstance(AppController.getInstance()).getRequestQueue().getCache().clear();

                AlertDialog.Builder adb = new AlertDialog.Builder(SettingsActivity.this);
                adb.setMessage(R.string.dialog_close_and_reopen);
                // The empty handler only lets the button dismiss the dialog.
                adb.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //Questo metodo lascia vuoto,così da chiudersi senza esigenza di ritornare al programma
                    }
                });
                adb.create().show();

                return true;
            }
        });

        // These entries are removed from their categories, so they are not shown even though they
        // are defined in the XML.
        PreferenceCategory pagamentoPreferenceCategory = (PreferenceCategory)findPreference("pref_key_pagamento");
        Preference prefPrimafila = findPreference("pref_key_hide_primafila");
        pagamentoPreferenceCategory.removePreference(prefPrimafila);
        Preference prefMediasetPremium = findPreference("pref_key_hide_mediasetpremium");
        pagamentoPreferenceCategory.removePreference(prefMediasetPremium);
        Preference prefRsi = findPreference("pref_key_hide_rsi");
        pagamentoPreferenceCategory.removePreference(prefRsi);
        Preference prefSkyPayment = findPreference("pref_key_hide_sky");
        pagamentoPreferenceCategory.removePreference(prefSkyPayment);

        PreferenceCategory avvioPreferenceCategory = (PreferenceCategory)findPreference("pref_key_avvio");
        // The zone list is removed after its listener and initial value have been set up.
        avvioPreferenceCategory.removePreference(listPreference);


        Preference clearCachePreference = findPreference("pref_key_clear_cache");
        clearCachePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {
                // Clears the cached network responses, then both logo variants: ChannelLogoCache
                // is built with the night-mode flag elsewhere, so both true and false are cleared.
                CacheManager.getInstance(AppController.getInstance()).getRequestQueue().getCache().clear();

                int hour = Calendar.getInstance(TimeZone
                        .getTimeZone("Europe/Rome"), Locale.ITALIAN)
                        .get(Calendar.HOUR_OF_DAY);

                ChannelLogoCache logoCache = new ChannelLogoCache(getApplicationContext(), false);
                logoCache.clearCache();
                ChannelLogoCache logoCacheColor = new ChannelLogoCache(getApplicationContext(), true);
                logoCacheColor.clearCache();

                Context context = SettingsActivity.this;
                FavoriteChannels favoritesManager = FavoriteChannels.getInstance(context);
                // Drops favourites that are not in the current channel map.
                favoritesManager.removeMissing(ChannelCache.getInstance(context).getChannelMap());

                Toast.makeText(getApplicationContext(), getString(R.string.cache_emptied), Toast.LENGTH_SHORT).show();

                AnalyticsTracker.logActionContent("cache_svuotata", "Cache svuotata");

                return true;

            }
        });

        Preference clearSearchHistoryPreference = findPreference("pref_key_clear_search_history");
        clearSearchHistoryPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {

                Context context = SettingsActivity.this;
                // Uses the same authority and mode 1 that SearchableActivity uses to save queries,
                // so the same history is cleared.
                SearchRecentSuggestions suggestions = new SearchRecentSuggestions(context, "com.dalleren.guidatv.se.MySuggestionProvider", 1);
                suggestions.clearHistory();

                Toast.makeText(getApplicationContext(), getString(R.string.search_history_emptied), Toast.LENGTH_SHORT).show();

                AnalyticsTracker.logActionContent("search_history_svuotata", "Search history svuotata");

                return true;
            }
        });


        Preference preferenceResetConsent = findPreference("pref_key_reset_personalized_ads_consent");
        preferenceResetConsent.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                resetConsent();
                return true;
            }
        });


        CheckBoxPreference prefSky = (CheckBoxPreference) findPreference("pref_key_hide_sky");
        // The checkbox may not be in the hierarchy, so its change listener is attached only when
        // it is found.
        if (prefSky!=null) {
            hideSkyInitially = prefSky.isChecked();
            prefSky.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Ripulisce tutta la cache
                    CacheManager.getInstance(AppController.getInstance()).getRequestQueue().getCache().clear();
                    return true;
                }
            });
        } else {
            hideSkyInitially = false;
        }

        CheckBoxPreference preference_night_mode = (CheckBoxPreference) findPreference("pref_key_night_mode");
        preference_night_mode.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The theme is applied only in onCreate, so a change takes effect only after the
                // app is reopened; the toast tells the user this.
                Toast.makeText(SettingsActivity.this, R.string.restart_theme, Toast.LENGTH_LONG).show();
                return true;
            }
        });


    }

    @Override
    public void onResume() {
        super.onResume();
        // Logs the settings screen to analytics each time it becomes visible.
        AnalyticsTracker.logMenu("impostazioni", "Impostazioni");
    }

}
