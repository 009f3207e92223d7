/*
 * Keeps the user's past search queries as recent suggestions; the constructor registers the
 * authority and query-only mode, and any code that saves or clears suggestions must use the same
 * pair.
 */
package com.dalleren.guidatv;

import android.content.SearchRecentSuggestionsProvider;

/**
 * Recent search suggestions, saved by SearchableActivity and cleared by SettingsActivity.
 */
public class MySuggestionProvider extends SearchRecentSuggestionsProvider {
    public final static String AUTHORITY = "com.dalleren.guidatv.se.MySuggestionProvider";
    public final static int MODE = DATABASE_MODE_QUERIES;

    public MySuggestionProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
