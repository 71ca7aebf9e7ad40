/*
 * Robolectric tests reach support from an order's details and from the help centre. They check the
 * contact dialog's options, the e-mail intent, and that live chat starts nothing. contactSupport
 * signs in, opens order details and taps contact support, leaving the dialog open for each test to
 * press. Order status is set on the test server before the screens load it.
 */
package com.elrelia.help;

import android.app.Activity;
import android.content.Intent;

import com.elrelia.Phone;
import com.elrelia.R;
import com.elrelia.help.livechat.ZendeskManager;
import com.elrelia.orders.detail.OrderDetailsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J44: contact support from an order, and live chat with no chat key. */
@RunWith(RobolectricTestRunner.class)
public class ContactSupportTest {

    private final Phone phone = new Phone();

    /** Signs in as alice, opens My orders and taps order 1001, then its "Contact support" button. */
    private Activity contactSupport() {
        phone.signIn("alice@example.com", "secret1");
        // The menu item opens the order list. The row labelled "4 items" opens its details, and
        // the idle lets the contact dialog show.
        shadowOf(phone.current()).clickMenuItem(R.id.orders_menu_item);
        HelpScreens.row(phone.follow(), R.id.order_list_view, "4 items").performClick();
        Activity details = phone.follow();
        assertTrue(String.valueOf(details), details instanceof OrderDetailsActivity);
        HelpScreens.row(details, R.id.container, "CONTACT SUPPORT").performClick();
        Phone.idle();
        return details;
    }

    @Test
    public void contactSupportOffersLiveChatWhichIsUnavailable() {
        Activity details = contactSupport();
        // The dialog texts serve as the failure message, showing what was offered.
        assertTrue(HelpScreens.dialogTexts().toString(), HelpScreens.dialogTexts().containsAll(Arrays.asList("Contact support", "LIVE CHAT", "SEND E-MAIL")));

        // The live chat manager reports unavailable, so LIVE CHAT starts no activity, closes the
        // dialog and leaves the details on top.
        HelpScreens.press("LIVE CHAT");
        assertFalse(ZendeskManager.getInstance().isAvailable());
        assertNull(shadowOf(Phone.app()).getNextStartedActivity());
        assertTrue(HelpScreens.dialogTexts().isEmpty());
        assertSame(details, phone.current());
    }

    @Test
    public void cancelledOrderGetsTheContactDialogWhoseEmailGoesToSupport() {
        // The status is set before signing in, so the order details load with it.
        Phone.server().setOrderStatus(1001, 5);
        contactSupport();

        HelpScreens.press("SEND E-MAIL");
        Intent email = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        // The data string serves as the failure message. Only the mailto address and the subject
        // key are checked.
        assertTrue(email.getDataString(), email.getDataString().startsWith("mailto:help@example.com?subject="));
    }

    @Test
    public void placedOrderShowsItsDriverArticleWhoseLiveChatIsUnavailable() {
        // With status 1, the last-order list includes the voucher article but not the missing-item
        // one.
        Phone.server().setOrderStatus(1001, 1);
        HelpScreens.helpCentre(phone);
        Activity articles = HelpScreens.tap(phone, "Your last order");
        assertTrue(HelpScreens.row(articles, "My voucher did not apply") != null);
        assertNull(HelpScreens.row(articles, "An item is missing"));

        Activity article = HelpScreens.tap(phone, "Where is my driver?");
        assertTrue(Phone.texts(article).contains("Live chat"));
        // The article's Live chat button starts nothing, and the article stays on top.
        article.findViewById(R.id.helpActionButton).performClick();
        Phone.idle();
        assertNull(shadowOf(Phone.app()).getNextStartedActivity());
        assertSame(article, phone.current());
    }
}
