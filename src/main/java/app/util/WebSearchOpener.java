/*
 * Builds a web search URL from a programme's title and opens it through UrlOpener, which follows
 * the internal or external browser preference.
 */
package app.util;

import android.content.Context;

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
            // The title is URL-encoded as UTF-8, with spaces becoming '+'. The catch returns
            // without opening anything.
            url = "https://www.google.com/search?q=" + URLEncoder.encode(programmaTV.getTitle(), "utf-8");
        } catch (UnsupportedEncodingException e) {
            return;
        }

        UrlOpener.openUrl(context, url);
    }
}
