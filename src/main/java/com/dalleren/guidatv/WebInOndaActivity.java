/*
 * Handles "on air" links. A VIEW intent that carries data is logged as an "onair" deep link and
 * forwarded to MainActivity with a DrawerPositionWeb extra, and then this activity finishes. Any
 * other intent leaves it open with nothing shown.
 */
package com.dalleren.guidatv;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.util.AnalyticsTracker;

public class WebInOndaActivity extends AppCompatActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        AnalyticsTracker.initAnalytics(this);
        onNewIntent(getIntent());

    }

    @Override
    protected void onNewIntent(final Intent intent)
    {
        super.onNewIntent(intent);
        final String action = intent.getAction();
        final Uri uri = intent.getData();
        if (Intent.ACTION_VIEW.equals(action) && uri != null)
        {
            // Log
            AnalyticsTracker.logDeepLink("onair");

            Intent i = new Intent(this, MainActivity.class);
            Bundle b = new Bundle();
            // The test ignores case, so a link ending in "?t=S" gives position 1 and any link
            // without "t=s" gives 0.
            if (uri.toString().toLowerCase().contains("t=s"))
                b.putInt("DrawerPositionWeb", 1);
            else
                b.putInt("DrawerPositionWeb", 0);
            i.putExtras(b);
            startActivity(i);
            finish();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        AnalyticsTracker.logActionContent("in_onda_incoming_link", "In onda incoming link");
    }
}
