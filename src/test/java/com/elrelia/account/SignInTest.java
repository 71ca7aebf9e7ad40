/*
 * Robolectric tests drive sign-in and sign-out on a simulated phone against the test server. They
 * check the screen reached, the dialog texts shown and what the "elrelia" shared preferences hold
 * afterwards. Password sign-in goes through the Screens helper. Link sign-in has the server hold a
 * link first, then opens that link as a view intent aimed at the startup screen. Raw HTTP calls
 * made outside the app stand for other clients, such as deleting the account to end this phone's
 * session.
 */
package com.elrelia.account;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.elrelia.Phone;
import com.elrelia.R;
import com.elrelia.category.CategoryListPresenterActivity;
import com.elrelia.startup.StartupActivity;
import com.wellavan.dialogs.DialogPresenterView;

import org.junit.Test;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J14-J16: signing in by password or e-mailed link, and signing out. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * JUnit builds a new test instance for each test method, so every test starts with its own
     * Phone.
     */
    private final Phone phone = new Phone();

    /**
     * Mode 0 is Context.MODE_PRIVATE. The account_id and access_token keys the tests check are
     * read from this file.
     */
    private static SharedPreferences prefs() {
        return Phone.app().getSharedPreferences("elrelia", 0);
    }

    /** The account is deleted from another device, which ends this phone's session. */
    private static void deleteElsewhere() throws IOException {
        // Sends the phone's own stored token against account 1, the id that alice's sign-in link
        // carries. Any status other than 200 fails the test here.
        assertEquals(200, request("DELETE", "/customers/1", prefs().getString("access_token", "")));
    }

    /** A call to the server from outside this phone (the website, another device). */
    private static int request(String method, String path, String token) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(Phone.server().baseUrl() + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("access-token", token);
        // getResponseCode sends the request and returns only the status. No body is read.
        return connection.getResponseCode();
    }

    private static Intent link(String url) {
        // Setting the class sends the link straight to StartupActivity instead of resolving the
        // elrelia scheme.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setClass(Phone.app(), StartupActivity.class);
    }

    @Test
    public void signsInWithPasswordFromOnboarding() {
        Activity home = Screens.signIn(phone, "alice@example.com", "secret1");

        assertTrue(home instanceof CategoryListPresenterActivity);
        assertTrue(Screens.account(phone) instanceof AccountDetailsPresenterActivity);
        assertTrue(Phone.texts(phone.current()).contains("alice@example.com"));
    }

    @Test
    public void wrongPasswordShowsServerErrorWithoutSigningOut() {
        Screens.signIn(phone, "alice@example.com", "wrong");

        // The server's message is awaited first, so the negative check on "Signed out" cannot pass
        // early on a slow reply.
        phone.waitFor(() -> Screens.dialogTexts().contains("Incorrect password"));
        assertTrue(Screens.dialogTexts().contains("Could not sign in"));
        assertFalse(Screens.dialogTexts().contains("Signed out"));
    }

    @Test
    public void accountWithoutPasswordIsEmailedALink() {
        // Opens the sign-in dialog from the launch screen, types ben's address and presses the
        // first button, with no password step.
        phone.launch().findViewById(R.id.sign_in).performClick();
        Phone.idle();
        Screens.type("ben@example.com");
        Screens.press(0);

        phone.waitFor(() -> Screens.dialogTexts().contains("Check your inbox"));
        // id=2 is ben's account, the id the link test later expects in account_id.
        assertTrue(Phone.server().signInLink("ben@example.com").startsWith("signin?id=2&token="));
    }

    @Test
    public void signsInByTheEmailedLink() throws IOException {
        // The customer lookup runs without a token before the link is read, so the server holds a
        // link for ben to open.
        assertEquals(200, request("GET", "/customers?email=ben%40example.com&force=false", null));

        phone.open(link("elrelia://" + Phone.server().signInLink("ben@example.com")));

        // getLong defaults to 0, so the wait keeps polling until account 2 is stored.
        phone.waitFor(() -> prefs().getLong("account_id", 0) == 2);
        Screens.pause(1000);
        assertTrue(phone.follow() instanceof CategoryListPresenterActivity);
    }

    @Test
    public void alteredLinkIsRefused() throws IOException {
        request("GET", "/customers?email=ben%40example.com&force=false", null);

        // Inserting a 0 right after token= alters the token but keeps the link's shape, so only
        // the token check can refuse it.
        phone.open(link("elrelia://" + Phone.server().signInLink("ben@example.com").replace("token=", "token=0")));

        phone.waitFor(() -> Screens.dialogTexts().contains("This sign-in link is not valid any more"));
        assertTrue(Screens.dialogTexts().contains("Could not sign you in"));
        // A refused link must leave no account_id at all, not merely a zero.
        assertFalse(prefs().contains("account_id"));
    }

    @Test
    public void forgottenPasswordEmailsALink() {
        // An empty password makes the app e-mail alice a link instead; her account id is 1.
        Screens.signIn(phone, "alice@example.com", "");

        phone.waitFor(() -> Screens.dialogTexts().contains("Check your inbox"));
        assertTrue(Phone.server().signInLink("alice@example.com").startsWith("signin?id=1&token="));
    }

    @Test
    public void signsOutFromTheAccountScreen() {
        Screens.signIn(phone, "alice@example.com", "secret1");
        Activity account = Screens.account(phone);

        Screens.tap(account, "SIGN OUT");

        assertTrue(phone.follow() instanceof CategoryListPresenterActivity);
        assertFalse(prefs().contains("account_id"));
        assertFalse(prefs().contains("access_token"));
        // The row lookup checks that the account screen now offers signing in again.
        Screens.row(Screens.account(phone), "Sign in to an existing account");
    }

    @Test
    public void expiredSessionSignsOutWithOneDialog() throws IOException {
        Screens.signIn(phone, "alice@example.com", "secret1");
        Activity account = Screens.account(phone);
        // Deleting the account ends the session. Resetting Robolectric's dialog record leaves only
        // later dialogs for the count below.
        deleteElsewhere();
        ShadowDialog.reset();

        Screens.fill(account, "Alice", "Alicia");
        Screens.tap(account, "UPDATE DETAILS");

        phone.waitFor(() -> Screens.dialogTexts().contains("Please sign in again"));
        assertFalse(prefs().contains("account_id"));
        Screens.press(0);
        // After the first button is pressed, exactly one dialog titled Signed out, matched by its
        // presenter's title, must have been shown since the reset.
        assertEquals(1, ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof DialogPresenterView && "Signed out".equals(((DialogPresenterView<?>) d).getPresenter().getTitle())).count());
    }
}
