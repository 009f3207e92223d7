/*
 * Shows a privacy page loaded from a remote address in a WebView, with an action-bar Up button
 * that behaves like Back.
 */
package com.dalleren.guidatv;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.dalleren.guidatv.se.R;

public class PrivacyActivity extends AppCompatActivity {
    ActionBar actionBar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);

        WebView webview = findViewById(R.id.webview);
        // The query parameter "l" is built from a constant lowercased at run time, so the page is
        // always requested with the value "se".
        webview.loadUrl("http://www.guide-host.example/privacy-app.php?l=" + "se".toLowerCase());

        // Show the Up button in the action bar.
        actionBar = getSupportActionBar();
        // getSupportActionBar() returns null when the theme has no action bar, so the Up button
        // and title are set only when one exists.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setTitle("  " + getString(R.string.title_activity_info));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // android.R.id.home is the action-bar Up button; it is treated as Back, and returning true
        // stops further handling.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
