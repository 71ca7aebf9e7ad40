/*
 * Declares the calls that build Android intents for moving between the app's screens and for
 * handing links to other apps. Callers get an intent back and start it themselves, so no call here
 * starts anything.
 */
package com.elrelia.common.intent.factory;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.elrelia.model.Category;
import com.elrelia.model.Displayable;
import com.elrelia.model.Order;
import com.elrelia.model.customercare.HelpArticle;
import com.elrelia.model.customercare.HelpCategory;

import javax.annotation.Nullable;

public interface IntentFactory {

    /**
     * In IntentFactoryImpl a null link gives null instead of an intent, so callers must check the
     * result before starting it.
     */
    @Nullable
    Intent getOpenIntent(@Nullable Uri link);

    @Nullable
    Intent getCallIntent(@Nullable Uri link);

    Intent getApplicationSettingsIntent();

    /**
     * The bundle, when given, is merged into the intent's extras after the category has been set.
     */
    Intent getCategoryListIntent(@Nullable Category category, @Nullable Bundle bundle);

    Intent getSearchProductsIntent();

    Intent getSettingsIntent();

    Intent getOnBoardingIntent();

    Intent getOrderListIntent();

    Intent getAccountDetailsIntent();

    Intent getBasketDetailsIntent();

    Intent getShareActivityIntent();

    Intent getOrderDetailsIntent(Order order);

    Intent getLocationDetailsGoogleIntent(@NonNull Order currentOrder);

    Intent getAddProductIntent(Order order);

    Intent getZopimIntent();

    Intent getRegistrationDetailsIntent();

    Intent getProductDetailsIntent(Displayable product);

    Intent getHelpCategoryListIntent();

    /**
     * Either argument may be null; the category is used when given, otherwise the order.
     */
    Intent getHelpArticleListIntent(@Nullable HelpCategory category, @Nullable Order order);

    Intent getHelpArticleDetailsIntent(HelpArticle article, @Nullable Order order);

}
