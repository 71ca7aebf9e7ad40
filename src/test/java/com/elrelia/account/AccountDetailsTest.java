/*
 * Drives the account screen through Phone and Screens, then checks the effect both on screen and
 * on the server that Phone.server() reports. serverAccount reads that server over HTTP with the
 * access token the app stored. Each test signs in, or only onboards, on a fresh Phone and opens
 * the account screen from the menu. It then acts on list rows or dialogs, and where the app works
 * asynchronously it polls with waitFor before asserting. Link rows are checked through the intents
 * Robolectric's shadow application records, not by opening another app.
 */
package com.elrelia.account;

import android.app.Activity;
import android.content.Intent;

import com.elrelia.Phone;
import com.elrelia.category.CategoryListPresenterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J19-J21: the account screen shows, edits and updates the details, deletes the account and opens the links. */
@RunWith(RobolectricTestRunner.class)
public class AccountDetailsTest {

    private final Phone phone = new Phone();

    private Activity signedInAccount() {
        phone.signIn("alice@example.com", "secret1");
        return Screens.account(phone);
    }

    /** The account as the server holds it, read with this phone's session. */
    private static String serverAccount() throws IOException {
        // Reads customer 1 with the token from the app's "elrelia" preferences; if no token is
        // stored, the header is sent as the empty string.
        HttpURLConnection connection = (HttpURLConnection) new URL(Phone.server().baseUrl() + "/customers/1").openConnection();
        connection.setRequestProperty("access-token", Phone.app().getSharedPreferences("elrelia", 0).getString("access_token", ""));
        // Any non-200 status comes back as text such as "HTTP 401" instead of throwing, so
        // deletesTheAccount can assert on it directly.
        if (connection.getResponseCode() != 200) {
            return "HTTP " + connection.getResponseCode();
        }
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // body as one token.
            return scanner.useDelimiter("\\A").next();
        }
    }

    @Test
    public void updatesTheEditedDetails() throws IOException {
        Activity account = signedInAccount();

        Screens.fill(account, "Walker", "Walker-Smith");
        Screens.tap(account, "UPDATE DETAILS");

        // The update reaches the server asynchronously, so this polls until the new last name
        // appears there. The IOException is rethrown as an AssertionError because the lambda
        // cannot throw a checked exception.
        phone.waitFor(() -> {
            try {
                return serverAccount().contains("\"last_name\":\"Walker-Smith\"");
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
        // Finding the SIGN OUT row still there shows the account screen stayed open after the
        // update.
        Screens.row(account, "SIGN OUT");
    }

    @Test
    public void invalidEmailIsRefusedWithItsMessage() throws IOException {
        Activity account = signedInAccount();

        // fill finds a field by its hint or current text, so this replaces the e-mail field's
        // content with a value validation refuses. The server copy is then checked unchanged.
        Screens.fill(account, "alice@example.com", "alice");
        Screens.tap(account, "UPDATE DETAILS");

        // The dialog texts are the failure message, so a failing run shows what the dialog did
        // say.
        assertTrue(Screens.dialogTexts().toString(), Screens.dialogTexts().contains("Please check E-mail address"));
        assertTrue(serverAccount().contains("\"email\":\"alice@example.com\""));
    }

    @Test
    public void leavingWithChangesAsksToSaveOrCancel() throws IOException {
        Activity account = signedInAccount();
        Screens.fill(account, "Alice", "Al");

        phone.back();
        assertTrue(Screens.dialogTexts().contains("You've made changes"));
        // button2 is Android's negative button; leaving this way discards the edit, so the server
        // and the reopened screen keep the old first name.
        Screens.dialog().findViewById(android.R.id.button2).performClick();

        assertTrue(phone.settle() instanceof CategoryListPresenterActivity);
        assertTrue(serverAccount().contains("\"first_name\":\"Alice\""));
        Screens.row(Screens.account(phone), "Alice");
    }

    @Test
    public void leavingUnchangedAsksNothing() {
        phone.onboard();
        Screens.account(phone);

        // With nothing edited, back goes straight to the category list and no dialog is showing.
        assertTrue(phone.back() instanceof CategoryListPresenterActivity);
        assertTrue(Screens.dialogTexts().toString(), Screens.dialogTexts().isEmpty());
    }

    @Test
    public void deletesTheAccount() throws IOException {
        Activity account = signedInAccount();
        // The token is kept before deletion so it can be put back afterwards and shown to be
        // refused by the server.
        String session = Phone.app().getSharedPreferences("elrelia", 0).getString("access_token", "");

        Screens.tap(account, "DELETE ACCOUNT");
        assertTrue(Screens.dialogTexts().contains("This removes your account and order history. Are you sure?"));
        Screens.press(0);
        // Deletion has finished once account_id leaves the preferences; the extra second lets
        // delayed main-looper work run before settle reads the screen.
        phone.waitFor(() -> !Phone.app().getSharedPreferences("elrelia", 0).contains("account_id"));
        Screens.pause(1000);

        assertTrue(phone.settle() instanceof CategoryListPresenterActivity);
        Phone.app().getSharedPreferences("elrelia", 0).edit().putString("access_token", session).commit();
        // A 401 with the old token shows the server no longer accepts that session.
        assertEquals("HTTP 401", serverAccount());
    }

    @Test
    public void termsPrivacyAndSuggestionsOpenBrowserAndMail() {
        Activity account = signedInAccount();

        Screens.tap(account, "Terms of service");
        // getNextStartedActivity takes recorded intents in order, so each tap is checked against
        // the intent it started.
        assertEquals("https://example.com/terms", shadowOf(Phone.app()).getNextStartedActivity().getDataString());
        Screens.tap(account, "Privacy policy");
        Intent privacy = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("https://example.com/privacy", privacy.getDataString());
        Screens.tap(account, "Send us a suggestion");
        Intent mail = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // Only the mailto address prefix is asserted; the query after it is left unchecked.
        assertTrue(mail.getDataString(), mail.getDataString().startsWith("mailto:ideas@example.com?"));
    }
}
