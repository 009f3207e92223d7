package com.dalleren.guidatv;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.dalleren.guidatv.se.R;

import app.guide.ui.SortingFragment;

import config.AppConfig;

/**
 * Hosts SortingFragment for reordering favourite channels.
 */
public class SortingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get settings
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(this);
        boolean nightMode = SP.getBoolean("pref_key_night_mode", AppConfig.NIGHT_MODE_DEFAULT);
        // The theme must be set before setContentView so the fragment's views inflate with it.
        if (nightMode) {
            setTheme(R.style.AppDarkTheme);
        }

        setContentView(R.layout.activity_sorting);

        // Show the Up button in the action bar.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setTitle(getString(R.string.sort_favourites));
            actionBar.setIcon(android.R.color.transparent);
        }
        // savedInstanceState is non-null when there is fragment state
        // saved from previous configurations of this activity
        // (e.g. when rotating the screen from portrait to landscape).
        // In this case, the fragment will automatically be re-added
        // to its container so we don't need to manually add it.
        if (savedInstanceState == null) {
            // Create the sorting fragment and add it to the activity
            // using a fragment transaction.
            getFragmentManager().beginTransaction()
                    .add(R.id.container, SortingFragment.newInstance())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up in the action bar acts as Back, returning to whichever screen opened this one.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
