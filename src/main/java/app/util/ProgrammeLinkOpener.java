/*
 * Opens a programme's detail link, either in the app's BrowserActivity or in an external browser,
 * as chosen by a preference that defaults to the internal one.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.dalleren.guidatv.BrowserActivity;
import com.dalleren.guidatv.entities.ProgrammaTV;

/**
 * Helper for opening programme detail links (programmePageLink).
 */
public class ProgrammeLinkOpener {

    public static void openProgrammeLink(final Context context, final ProgrammaTV programmaTV) {
        // An empty link means there is nothing to open.
        if (programmaTV.getLinkMymovies().isEmpty()) return;

        boolean useInternal = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("pref_key_use_internal_browser", true);
        String rawUrl = programmaTV.getLinkMymovies();
        // Both branches use the link after AppUtils.toHttps.
        String secureUrl = AppUtils.toHttps(rawUrl);

        if (useInternal) {
            Intent intent = new Intent(context, BrowserActivity.class);
            intent.putExtra("url", Uri.parse(secureUrl));
            intent.putExtra("titolo", programmaTV.getTitle());
            context.startActivity(intent);
        } else {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            // FLAG_ACTIVITY_NEW_TASK lets the external browser start even when the context is not
            // an Activity.
            browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            browserIntent.setData(Uri.parse(secureUrl));
            context.startActivity(browserIntent);
        }
    }
}
