/*
 * Checks the help articles' forms end to end. Each test opens an article through the help centre,
 * fills fields by their hints, submits, and compares the ticket the fake server received. submit
 * only taps the action button, so a missing required field shows a dialog instead of sending. send
 * also confirms the support-team dialog and waits for the article to finish, which happens after
 * the server has the ticket. The tests cover required free text, the missing-item and voucher
 * forms, adding and removing damaged-item rows, and a stopped server that leaves the article open.
 */
package com.elrelia.help;

import android.app.Activity;

import com.elrelia.Phone;
import com.elrelia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J45: the article forms, their fields' validation and the ticket sent to the server. */
@RunWith(RobolectricTestRunner.class)
public class HelpFormsTest {

    private final Phone phone = new Phone();

    /** Opens an article of a help category from the help centre. */
    private Activity article(String category, String title) {
        // Each call signs in and starts over from the account screen, so the category and title
        // taps run against freshly shown screens.
        HelpScreens.helpCentre(phone);
        HelpScreens.tap(phone, category);
        return HelpScreens.tap(phone, title);
    }

    private void submit(Activity article) {
        article.findViewById(R.id.helpActionButton).performClick();
        // Runs the queued main-thread work so the validation or confirmation dialog is already
        // showing when the caller reads it.
        Phone.idle();
    }

    /** Submits, confirms and waits until the article closes once the server has the ticket. */
    private void send(Activity article) {
        submit(article);
        assertTrue(HelpScreens.dialogTexts().contains("You are sending this to our support team"));
        HelpScreens.press("CONTINUE");
        // Finishing follows the server's answer after CONTINUE, so the test polls instead of
        // checking at once.
        phone.waitFor(() -> article.isFinishing());
    }

    @Test
    public void freeTextIsRequiredThenSentAsATicket() {
        Activity article = article("General", "Something else");

        submit(article);
        assertTrue(HelpScreens.dialogTexts().contains("This field is required"));
        // The inbox is the JSON array of received tickets; an empty array shows that validation
        // stopped the request.
        assertEquals("[]", Phone.server().inbox());

        HelpScreens.press("OK");
        HelpScreens.fill(article, "Your issue", "My shirts came back creased");
        send(article);
        // The message is the article title, a blank line, then one "hint: value" line per field,
        // and the subject is the title alone.
        assertEquals("[{\"message\":\"Something else\\n\\nYour issue: My shirts came back creased\",\"subject\":\"Something else\",\"customer_id\":1}]",
                Phone.server().inbox());
    }

    @Test
    public void missingItemNeedsItsDescriptionAndIsSentWithTheOrder() {
        Activity article = article("Your last order", "An item is missing");

        HelpScreens.fill(article, "Missing item", "Shirt");
        HelpScreens.fill(article, "Colour", "Blue");
        submit(article);
        assertTrue(HelpScreens.dialogTexts().toString(), HelpScreens.dialogTexts().contains("This field is required"));
        HelpScreens.press("OK");

        // The hint carries its asterisk, so the lookup text must include it exactly.
        HelpScreens.fill(article, "Description*", "Left at the door");
        send(article);
        // With an order attached, the title in the message gets "- #1001" appended, the subject
        // gets ": #1001", and order_id is sent as the number 1001.
        assertEquals("[{\"message\":\"An item is missing- #1001\\n\\nMissing item: Shirt\\nColour: Blue\\nDescription*: Left at the door\","
                + "\"order_id\":1001,\"subject\":\"An item is missing: #1001\",\"customer_id\":1}]", Phone.server().inbox());
    }

    @Test
    public void damagedItemsAddAnotherOnlyOnceFilledAndRemoveIt() {
        Activity article = article("Your last order", "An item is damaged");

        // Adding while the first item is still empty is refused with the required-field dialog,
        // and no REMOVE row appears.
        HelpScreens.row(article, "ADD ITEM").performClick();
        Phone.idle();
        assertTrue(HelpScreens.dialogTexts().contains("This field is required"));
        HelpScreens.press("OK");
        assertNull(HelpScreens.row(article, "REMOVE"));

        HelpScreens.fill(article, "Damaged item*", "Jacket");
        HelpScreens.fill(article, "What happened?*", "Torn sleeve");
        HelpScreens.row(article, "ADD ITEM").performClick();
        Phone.idle();
        assertNotNull(HelpScreens.row(article, "REMOVE"));
        // The newly added item is empty, so submitting is refused until that item is removed.
        submit(article);
        assertTrue(HelpScreens.dialogTexts().contains("This field is required"));
        HelpScreens.press("OK");

        HelpScreens.row(article, "REMOVE").performClick();
        Phone.idle();
        assertNull(HelpScreens.row(article, "REMOVE"));
        send(article);
        // The inbox is JSON text, where a line break is the two characters backslash and n; that
        // is why the expected text doubles the backslash.
        assertTrue(Phone.server().inbox(), Phone.server().inbox().contains("Damaged item*: Jacket\\nWhat happened?*: Torn sleeve"));
    }

    @Test
    public void voucherCodeIsRequired() {
        Activity article = article("Your last order", "My voucher did not apply");

        submit(article);
        assertTrue(HelpScreens.dialogTexts().contains("This field is required"));
        HelpScreens.press("OK");
        HelpScreens.fill(article, "Voucher", "SPRING20");
        send(article);
        assertTrue(Phone.server().inbox(), Phone.server().inbox().contains("Voucher: SPRING20"));
    }

    @Test
    public void ticketTheServerCannotTakeKeepsTheArticleOpen() {
        Activity article = article("General", "Something else");
        HelpScreens.fill(article, "Your issue", "Hello");
        // Stopping the server after the field is filled lets the form checks pass, so only the
        // send itself fails.
        Phone.server().stop();

        submit(article);
        HelpScreens.press("CONTINUE");
        phone.waitFor(() -> HelpScreens.dialogTexts().contains("Could not send your message"));
        // A failed send shows its dialog without finishing the article.
        assertTrue(!article.isFinishing());
    }
}
