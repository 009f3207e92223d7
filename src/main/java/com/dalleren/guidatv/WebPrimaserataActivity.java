/*
 * Forwards every incoming intent, whatever its action or data, to MainActivity with
 * DrawerPositionWeb set to 2 after logging a "primetime" deep link. Because onCreate calls
 * onNewIntent, the activity finishes as soon as it is created.
 */
package com.dalleren.guidatv;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.util.AnalyticsTracker;

public class WebPrimaserataActivity extends AppCompatActivity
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
        // Apre sempre la prima serata, qualunque siano azione e dati dell'intent
        // Log
        AnalyticsTracker.logDeepLink("primetime");
        
        Intent i = new Intent(this, MainActivity.class);
        Bundle b = new Bundle();
        // Same extra key that the other link activities set for MainActivity; here it always holds
        // 2.
        b.putInt("DrawerPositionWeb", 2);
        i.putExtras(b);
        startActivity(i);
        // Finishing removes this activity, which has no content view, so Back does not return to a
        // blank screen.
        finish();
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        AnalyticsTracker.logActionContent("prima_serata_incoming_link", "Prima serata incoming link");
    }
}
