/*
 * Runs product search. Typed text from the toolbar SearchView and submitted queries from
 * ACTION_SEARCH intents both end in presentSearchResults. That method adds one tagged
 * ProductListPresenterFragment to the results container the first time it runs and afterwards
 * passes each new query to it. Submitted queries are also saved as recent suggestions. Closing the
 * search view or pressing up hides the keyboard and finishes the activity.
 */
package com.elrelia.category.search;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.jakewharton.rxbinding2.support.v7.widget.RxSearchView;
import com.elrelia.R;
import com.elrelia.common.activity.ElreliaActivity;
import com.elrelia.common.utils.TextUtils;
import com.elrelia.presenter.ProductSearchPresenter;
import com.elrelia.product.ProductListPresenterFragment;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.concurrent.TimeUnit;

public class SearchProductsActivity extends ElreliaActivity {
    /**
     * Tag used to find the single results fragment, so it is reused across queries and after the
     * activity is recreated.
     */
    private static final String SEARCH_PRODUCT_LIST_TAG = "SEARCH_RESULTS";
    /**
     * Window in milliseconds used for both throttleLast and debounce in the typing stream.
     */
    private static final int TIMEOUT = 200;
    private SearchView searchView;

    public static Intent newInstance(Context context) {
        return new Intent(context, SearchProductsActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.product_search);
        Toolbar myActionBar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myActionBar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // On first creation the search view does not exist yet, so a search intent only records
        // the query and shows results here.
        handleIntent(getIntent());

        // Makes sure a results fragment exists from the start, with an empty query, unless one was
        // restored or the search intent already added it.
        if (savedInstanceState == null && !Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
            presentSearchResults("");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the options menu from XML
        getMenuInflater().inflate(R.menu.search_menu, menu);

        // Get the SearchView and set the searchable configuration
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem menuItem = menu.findItem(R.id.search_menu_item);

        searchView = (SearchView) menuItem.getActionView();
        if (searchView != null) {
            // Ties the view to this activity's searchable configuration, so a submitted query
            // comes back as an ACTION_SEARCH intent handled by handleIntent.
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

            searchView.setOnCloseListener(new SearchView.OnCloseListener() {

                @Override
                public boolean onClose() {
                    hideKeyboard();
                    finish();
                    // Returning false also lets SearchView run its default close behaviour.
                    return false;
                }
            });

            ProductSearchPresenter presenter = getFacade().getProductSearchPresenter();

            // Integer.MAX_VALUE lets the expanded view fill the whole toolbar width instead of its
            // default maximum.
            searchView.setMaxWidth(Integer.MAX_VALUE);
            searchView.setQueryHint(presenter.getSearchHint());
            searchView.setQueryRefinementEnabled(true);
            searchView.setIconified(false);

            // skipInitialValue drops the text emitted on subscribe, and throttleLast keeps at most
            // one value per 200 ms window. debounce then waits for 200 ms of quiet, so typing
            // "shoe" quickly yields one search after typing stops.
            RxSearchView.queryTextChanges(searchView)
                .skipInitialValue()
                .throttleLast(TIMEOUT, TimeUnit.MILLISECONDS)
                .debounce(TIMEOUT, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .map(charSequence -> String.valueOf(charSequence).trim())
                .filter(s -> {
                    // Blank input, for example "  " trimmed to "", shows the empty-query list here
                    // and is stopped, so subscribe only receives non-blank text.
                    boolean isEmpty = TextUtils.isEmpty(s);
                    if (isEmpty) {
                        presentSearchResults("");
                    }
                    return !isEmpty;
                })
                .subscribe(s -> presentSearchResults(s), e -> {
                    e.printStackTrace();
                    presentSearchResults("");
                });

        }


        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                hideKeyboard();
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Replaces the stored intent so later getIntent calls see the latest search rather than
        // the launch intent.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            // the search view does not exist yet when called from onCreate
            if (searchView != null) {
                // Passing false only fills in the text without resubmitting it, so no second
                // ACTION_SEARCH intent is produced.
                searchView.setQuery(query, false);
            }
            SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
                    SearchSuggestions.AUTHORITY, SearchSuggestions.MODE);
            // Saved in the SearchSuggestions provider under its authority; the second display line
            // is null.
            suggestions.saveRecentQuery(query, null);
            presentSearchResults(query);
        }
    }

    private void presentSearchResults(String query) {
        // No fragment transaction is started once the activity is finishing or flagged destroyed.
        if (isDestroyed || isFinishing()) {
            return;
        }

        Fragment currentFragment = getSupportFragmentManager().findFragmentByTag(SEARCH_PRODUCT_LIST_TAG);
        // A fragment restored after recreation, or added by an earlier call, is found by tag and
        // updated instead of adding a second one.
        if (currentFragment == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.search_results_container, ProductListPresenterFragment.newInstance(query),
                    SEARCH_PRODUCT_LIST_TAG);
            transaction.commit();
        } else {
            // Update the current list
            ((ProductListPresenterFragment) currentFragment).update(query);
        }
    }
}
