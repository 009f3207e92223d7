/*
 * Starts either BrowserActivity with the URL as a Uri extra or an ACTION_VIEW intent. A boolean
 * preference chooses between them and defaults to the internal browser.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.dalleren.guidatv.BrowserActivity;

/**
 * Helper for opening a URL, such as a channel's live page, in the internal browser or in an
 * external one, as the preference says.
 */
public class UrlOpener {

    public static void openUrl(final Context context, final String url) {
        boolean useInternal = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("pref_key_use_internal_browser", true);

        if (useInternal) {
            Intent intent = new Intent(context, BrowserActivity.class);
            // Passed as a Uri parcelable, which is how BrowserActivity reads it with
            // getParcelableExtra.
            intent.putExtra("url", Uri.parse(url));
            // No NEW_TASK flag on this path, so the context must be an activity.
            context.startActivity(intent);
        } else {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            browserIntent.setData(Uri.parse(url));
            // NEW_TASK is set here, so the external path also works from a non-activity context.
            context.startActivity(browserIntent);
        }
    }
}
