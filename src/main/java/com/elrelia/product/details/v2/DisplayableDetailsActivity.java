/*
 * Details screen for one Displayable, passed in the intent under DisplayableDetailsFragment's key;
 * the screen closes at once when none is given. It gets a ProductDetailPresenter from the app
 * facade and loads the product image into the collapsing header. The presenter's title appears
 * only while the app bar is fully collapsed. The content fragment is a new
 * DisplayableDetailsFragment, which reads the same extra itself. On resume, a basket presenter is
 * wired to the basket fragment when one is held.
 */
package com.elrelia.product.details.v2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellavan.presenter.DetailsFragment;
import com.elrelia.ElreliaApplication;
import com.elrelia.R;
import com.elrelia.basket.BasketDetailsFragment;
import com.elrelia.common.activity.ElreliaDetailsActivity;
import com.elrelia.common.utils.PicassoImageUtils;
import com.elrelia.model.Displayable;
import com.elrelia.presenter.BasketDetailsPresenter;
import com.elrelia.presenter.ProductDetailPresenter;

public class DisplayableDetailsActivity extends ElreliaDetailsActivity {

    private Displayable selectedDisplayable;
    private ProductDetailPresenter presenter;

    private BasketDetailsFragment basketDetailsFragment;
    private BasketDetailsPresenter basketDetailPresenter;
    private ImageView headerImage;
    private TextView banner;

    /**
     * Builds the intent that onCreate expects to find the Displayable in.
     */
    public static Intent newInstance(Context context, Displayable displayable) {
        Intent intent = new Intent(context, DisplayableDetailsActivity.class);
        intent.putExtra(DisplayableDetailsFragment.DISPLAYABLE_KEY_ARGUMENT, displayable);
        return intent;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keep the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // The extra is read only when no displayable is set yet. A missing extra ends the activity
        // before any view setup, so nothing below runs with a null displayable.
        if (selectedDisplayable == null && getIntent() != null && getIntent().getExtras() != null) {
            selectedDisplayable = (Displayable) getIntent().getExtras().get(DisplayableDetailsFragment.DISPLAYABLE_KEY_ARGUMENT);
        }
        if (selectedDisplayable == null) {
            finish();
            return;
        }

        presenter = ElreliaApplication.getAppFacade().getProductDetailPresenter(selectedDisplayable);

        final CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        final AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appbar);

        collapsingToolbarLayout.setTitle("");
        collapsingToolbarLayout.setTitleEnabled(false);
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            // isVisible records whether the title is shown, so the title is cleared only once
            // while the bar stays expanded. scrollRange is cached on the first callback.
            boolean isVisible = true;
            int scrollRange = -1;

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                if (scrollRange == -1) {
                    scrollRange = appBarLayout.getTotalScrollRange();
                }
                // The offset runs from 0 when expanded down to minus the scroll range. For
                // example, with a range of 400, an offset of -400 sums to 0 and shows the title;
                // any other offset hides it.
                if (scrollRange + verticalOffset == 0) {
                    collapsingToolbarLayout.setTitle(presenter.getTitle());
                    collapsingToolbarLayout.setCollapsedTitleTextColor(getResources().getColor(R.color.textColorPrimary));
                    isVisible = true;
                } else if (isVisible) {
                    collapsingToolbarLayout.setTitle("");
                    isVisible = false;
                }
                collapsingToolbarLayout.setTitleEnabled(isVisible);
            }
        });

        headerImage = (ImageView) findViewById(R.id.backdrop);
        PicassoImageUtils.setRectanglarImageFromProductToView(selectedDisplayable, headerImage, null);
    }


    @Override
    protected void onResume() {
        super.onResume();

        // The field is copied to a local, and resume returns early when no basket fragment is
        // held.
        final BasketDetailsFragment basketDetailsFragment = this.basketDetailsFragment;
        if (basketDetailsFragment == null) return;

        // The basket presenter is fetched once and reused. The listener and presenter links are
        // reapplied on every resume.
        if (basketDetailPresenter == null)
            basketDetailPresenter = ElreliaApplication.getAppFacade().getBasketDetailsPresenter();
        basketDetailPresenter.setListener(basketDetailsFragment);

        basketDetailsFragment.setPresenter(basketDetailPresenter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's home button closes this screen.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Always uses the collapsible toolbar layout, whatever layout is requested.
        super.setContentView(R.layout.activity_collapsible_toolbar_recycler_and_basket);
    }

    @Override
    public DetailsFragment getFragment() {
        return new DisplayableDetailsFragment();
    }
}
