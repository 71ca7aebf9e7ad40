/*
 * Robolectric tests browse the catalogue after onboarding or signing in. They cover tabs, product
 * and sub-category details, offer banners, search and product questions. openRow opens a list row
 * on a chosen tab. quantity reads how many of a product the BasketDetailsProvider holds, so basket
 * changes are checked there as well as on screen. Search is tested as typed in the search view and
 * through an ACTION_SEARCH intent, whose query then appears among the recent search suggestions.
 */
package com.elrelia.catalogue;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.MotionEvent;
import android.view.View;

import com.elrelia.Phone;
import com.elrelia.R;
import com.elrelia.category.search.SearchProductsActivity;
import com.elrelia.product.details.v2.DisplayableDetailsActivity;
import com.elrelia.product.views.ListItemView;
import com.elrelia.provider.BasketDetailsProvider;
import com.elrelia.referral.ShareActivity;
import com.wellavan.ioc.Container;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J22-J27: categories, product lists, offers, search, details with FAQ, asking a question. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2400dp")
public class CatalogueTest {

    private final Phone phone = new Phone();

    @Test
    public void tabsAreTheTopLevelCategoriesAndSelectTheirList() {
        // Tab titles are read in their order in the tab layout.
        Activity home = phone.onboard();
        TabLayout tabs = home.findViewById(R.id.tab_layout);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            names.add(tabs.getTabAt(i).getText().toString());
        }
        // Category 21 is a sub-category of 20: it is no tab.
        assertEquals(Arrays.asList("Offers", "Wash & fold", "Dry cleaning", "Household"), names);

        // Selecting tab 3, Household, moves the pager to page 3, whose list shows Duvet.
        tabs.getTabAt(3).select();
        phone.follow();
        assertEquals(3, ((ViewPager) home.findViewById(R.id.pager)).getCurrentItem());
        assertNotNull(Phone.find(home.getWindow().getDecorView(), "Duvet"));
    }

    @Test
    public void productRowOpensDetailsWhereATapAddsToTheBasket() {
        Activity home = phone.onboard();
        // Tab 2 is Dry cleaning, where the Dress row is.
        Activity details = openRow(home, 2, "Dress");
        assertTrue(details instanceof DisplayableDetailsActivity);
        // A tap on the product in its details adds one: the provider holds 1 and the screen shows
        // 1x.
        click(details, "Dress");
        phone.follow();
        assertEquals(1, quantity("Dress"));
        assertTrue(Phone.texts(details).contains("1x"));

        // Back returns to the same home activity, whose basket bar now reads "Your basket".
        phone.back();
        assertSame(home, phone.current());
        assertTrue(Phone.texts(home).contains("Your basket"));
    }

    @Test
    public void offersTabShowsOffersAndTheNewCustomerBanner() {
        Activity home = phone.onboard();
        // The banner arrives after the screen is shown, so it is awaited before the other texts
        // are read.
        phone.waitFor(() -> Phone.texts(home).contains("New customer offer"));
        List<String> texts = Phone.texts(home);
        assertTrue(texts.contains("Five shirts"));
        assertTrue(texts.contains("Save 12%"));
        // The new customer voucher is in the basket.
        assertEquals("WELCOME10", Container.obtain(BasketDetailsProvider.class).getContent().getVoucher().getCode());
    }

    @Test
    public void signedInCustomerGetsTheReferralBannerWhichOpensSharing() {
        Activity home = phone.signIn("alice@example.com", "secret1");
        // For a signed-in customer the referral banner shows and the new-customer offer does not.
        phone.waitFor(() -> Phone.texts(home).contains("Give credit, get credit"));
        assertFalse(Phone.texts(home).contains("New customer offer"));
        click(home, "Refer a friend");
        assertTrue(phone.follow() instanceof ShareActivity);
    }

    @Test
    public void searchMatchesAsTypedAndKeepsRecentSearches() {
        Activity home = phone.onboard();
        // Robolectric's clickMenuItem triggers the search menu item as if it were tapped.
        shadowOf(home).clickMenuItem(R.id.search_menu_item);
        Activity search = phone.follow();
        SearchView field = search.findViewById(R.id.search_menu_item);
        // Passing false sets the query without submitting it, so only as-you-type matching runs.
        field.setQuery("shi", false);
        // Dress vanishing shows the list is filtered for "shi". Both the Shirt product and the
        // Five shirts offer must still match.
        phone.waitFor(() -> Phone.find(search.getWindow().getDecorView(), "Dress") == null);
        assertNotNull(Phone.find(search.getWindow().getDecorView(), "Shirt"));
        assertNotNull(Phone.find(search.getWindow().getDecorView(), "Five shirts"));

        // Submitting sends the searchable activity the search intent.
        Activity results = phone.open(new Intent(Intent.ACTION_SEARCH).setClass(Phone.app(), SearchProductsActivity.class)
                .putExtra(SearchManager.QUERY, "duvet"));
        phone.waitFor(() -> Phone.find(results.getWindow().getDecorView(), "Duvet") != null);
        // The recent-suggestions provider is queried with "du". Its first row must be the duvet
        // search just made.
        Cursor recent = Phone.app().getContentResolver().query(Uri.parse("content://com.elrelia.RecentSearchSuggestionProvider/search_suggest_query"),
                null, " ?", new String[]{"du"}, null);
        assertTrue(recent.moveToFirst());
        assertEquals("duvet", recent.getString(recent.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
    }

    @Test
    public void searchIntentListsOnlyItsMatches() {
        phone.onboard();
        Activity results = phone.open(new Intent(Intent.ACTION_SEARCH).setClass(Phone.app(), SearchProductsActivity.class)
                .putExtra(SearchManager.QUERY, "duvet"));
        phone.waitFor(() -> Phone.find(results.getWindow().getDecorView(), "Duvet") != null);
        // Dress exists in the catalogue but must not appear among the duvet results.
        assertNull(Phone.find(results.getWindow().getDecorView(), "Dress"));
    }

    @Test
    public void subCategoryDetailsListItsProductsAndFaq() {
        Activity details = openRow(phone.onboard(), 2, "Suits");
        RecyclerView list = details.findViewById(R.id.container);
        // Scrolling to the last item lets the FAQ rows at the end of the list be laid out before
        // texts are read.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        phone.follow();
        List<String> texts = Phone.texts(details);
        assertTrue(texts.containsAll(Arrays.asList("Two-piece suit", "Tie", "Questions", "Do you press trousers with a crease?")));

        click(details, "Tie");
        phone.follow();
        // The Tie row on the sub-category screen adds one tie to the basket.
        assertEquals(1, quantity("Tie"));
    }

    @Test
    public void askingAQuestionWithoutLiveChatStaysOnTheDetails() {
        Activity details = openRow(phone.onboard(), 2, "Suits");
        RecyclerView list = details.findViewById(R.id.container);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        phone.follow();
        click(details, "Ask a question");
        // The chat key is hidden, so live chat is unavailable and no chat screen opens.
        assertSame(details, phone.follow());
    }

    /**
     * Selects the tab, climbs from the title to its ListItemView, taps it with a DOWN/UP pair at
     * (5, 5) and returns the screen that follows.
     */
    private Activity openRow(Activity home, int tab, String title) {
        ((TabLayout) home.findViewById(R.id.tab_layout)).getTabAt(tab).select();
        phone.follow();
        View row = Phone.find(home.getWindow().getDecorView(), title);
        while (!(row instanceof ListItemView)) {
            row = (View) row.getParent();
        }
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        return phone.follow();
    }

    private static void click(Activity activity, String text) {
        Phone.click(activity.getWindow().getDecorView(), text);
    }

    /**
     * Returns the quantity of the first basket item with that product name, or 0 when the product
     * is not in the basket.
     */
    private static int quantity(String product) {
        for (com.elrelia.model.OrderItem item : Container.obtain(BasketDetailsProvider.class).getContent().getItems()) {
            if (item.getProduct().getName().equals(product)) {
                return item.getQuantity().intValue();
            }
        }
        return 0;
    }
}
