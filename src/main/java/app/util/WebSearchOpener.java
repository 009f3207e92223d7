package app.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.dalleren.guidatv.BrowserActivity;
import com.dalleren.guidatv.entities.ProgrammaTV;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Helper for a web search of a programme's title, used when the programme has no MyMovies link.
 */
public class WebSearchOpener {

    public static void searchProgram(final Context context, final ProgrammaTV programmaTV) {
        String url;
        try {
            url = "https://www.google.com/search?q=" + URLEncoder.encode(programmaTV.getTitle(), "utf-8");
        } catch (UnsupportedEncodingException e) {
            return;
        }

        boolean useInternal = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("pref_key_use_internal_browser", true);

        if (useInternal) {
            Intent intent = new Intent(context, BrowserActivity.class);
            intent.putExtra("url", Uri.parse(url));
            intent.putExtra("titolo", programmaTV.getTitle());
            context.startActivity(intent);
        } else {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            browserIntent.setData(Uri.parse(url));
            context.startActivity(browserIntent);
        }
    }
}
