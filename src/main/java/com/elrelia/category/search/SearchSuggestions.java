/*
 * Content provider that stores recent search queries for suggestions, using the authority and mode
 * that SearchProductsActivity also passes when saving queries.
 */
package com.elrelia.category.search;

import android.content.SearchRecentSuggestionsProvider;

public class SearchSuggestions extends SearchRecentSuggestionsProvider {
    public static final String AUTHORITY = "com.elrelia.RecentSearchSuggestionProvider";
    public static final int MODE = DATABASE_MODE_QUERIES;

    public SearchSuggestions() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
