/*
 * Lets the user search for products to add to an order passed in through the intent. onCreate
 * restores the order and the last keyword, closing at once if there is no order, then shows the
 * initial results. The toolbar search field turns typing into throttled, debounced, trimmed
 * queries. Every query passes through presentProductSearchResults, which records the keyword and
 * forwards it to the AddProductFragment in the list container. The order and keyword are exposed
 * to that fragment through AddProductController, and an analytics session runs between onResume
 * and onPause.
 */
package com.elrelia.product.add;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.wellavan.ioc.Container;
import com.wellavan.service.AnalyticsService;
import com.jakewharton.rxbinding2.support.v7.widget.RxSearchView;
import com.elrelia.R;
import com.elrelia.common.activity.ElreliaActivity;
import com.elrelia.common.utils.AppLog;
import com.elrelia.common.utils.TextUtils;
import com.elrelia.model.Order;
import com.elrelia.presenter.ProductSearchPresenter;
import com.elrelia.product.SearchController;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.util.concurrent.TimeUnit;

public class AddProductActivity extends ElreliaActivity implements SearchController, AddProductController {
    /**
     * Extra key for the order. The same key stores the order in the saved state.
     */
    private static final String PAYLOAD_ORDER = AddProductActivity.class.getSimpleName() + ".extra_order";
    private static final String SEARCH_KEYWORD = "search_keyword";
    private static final int TIMEOUT = 200;
    private SearchView searchView;
    private Toolbar toolbar;
    private String searchKeyword;
    private Order order;

    public static Intent newInstance(Context context, Order order) {
        Intent intent = new Intent(context, AddProductActivity.class);
        intent.putExtra(PAYLOAD_ORDER, order);
        return intent;
    }

    /**
     * Builds the search field and subscribes to its text changes each time the options menu is
     * created.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_menu, menu);
        SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
        searchView = (SearchView) menu.findItem(R.id.search_menu_item).getActionView();
        if (searchView != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                public boolean onClose() {
                    // Closing the field submits an empty query, which the pipeline below turns
                    // into an empty search.
                    searchView.setQuery("", true);
                    return true;
                }
            });
            ProductSearchPresenter presenter = getFacade().getProductSearchPresenter();
            searchView.setQueryHint(presenter.getSearchHint());
            searchView.setQueryRefinementEnabled(true);
            // Opens the field expanded rather than as a collapsed icon.
            searchView.setIconified(false);
            // A restored keyword is shown again in the search field; skipInitialValue ignores it.
            if (!TextUtils.isEmpty(searchKeyword)) {
                searchView.setQuery(searchKeyword, false);
            }

            final AddProductActivity activity = this;
            // Search as the user types, after the input settles; an empty query resets the results
            RxSearchView.queryTextChanges(this.searchView)
                    .skipInitialValue()
                    .throttleLast(200, TimeUnit.MILLISECONDS)
                    .debounce(200, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .map(o -> String.valueOf(o).trim())
                    .filter(input -> {
                        // Empty input is handled here as a side effect and then filtered out, so
                        // the subscriber only ever sees non-empty text. For example, typing only
                        // spaces trims to an empty string and resets to an empty search.
                        boolean isEmpty = TextUtils.isEmpty(input);
                        if (isEmpty) {
                            AppLog.d("Searching empty string");
                            activity.presentProductSearchResults("");
                        }
                        return !isEmpty;
                    })
                    .subscribe(new Consumer<String>() {
                        @Override
                        public void accept(String input) {
                            AppLog.d("Searching for " + input);
                            activity.presentProductSearchResults(input);
                        }
                    }, new Consumer<Throwable>() {
                        // On a stream error the list falls back to an empty search. The stream has
                        // ended at that point, so later typing is not observed until the menu is
                        // created again.
                        public void accept(Throwable throwable) {
                            throwable.printStackTrace();
                            activity.presentProductSearchResults("");
                        }
                    });
            if (getCurrentFocus() != null) {
                getCurrentFocus().clearFocus();
            }
        }
        return true;
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_product);
        Intent intent = getIntent();
        // The intent extras supply the order first. Saved state, when present, overrides it and
        // also restores the keyword.
        if (!(intent == null || intent.getExtras() == null)) {
            order = (Order) intent.getExtras().getSerializable(PAYLOAD_ORDER);
        }
        if (savedInstanceState != null) {
            order = (Order) savedInstanceState.getSerializable(PAYLOAD_ORDER);
            searchKeyword = savedInstanceState.getString(SEARCH_KEYWORD);
        }
        // Without an order the activity closes before any view is set up.
        if (order == null) {
            AppLog.w(String.format("Attempted to start %s with a null order", new Object[]{getClass().getSimpleName()}));
            finish();
            return;
        }
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        handleIntent(getIntent());
        // The list starts with the restored or handled keyword, or empty search text.
        presentProductSearchResults(searchKeyword == null ? "" : searchKeyword);
        getWindow().setSoftInputMode(2);
    }

    protected void onSaveInstanceState(Bundle outState) {
        // Both values are saved so that onCreate can restore the order and the last search after
        // recreation.
        outState.putSerializable(PAYLOAD_ORDER, order);
        outState.putString(SEARCH_KEYWORD, searchKeyword);
        super.onSaveInstanceState(outState);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toolbar's home button is handled here, and it closes the activity.
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        finish();
        return true;
    }

    protected void onPause() {
        super.onPause();
        // The analytics session is ended on pause and started again on resume, so it covers only
        // the time the activity is in the foreground.
        Container.obtain(AnalyticsService.class).endSession();
    }

    protected void onResume() {
        super.onResume();
        Container.obtain(AnalyticsService.class).startSession();
    }

    public void presentCategories() {
        // Returning to categories from this screen means closing the activity.
        finish();
    }

    public void presentProductSearchResults(String searchKeyword) {
        // The keyword is recorded even when no fragment is attached yet, so getSearchKeyword and
        // the saved state still reflect it.
        this.searchKeyword = searchKeyword;
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.add_product_list);
        if (fragment != null) {
            ((AddProductFragment) fragment).update(searchKeyword);
        }
    }

    public String getSearchKeyword() {
        return searchKeyword;
    }

    public Order getOrder() {
        return order;
    }

    private void handleIntent(Intent intent) {
        // Only search-action intents are handled. The query is put into the field, saved as a
        // recent suggestion and then shown.
        if ("android.intent.action.SEARCH".equals(intent.getAction())) {
            String query = intent.getStringExtra("query");
            searchView.setQuery(query, false);
            new SearchRecentSuggestions(this, "com.elrelia.RecentSearchSuggestionProvider", 1).saveRecentQuery(query, null);
            presentProductSearchResults(query);
        }
    }
}
