/*
 * Opens a channel schedule from a link. onNewIntent parses the last path segment as a channel id
 * and reloads the shared ChannelCache. onChanged then either opens CanalePalinsestoActivity or
 * shows the connection-error dialog, whose retry reloads again and whose exit finishes.
 */
package com.dalleren.guidatv;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import app.util.AnalyticsTracker;
import app.util.ChannelCache;

public class WebOggiActivity extends Activity implements ChannelCache.ChannelListener, ConnectionErrorDialogFragment.ConnectionErrorListener
{
    private DialogFragment errorDialog;
    /**
     * -1 means no valid id. It stays -1 when the last segment is not an integer, for example
     * "abc", and openPalinsesto then just finishes.
     */
    private int canaleId = -1;
    
    /**
     * Finishes in both cases, so this activity never stays behind the schedule screen.
     */
    private void openPalinsesto()
    {
        if(canaleId != -1)
        {
            Intent i = new Intent(this, CanalePalinsestoActivity.class);
            Bundle b = new Bundle();
            b.putInt("idCanale", canaleId);
            i.putExtras(b);
            startActivity(i);
        }
        finish();
    }
    
    private void loadScheduleData()
    {
        ChannelCache cache = ChannelCache.getInstance(this);
        cache.setListener(this);
        cache.reload();
    }
    
    @Override
    public void onExit(DialogFragment dialog)
    {
        dialog.dismiss();
        finish();
    }
    
    @Override
    public void onRetry(DialogFragment dialog)
    {
        dialog.dismiss();
        loadScheduleData();
    }

    @Override
    public void onChanged()
    {
        ChannelCache cache = ChannelCache.getInstance(this);
        if(cache.getChannelMap() != null)
        {
            openPalinsesto();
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
        onNewIntent(getIntent());
    }

    @Override
    protected void onNewIntent(final Intent intent)
    {
        final String action = intent.getAction();
        final Uri uri = intent.getData();
        if (Intent.ACTION_VIEW.equals(action) && uri != null)
        {
            // Trova il numero
            String id = uri.getLastPathSegment();
            try
            {
                // A segment of "123" gives channel 123; a non-number leaves canaleId unchanged.
                canaleId = Integer.parseInt(id);
            }
            catch(NumberFormatException e){}

            // Log
            AnalyticsTracker.logDeepLink("schedule");
            
            loadScheduleData();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if (errorDialog != null)
        {
            errorDialog.dismiss();
            errorDialog = null;
        }
        // Resets the shared cache that this activity registered as listener for in
        // loadScheduleData.
        ChannelCache.getInstance(this).reset();
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        AnalyticsTracker.logActionContent("palinsesto_incoming_link", "Palinsesto canale incoming link");
    }
    
}
