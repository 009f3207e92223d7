/*
 * Builds a Swedish-language mobile Wikipedia search URL from a programme's title and opens it. It
 * uses the internal BrowserActivity or an external browser, following the same preference key as
 * ProgrammeLinkOpener, which defaults to internal.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.dalleren.guidatv.BrowserActivity;
import com.dalleren.guidatv.entities.ProgrammaTV;

import config.AppConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Helper for opening a Wikipedia search for a programme title.
 */
public class WikipediaLauncher {

    public static void openWikipediaSearch(final Context context, final ProgrammaTV programmaTV) {
        String title = programmaTV.getTitle();
        String encoded;
        try {
            // The title is normalized by AppUtils.normalizeTitle and then form-encoded, so spaces
            // become "+" and characters outside ASCII become UTF-8 percent escapes.
            encoded = URLEncoder.encode(AppUtils.normalizeTitle(title), "utf-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this branch is not expected to run; if it
            // did, nothing would open.
            if (AppConfig.PROFILE) {
                e.printStackTrace();
            }
            return;
        }

        String url = "https://sv.m.wikipedia.org/w/index.php?fulltext=Search&search=" + encoded;
        boolean useInternal = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("pref_key_use_internal_browser", true);

        if (useInternal) {
            Intent intent = new Intent(context, BrowserActivity.class);
            intent.putExtra("url", Uri.parse(url));
            intent.putExtra("titolo", programmaTV.getTitle());
            context.startActivity(intent);
        } else {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            // FLAG_ACTIVITY_NEW_TASK lets the external browser start even when the context is not
            // an Activity.
            browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            browserIntent.setData(Uri.parse(url));
            context.startActivity(browserIntent);
        }
    }
}
