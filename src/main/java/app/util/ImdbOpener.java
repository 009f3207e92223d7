/*
 * Builds an IMDb URL for a programme and hands it to UrlOpener, which picks the internal or the
 * external browser.
 */
package app.util;

import android.content.Context;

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
        // A null or empty key falls back to a search by title.
        if (imdbKey != null && !imdbKey.isEmpty()) {
            url = "https://www.imdb.com/title/" + imdbKey + "/";
        } else {
            try {
                // URLEncoder turns spaces into '+', so "Il Padrino" becomes "Il+Padrino". Java
                // always supports the "utf-8" charset name.
                url = "https://www.imdb.com/find?q=" + URLEncoder.encode(programmaTV.getTitle(), "utf-8");
            } catch (UnsupportedEncodingException e) {
                return;
            }
        }

        UrlOpener.openUrl(context, url);
    }
}
