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
 * Helper for opening a programme's IMDb page: its title page when the programme has an IMDb key,
 * otherwise an IMDb search for its title.
 */
public class ImdbOpener {

    public static void openImdb(final Context context, final ProgrammaTV programmaTV) {
        String url;
        String imdbKey = programmaTV.getImdbKey();
        if (imdbKey != null && !imdbKey.isEmpty()) {
            url = "https://www.imdb.com/title/" + imdbKey + "/";
        } else {
            try {
                url = "https://www.imdb.com/find?q=" + URLEncoder.encode(programmaTV.getTitle(), "utf-8");
            } catch (UnsupportedEncodingException e) {
                return;
            }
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
