/*
 * Reads a Uri and a title from the starting intent, loads the page in the layout's WebView with
 * JavaScript on, and puts the title and an Up button in the action bar. onBackPressed is not
 * overridden, so Back leaves the activity instead of going back through the page history.
 */
package com.dalleren.guidatv;

import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.dalleren.guidatv.se.R;

/**
 * Internal browser: shows the "url" extra (a Uri) in a WebView, titled with the "titolo" extra.
 */
public class BrowserActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);

        // With no "url" extra, nothing is loaded and the page stays blank.
        Uri url = getIntent().getParcelableExtra("url");
        // With no "titolo" extra the title is null, so the action bar shows no title.
        String titolo = getIntent().getStringExtra("titolo");

        WebView webview = findViewById(R.id.webview);
        // Links followed in the page stay in this WebView instead of opening an external browser.
        webview.setWebViewClient(new WebViewClient());
        // Pages that depend on scripts need this to work.
        webview.getSettings().setJavaScriptEnabled(true);
        if (url != null)
            webview.loadUrl(url.toString());

        // Show the Up button in the action bar.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setTitle(titolo);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up in the action bar acts as Back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
