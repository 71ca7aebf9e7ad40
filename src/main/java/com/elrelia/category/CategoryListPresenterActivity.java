/*
 * Hosts the top-level category screen. newInstance builds an intent that may carry a Category.
 * onCreate sets up the toolbar and a version label shown only in debug builds, and the options
 * menu sends picks to the account, order or search screens. On resume it starts an analytics
 * session and, when a basket details fragment is held, points the basket presenter and that
 * fragment at each other. Back handling either moves the whole task to the back or defers to the
 * superclass, and tells the facade the app is ending when this activity is the task root.
 */
package com.elrelia.category;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.wellavan.ioc.Container;
import com.wellavan.service.AnalyticsService;
import com.wellavan.services.BuildServices;
import com.elrelia.ElreliaApplication;
import com.elrelia.R;
import com.elrelia.basket.BasketDetailsFragment;
import com.elrelia.common.activity.ElreliaActivity;
import com.elrelia.common.utils.AppLog;
import com.elrelia.model.Category;
import com.elrelia.presenter.BasketDetailsPresenter;

import javax.annotation.Nullable;

public class CategoryListPresenterActivity extends ElreliaActivity implements CategoryController {
    /**
     * Extras key for the Category set by newInstance; the category list fragment reads the same
     * key on resume to choose its first tab.
     */
    public static final String PAYLOAD_CATEGORY = "PAYLOAD_CATEGORY";
    private boolean isCategoryMode = false;
    private Toolbar productToolbar;
    private BasketDetailsFragment basketDetailsFragment;
    private BasketDetailsPresenter basketDetailPresenter;

    /**
     * Create an intent with a category.
     *
     * @param context  Context instance.
     * @param category the Category to view.
     * @return an Intent to start the Activity.
     */
    public static Intent newInstance(@NonNull Context context, @Nullable Category category) {
        Intent intent = new Intent(context, CategoryListPresenterActivity.class);
        // With a null category no extra is written, so the fragment finds no default and keeps the
        // presenter's current selection.
        if (category != null) {
            intent.putExtra(PAYLOAD_CATEGORY, category);
        }
        return intent;
    }

    @Override
    public void onBackPressed() {
        if (isCategoryMode) {
            // we are in the top level category; send the task to the back instead of going back
            moveTaskToBack(true);
        } else {
            super.onBackPressed();
        }
        // drop the app context if there is nothing else to go to
        if (isTaskRoot()) {
            getFacade().appDestroyed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.category_list_activity);

        AppLog.d("Starting Activity " + getClass().getSimpleName());

        presentCategories();
        productToolbar = (Toolbar) findViewById(R.id.home_toolbar);
        setSupportActionBar(productToolbar);
        // Safe to dereference because a toolbar was installed as the action bar on the line
        // before.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        TextView versionText = (TextView) findViewById(R.id.version);
        BuildServices buildServices = Container.obtain(BuildServices.class);
        // In release builds the label is set to GONE, so it takes no space in the layout rather
        // than showing empty text.
        if (buildServices.isDebugBuild()) {
            versionText.setText(buildServices.getVersionNumber());
        } else {
            versionText.setVisibility(View.GONE);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        for (int i = 0; i < menu.size(); i++) {
            Drawable drawable = menu.getItem(i).getIcon();
            if (drawable != null) {
                // mutate gives this menu icon its own drawable state, so the color filter does not
                // tint other users of the same icon resource.
                drawable.mutate();
                drawable.setColorFilter(getResources().getColor(R.color.textColorSecondary), PorterDuff.Mode.MULTIPLY);
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.account_menu_item:
                presentAccountDetails();
                return true;
            case R.id.orders_menu_item:
                presentOrderList();
                return true;
            // Search opens the search activity but, unlike the other two items, falls through and
            // returns the superclass result instead of true.
            case R.id.search_menu_item:
                getIntentDispatcher().openSearchProductsActivity();
                // falls through to super
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppLog.d("Resuming Activity " + getClass().getSimpleName());
        Container.obtain(AnalyticsService.class).startSession();
        // Without a basket fragment there is nothing to wire, so resume stops after the analytics
        // session starts.
        if (basketDetailsFragment == null) {
            return;
        }

        // The presenter is fetched from the app facade once and reused on later resumes; only the
        // listener and presenter links are re-applied.
        if (basketDetailPresenter == null) {
            basketDetailPresenter = ElreliaApplication.getAppFacade().getBasketDetailsPresenter();
        }
        basketDetailPresenter.setListener(basketDetailsFragment);
        basketDetailsFragment.setPresenter(basketDetailPresenter);
    }


    @Override
    protected void onPause() {
        super.onPause();
        AppLog.d("Pausing Activity " + getClass().getSimpleName());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppLog.d("Destroying Activity " + getClass().getSimpleName());
    }

    @Override
    public void openOrCloseBasket() {
        // Requests that arrive once the activity is finishing or flagged destroyed are ignored, so
        // the basket is never presented on a dying screen.
        if (isDestroyed || isFinishing()) {
            return;
        }

        presentBasketDetails();
    }

    @Override
    public void presentCategories() {
        // Only hides the keyboard. onCreate calls it before the toolbar is set up.
        hideKeyboard();
    }

    @Override
    public void presentProductSearchResults(String categoryCode) {

    }
}
