/*
 * Builds each navigation intent from the Context given to the constructor, mostly by delegating to
 * static newInstance helpers on the target activities and then adding task flags or extras. The
 * link and dial intents are implicit and carry the given Uri, while the app-settings intent points
 * the system settings screen at this app's own package. All three help intents go to the same help
 * activity, which is told what to show by which of category, article and order are non-null.
 */
package com.elrelia.common.intent.factory;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;

import com.elrelia.account.AccountDetailsPresenterActivity;
import com.elrelia.account.registration.RegistrationPresenterActivity;
import com.elrelia.basket.BasketDetailsActivity;
import com.elrelia.category.CategoryListPresenterActivity;
import com.elrelia.category.search.SearchProductsActivity;
import com.elrelia.help.HelpPresenterActivity;
import com.elrelia.locationdetails.RefineLocationGoogleActivity;
import com.elrelia.model.Category;
import com.elrelia.model.Displayable;
import com.elrelia.model.Order;
import com.elrelia.model.customercare.HelpArticle;
import com.elrelia.model.customercare.HelpCategory;
import com.elrelia.onboarding.OnboardingActivity;
import com.elrelia.orders.OrderListActivity;
import com.elrelia.orders.detail.OrderDetailsActivity;
import com.elrelia.product.add.AddProductActivity;
import com.elrelia.product.details.v2.DisplayableDetailsActivity;
import com.elrelia.referral.ShareActivity;
import com.elrelia.settings.SettingsActivity;
import com.zopim.android.sdk.prechat.ZopimChatActivity;

import javax.annotation.Nullable;

public class IntentFactoryImpl implements IntentFactory {

    /**
     * Serves both as the source of the package name and as the launching context for every
     * explicit intent built here.
     */
    private final Context context;

    public IntentFactoryImpl(Context context) {
        this.context = context;
    }

    @Nullable
    @Override
    public Intent getOpenIntent(@Nullable Uri link) {
        // A null link returns null, so an intent with empty data is never built.
        if (link == null) {
            return null;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(link);
        return intent;
    }

    @Nullable
    @Override
    public Intent getCallIntent(@Nullable Uri link) {
        if (link == null) {
            return null;
        }
        // ACTION_DIAL opens the dialer with the number filled in but does not place the call, so
        // no call permission is needed.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(link);
        return intent;
    }

    @Override
    public Intent getApplicationSettingsIntent() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A package-scheme Uri naming this app's package selects which app's details screen the
        // settings action opens.
        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        intent.setData(uri);
        return intent;
    }

    @Override
    public Intent getCategoryListIntent(@Nullable Category category, @Nullable Bundle extra) {
        Intent intent = CategoryListPresenterActivity.newInstance(context, category);
        // NEW_TASK together with CLEAR_TASK drops every activity already in the task, so the
        // category list becomes the only screen and Back leaves the app.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Extras are copied only when a bundle is given, and after newInstance, so a bundle key
        // can overwrite an extra of the same name.
        if (extra != null) {
            intent.putExtras(extra);
        }
        return intent;
    }

    @Override
    public Intent getSearchProductsIntent() {
        return SearchProductsActivity.newInstance(context);
    }

    @Override
    public Intent getSettingsIntent() {
        return SettingsActivity.newInstance(context);
    }

    @Override
    public Intent getOnBoardingIntent() {
        Intent intent = OnboardingActivity.newInstance(context);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    @Override
    public Intent getOrderListIntent() {
        return OrderListActivity.newInstance(context);
    }

    @Override
    public Intent getAccountDetailsIntent() {
        return AccountDetailsPresenterActivity.newInstance(context);
    }

    @Override
    public Intent getBasketDetailsIntent() {
        return BasketDetailsActivity.newInstance(context);
    }

    @Override
    public Intent getShareActivityIntent() {
        return ShareActivity.newInstance(context);
    }

    @Override
    public Intent getOrderDetailsIntent(Order order) {
        // With CLEAR_TOP, if order details is already in the task the activities above it are
        // closed instead of a second copy being stacked.
        return OrderDetailsActivity.newInstance(context, order).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    @Override
    public Intent getLocationDetailsGoogleIntent(@NonNull Order currentOrder) {
        return RefineLocationGoogleActivity.newInstance(context, currentOrder);
    }

    @Override
    public Intent getZopimIntent() {
        return new Intent(context, ZopimChatActivity.class);
    }

    @Override
    public Intent getAddProductIntent(Order order) {
        return AddProductActivity.newInstance(context, order);
    }

    @Override
    public Intent getRegistrationDetailsIntent() {
        return RegistrationPresenterActivity.newInstance(context);
    }

    @Override
    public Intent getProductDetailsIntent(Displayable product) {
        Intent intent = new Intent(context, DisplayableDetailsActivity.class);
        // The product is passed under the literal key DISPLAYABLE, which the details activity has
        // to read back with the same key.
        intent.putExtra("DISPLAYABLE", product);
        return intent;
    }

    @Override
    public Intent getHelpCategoryListIntent() {
        // With category, article and order all null, the help activity is given nothing to narrow
        // what it shows.
        return HelpPresenterActivity.newInstance(context, null, null, null);
    }

    @Override
    public Intent getHelpArticleListIntent(@Nullable HelpCategory category, @Nullable Order order) {
        return HelpPresenterActivity.newInstance(context, category, null, order);
    }

    @Override
    public Intent getHelpArticleDetailsIntent(HelpArticle article, @Nullable Order order) {
        // Unlike the article list call, the category slot is null here and the article takes its
        // place.
        return HelpPresenterActivity.newInstance(context, null, article, order);
    }
}
