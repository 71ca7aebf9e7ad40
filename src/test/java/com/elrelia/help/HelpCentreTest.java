/*
 * Drives the help centre through the app's own screens. One test walks from the category list into
 * a category and then into an article, and checks the article's title, body, field and submit
 * button. The other changes the last order's status on the fake server before the screens load. It
 * then checks that tapping the last-order row stays on the same screen, offers a contact dialog,
 * and that the e-mail button starts a mailto intent.
 */
package com.elrelia.help;

import android.app.Activity;
import android.content.Intent;

import com.elrelia.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J45: the help centre's categories, a category's articles and an article. */
@RunWith(RobolectricTestRunner.class)
public class HelpCentreTest {

    /**
     * JUnit builds a new instance for each test method, so each test gets its own Phone.
     */
    private final Phone phone = new Phone();

    @Test
    public void browsesCategoriesThenArticlesThenAnArticle() {
        Activity categories = HelpScreens.helpCentre(phone);
        assertTrue(categories instanceof HelpPresenterActivity);
        List<String> rows = Phone.texts(categories);
        assertTrue(rows.toString(), rows.containsAll(Arrays.asList("Your last order", "#1001", "Other topics", "General", "Contact us")));

        Activity articles = HelpScreens.tap(phone, "General");
        assertTrue(HelpScreens.row(articles, "Something else") != null);

        Activity article = HelpScreens.tap(phone, "Something else");
        assertTrue(Phone.texts(article).contains("Something else"));
        // The article's body shows below its title.
        assertTrue(Phone.texts(article).toString(), Phone.texts(article).stream().anyMatch(text -> text.trim().equals("Tell us how we can help.")));
        assertTrue(HelpScreens.row(article, "Your issue") != null);
        assertTrue(Phone.texts(article).contains("Submit"));
    }

    @Test
    public void cancelledLastOrderGetsTheContactOptionsInsteadOfArticles() {
        // The status changes before the help centre opens, so the last-order row is shown for the
        // new status.
        Phone.server().setOrderStatus(1001, 5);
        Activity categories = HelpScreens.helpCentre(phone);

        // The tap leaves the help centre as the current screen instead of opening an article list.
        assertSame(categories, HelpScreens.tap(phone, "Your last order"));
        assertTrue(HelpScreens.dialogTexts().toString(), HelpScreens.dialogTexts().containsAll(Arrays.asList("Contact support", "LIVE CHAT", "SEND E-MAIL")));
        HelpScreens.press("SEND E-MAIL");
        // The shadow application records the e-mail intent instead of launching it, so the test
        // reads it back here.
        Intent email = shadowOf(Phone.app()).getNextStartedActivity();
        assertTrue(email.getDataString(), email.getDataString().startsWith("mailto:help@example.com?subject="));
    }
}
