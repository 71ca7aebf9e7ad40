/*
 * Turns navigation requests into started intents. Each method logs the request, gets the intent
 * from its factory or from the caller, and hands it to one internal dispatcher, first chaining an
 * origin view, an animation, a shared-element transition name or a request code where needed. The
 * factory and the internal dispatcher are both built once from the constructor's context and
 * shared by every call. Screens opened from a view or URI scale up from that view. Category lists
 * fade in, settings enter from the left, location details from the right, and chat slides up from
 * the bottom; other screens get no explicit animation.
 */
package com.elrelia.common.intent.dispatch;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;

import com.wellavan.utils.HPExternalIntentBuilder;
import com.elrelia.common.intent.NavLog;
import com.elrelia.common.intent.factory.IntentFactory;
import com.elrelia.common.intent.factory.IntentFactoryImpl;
import com.elrelia.model.Category;
import com.elrelia.model.Displayable;
import com.elrelia.model.Order;
import com.elrelia.model.customercare.HelpArticle;
import com.elrelia.model.customercare.HelpCategory;

import static com.elrelia.common.intent.dispatch.ActivityAnimation.ENTER_FROM_LEFT;
import static com.elrelia.common.intent.dispatch.ActivityAnimation.ENTER_FROM_RIGHT;
import static com.elrelia.common.intent.dispatch.ActivityAnimation.FADE_IN;
import static com.elrelia.common.intent.dispatch.ActivityAnimation.SCALE_UP_FROM_VIEW;

public class IntentDispatcherImpl implements IntentDispatcher {
    /**
     * Builds the intents for open, call and every named screen; startIntent, dispatch and
     * dispatchForResult instead take ready-made intents from the caller.
     */
    private final IntentFactory factory;
    /**
     * One internal dispatcher is reused by every method; its with and forResult options are
     * chained in the same expression that calls dispatch.
     */
    private final IntentDispatcherInternal dispatcher;
    /**
     * Kept for the e-mail helper and for log, which reports this context's simple class name as
     * the caller.
     */
    private final Context context;

    /**
     * The same context seeds the factory and the internal dispatcher, so intents are built and
     * started for one caller.
     */
    public IntentDispatcherImpl(@NonNull Context context) {
        this.context = context;
        this.factory = new IntentFactoryImpl(context);
        this.dispatcher = new IntentDispatcherInternal(context);
    }

    @Override
    public IntentFactory getIntentFactory() {
        return factory;
    }

    @Override
    public void open(View view, Uri uri) {
        openUrlDefault(view, uri);
    }

    /**
     * Backs open: it logs the URI, then starts the factory's open intent with a scale-up from the
     * given view.
     */
    private void openUrlDefault(View view, Uri uri) {
        log("Opening Uri: " + uri);
        Intent intent = factory.getOpenIntent(uri);

        dispatcher.withView(view).withAnimation(SCALE_UP_FROM_VIEW).dispatch(intent);
    }

    @Override
    public void call(View view, Uri uri) {
        log("Calling Uri: " + uri);

        Intent intent = factory.getCallIntent(uri);

        dispatcher.withView(view).withAnimation(SCALE_UP_FROM_VIEW).dispatch(intent);
    }

    /**
     * Starts a caller-built intent without a view or animation. An explicit intent is logged by
     * its short component name, for example com.example/.Main for class com.example.Main; an
     * implicit one is logged by its action. A null intent is logged as an error and nothing is
     * started.
     */
    @Override
    public void startIntent(Intent intent) {
        if (intent != null) {
            if (intent.getComponent() != null) {
                log("Starting intent " + intent.getComponent().flattenToShortString());
            } else {
                log("Starting intent " + intent.getAction());
            }
            dispatcher.dispatch(intent);
        } else {
            NavLog.e("Attempted to start null intent");
        }
    }

    @Override
    public void dispatch(View view, Intent intent) {
        dispatcher.withView(view).withAnimation(SCALE_UP_FROM_VIEW).dispatch(intent);
    }

    @Override
    public void sendEmail(String email, String title, String message) {
        HPExternalIntentBuilder.composeEmail(context, email, title, message);
    }

    /**
     * Logs the request code, then chains forResult after the origin view and the scale-up
     * animation before dispatching.
     */
    @Override
    public void dispatchForResult(View view, Intent intent, Integer requestCode) {
        log("Opening intent for request code " + requestCode);
        dispatcher.withView(view).withAnimation(SCALE_UP_FROM_VIEW).forResult(requestCode).dispatch(intent);
    }

    /**
     * All three category-list openers share one factory call, passing a null category, a null
     * bundle or both, and each fades in.
     */
    @Override
    public void openCategoryListActivity() {
        log("Opening category list activity for no args");
        dispatcher.withAnimation(FADE_IN).dispatch(factory.getCategoryListIntent(null, null));
    }

    @Override
    public void openCategoryListActivityWithCategory(@Nullable Category category) {
        log(String.format("Opening category list activity for category %s", category));
        dispatcher.withAnimation(FADE_IN).dispatch(factory.getCategoryListIntent(category, null));
    }

    @Override
    public void openCategoryListActivityWithBundle(@Nullable Bundle bundle) {
        log(String.format("Opening category list activity for bundle %s", bundle));
        dispatcher.withAnimation(FADE_IN).dispatch(factory.getCategoryListIntent(null, bundle));
    }

    /**
     * This and the other openers without an animation call dispatch directly and choose no view or
     * animation.
     */
    @Override
    public void openSearchProductsActivity() {
        log("Opening Search Products Activity");
        dispatcher.dispatch(factory.getSearchProductsIntent());
    }

    @Override
    public void openSettingsActivity() {
        log("Opening Settings Activity");
        dispatcher.withAnimation(ENTER_FROM_LEFT).dispatch(factory.getSettingsIntent());
    }

    @Override
    public void openOnBoardingActivity() {
        log("Opening OnBoarding Activity");
        dispatcher.dispatch(factory.getOnBoardingIntent());
    }

    @Override
    public void openOrderListActivity() {
        log("Opening OrderList Activity");
        dispatcher.dispatch(factory.getOrderListIntent());
    }

    @Override
    public void openRegistrationDetails() {
        log("Opening Registration Details");
        dispatcher.dispatch(factory.getRegistrationDetailsIntent());
    }

    @Override
    public void openAccountDetailsActivity() {
        log("Opening Account Details Activity");
        dispatcher.dispatch(factory.getAccountDetailsIntent());
    }

    @Override
    public void openBasketDetailsActivity() {
        log("Opening Basket Details Activity");
        dispatcher.dispatch(factory.getBasketDetailsIntent());
    }

    @Override
    public void openShareActivity() {
        log("Opening ShareActivity Activity");
        dispatcher.dispatch(factory.getShareActivityIntent());
    }

    @Override
    public void openOrderDetailsActivity(Order order) {
        log("Opening OrderDetailsActivity");
        dispatcher.dispatch(factory.getOrderDetailsIntent(order));
    }

    @Override
    public void openAddProductActivity(Order order) {
        log("Opening AddProductActivity");
        dispatcher.dispatch(factory.getAddProductIntent(order));
    }

    /**
     * Uses a shared-element transition only when viewDetails is non-null, its transition name is
     * non-empty and its view is non-null. For example, details with an empty name fall back to the
     * plain dispatch below. Both branches build the same product details intent from displayable.
     */
    @Override
    public void openProductDetailsActivity(AnimationViewDetails viewDetails, Displayable displayable) {
        log("Opening openProductDetailsActivity");
        if (viewDetails != null && !TextUtils.isEmpty(viewDetails.transitionName()) && viewDetails.view() != null) {
            dispatcher.withTransitionName(viewDetails.transitionName()).withView(viewDetails.view()).dispatch(factory.getProductDetailsIntent(displayable));
        } else {
            dispatcher.dispatch(factory.getProductDetailsIntent(displayable));
        }
    }

    @Override
    public void openLocationDetailsGoogleActivity(@NonNull Order order) {
        log("Opening LocationDetailsGoogleActivity");
        dispatcher.withAnimation(ENTER_FROM_RIGHT).dispatch(factory.getLocationDetailsGoogleIntent(order));
    }

    @Override
    public void openZopimChat() {
        log("Opening Zopim Chat");
        dispatcher.withAnimation(ActivityAnimation.SLIDE_UP_FROM_BOTTOM).dispatch(factory.getZopimIntent());
    }

    @Override
    public void openHelpCategoryListActivity() {
        log("Opening Help Category List");
        dispatcher.dispatch(factory.getHelpCategoryListIntent());
    }

    @Override
    public void openHelpArticleListActivity(@Nullable HelpCategory category, @Nullable Order order) {
        log("Opening Help Article List");
        dispatcher.dispatch(factory.getHelpArticleListIntent(category, order));
    }

    @Override
    public void openHelpArticleDetailsActivity(HelpArticle article, @Nullable Order order) {
        log("Opening Help Article Details");
        dispatcher.dispatch(factory.getHelpArticleDetailsIntent(article, order));
    }

    /**
     * Puts the calling context's simple class name in front of each message, and NavLog then adds
     * its tag. Opening settings from a context of class MainActivity logs NAV:Caller MainActivity:
     * Opening Settings Activity at debug level.
     */
    private void log(String message) {
        NavLog.d(String.format("Caller %s: %s", context.getClass().getSimpleName(), message));
    }
}
