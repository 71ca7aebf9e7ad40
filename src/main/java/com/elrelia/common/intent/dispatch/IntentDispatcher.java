/*
 * Declares the app's navigation entry points: generic starts for URIs and caller-built intents, an
 * e-mail composer, and one opener for each screen. Callers can also reach the IntentFactory
 * through getIntentFactory, build an intent themselves and pass it to startIntent, dispatch or
 * dispatchForResult.
 */
package com.elrelia.common.intent.dispatch;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.elrelia.common.intent.factory.IntentFactory;
import com.elrelia.model.Category;
import com.elrelia.model.Displayable;
import com.elrelia.model.Order;
import com.elrelia.model.customercare.HelpArticle;
import com.elrelia.model.customercare.HelpCategory;

public interface IntentDispatcher {

    /**
     * Gets the associated intent factory for this instance
     * @return an IntentFactory
     */
    IntentFactory getIntentFactory();

    /**
     * In IntentDispatcherImpl the view is the origin that the opened URI scales up from; call
     * treats it the same way.
     */
    void open(View view, Uri uri);

    void call(View view, Uri uri);

    void startIntent(Intent intent);

    /**
     * Unlike startIntent, this takes an origin view for the start animation.
     */
    void dispatch(View view, Intent intent);

    void sendEmail(String email, String title, String message);

    /**
     * The request code is boxed, so callers may pass null; IntentDispatcherImpl hands it to
     * forResult unchanged.
     */
    void dispatchForResult(View view, Intent intent, Integer requestCode);

    void openCategoryListActivity();

    void openCategoryListActivityWithCategory(@Nullable Category category);

    void openCategoryListActivityWithBundle(@Nullable Bundle bundle);

    void openSearchProductsActivity();

    void openSettingsActivity();

    void openOnBoardingActivity();

    void openOrderListActivity();

    void openRegistrationDetails();

    void openAccountDetailsActivity();

    void openBasketDetailsActivity();

    void openShareActivity();

    void openOrderDetailsActivity(Order order);

    void openAddProductActivity(Order order);

    /**
     * viewDetails may be null or incomplete; IntentDispatcherImpl then opens the product without a
     * shared-element transition.
     */
    void openProductDetailsActivity(AnimationViewDetails viewDetails, Displayable displayable);

    void openLocationDetailsGoogleActivity(@NonNull Order order);

    void openZopimChat();

    void openHelpCategoryListActivity();

    /**
     * Either argument may be null; IntentDispatcherImpl passes both to the factory unchanged.
     */
    void openHelpArticleListActivity(@Nullable HelpCategory category, @Nullable Order order);

    void openHelpArticleDetailsActivity(HelpArticle article, @Nullable Order order);
}
