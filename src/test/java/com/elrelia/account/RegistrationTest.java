/*
 * Exercises the registration form opened from the account screen of a phone that has only
 * onboarded. Rows are found by hint through Screens. fillIn, pay and signUpPayingCash build a
 * complete form step by step. refusal taps sign up, reads the refusing alert and dismisses it, so
 * the next check starts with no dialog showing. The tests cover a successful cash sign-up, the
 * order in which invalid fields are refused, the card row's own failure, and the recovery offered
 * when an e-mail or mobile is already taken. signUpPayingCash is public, so code outside this
 * class can register the same way.
 */
package com.elrelia.account;

import android.app.Activity;
import android.widget.ListView;

import com.elrelia.Phone;
import com.elrelia.R;
import com.elrelia.account.registration.RegistrationPresenterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J17-J18: registration from the account screen, its field rules, taken e-mail or mobile, and the payment method. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    private final Phone phone = new Phone();

    private Activity registration() {
        phone.onboard();
        Screens.tap(Screens.account(phone), "Create a new account");
        // follow returns the screen the tap opened, which must be registration for the helpers
        // below to find their rows.
        Activity registration = phone.follow();
        assertTrue(registration instanceof RegistrationPresenterActivity);
        return registration;
    }

    private static void fillIn(Activity registration, String email, String mobile) {
        Screens.fill(registration, "First name", "Carol");
        Screens.fill(registration, "Last name", "Jones");
        Screens.fill(registration, "E-mail address", email);
        Screens.fill(registration, "Mobile number", mobile);
    }

    /** The payment method picker, then its choice at this index (0 card, 1 cash). */
    private static void pay(Activity registration, int choice) {
        // Tapping the row that reads "Card" opens the picker; its list at R.id.pickeritems takes
        // the choice index, and idle runs the work the choice posts.
        Screens.tap(registration, "Card");
        shadowOf((ListView) Screens.dialog().findViewById(R.id.pickeritems)).performItemClick(choice);
        Phone.idle();
    }

    /** Fills in the form as Carol, pays cash, accepts the terms and signs up. */
    public static void signUpPayingCash(Activity registration, String email, String mobile) {
        fillIn(registration, email, mobile);
        pay(registration, 1);
        // The terms checkbox is toggled by tapping the view that shows its label.
        Screens.tap(registration, "I accept the terms at https://example.com/terms");
        Screens.tap(registration, "SIGN UP");
    }

    /** Taps "sign up" and returns the alert that refuses the form, then closes it. */
    private static String refusal(Activity registration) {
        Screens.tap(registration, "SIGN UP");
        // Joined with " / ", an alert reads as title / message / button, for example "Please check
        // First name / This field is required / OK".
        String alert = String.join(" / ", Screens.dialogTexts());
        Screens.dialog().dismiss();
        return alert;
    }

    @Test
    public void registersPayingCash() {
        signUpPayingCash(registration(), "carol@example.com", "+61401234567");

        // account_id appears once sign-up has succeeded. The 2.6 s pause lets delayed navigation
        // run before settle reads which screen is in front.
        phone.waitFor(() -> Phone.app().getSharedPreferences("elrelia", 0).contains("account_id"));
        Screens.pause(2600);
        Activity account = phone.settle();
        assertTrue(String.valueOf(account), account instanceof AccountDetailsPresenterActivity);
        Screens.row(account, "carol@example.com");
        // The Cash row shows the payment method chosen in the picker was saved.
        Screens.row(account, "Cash");
    }

    @Test
    public void eachInvalidFieldIsRefusedWithItsMessage() {
        Activity registration = registration();
        // Fields are refused in form order, so each step fixes the field just named and the next
        // missing or invalid one becomes the refusal.
        assertEquals("Please check First name / This field is required / OK", refusal(registration));
        Screens.fill(registration, "First name", "Carol");
        assertEquals("Please check Last name / This field is required / OK", refusal(registration));
        Screens.fill(registration, "Last name", "Jones");
        // "carol@" is expected to be refused as an address, and 0291234567 as a mobile, while
        // +61401234567 passes.
        Screens.fill(registration, "E-mail address", "carol@");
        assertEquals("Please check E-mail address / This field is required / OK", refusal(registration));
        Screens.fill(registration, "E-mail address", "carol@example.com");
        Screens.fill(registration, "Mobile number", "0291234567");
        assertEquals("Please check Mobile number / This field is required / OK", refusal(registration));
        Screens.fill(registration, "Mobile number", "+61401234567");
        // With no payment method chosen, the card number is what is missing; choosing cash clears
        // that and leaves only the terms unaccepted.
        assertEquals("Please check Card number / This field is required / OK", refusal(registration));
        pay(registration, 1);
        assertEquals("Please check Terms and conditions / Please accept the terms / OK", refusal(registration));
    }

    @Test
    public void typedCardIsRefusedOnTheRow() {
        Activity registration = registration();
        // The card is checked on its own row without tapping sign up. After its fields are filled
        // and 1.1 s passes, the refusing alert shows and the retry button appears.
        Screens.fill(registration, "Card number", "4242424242424242");
        ((android.widget.EditText) registration.findViewById(R.id.expiry_date)).setText("12/34");
        ((android.widget.EditText) registration.findViewById(R.id.cvc)).setText("123");
        ((android.widget.EditText) registration.findViewById(R.id.postCodeTextView)).setText("2000");
        Screens.pause(1100);
        assertEquals("Could not verify your card / Card payments are not available / OK", String.join(" / ", Screens.dialogTexts()));
        assertTrue(registration.findViewById(R.id.retry_button).isShown());
    }

    @Test
    public void takenEmailOrMobileLeadsToAccountRecovery() {
        Activity registration = registration();
        fillIn(registration, "alice@example.com", "+61401234567");
        pay(registration, 1);
        Screens.tap(registration, "I accept the terms at https://example.com/terms");

        Screens.tap(registration, "SIGN UP");
        // The taken e-mail offers recovery; pressing its first action sends a sign-in link, and
        // the server records it.
        phone.waitFor(() -> Screens.dialogTexts().contains("That e-mail already has an account"));
        Screens.press(0);
        phone.waitFor(() -> Screens.dialogTexts().contains("Check your inbox"));
        // signInLink returns the link the server holds for that address; the first one is kept for
        // comparison below.
        String emailed = Phone.server().signInLink("alice@example.com");
        assertTrue(emailed.startsWith("signin?id=1&token="));
        // Cancelling the dialog and idling clears it, so the next waitFor sees only the new
        // alerts.
        Screens.dialog().cancel();
        Phone.idle();

        // A fresh e-mail but an already-registered mobile now triggers the mobile branch of
        // recovery.
        Screens.fill(registration, "E-mail address", "carol@example.com");
        Screens.fill(registration, "Mobile number", "+61412345678");
        Screens.tap(registration, "SIGN UP");
        phone.waitFor(() -> Screens.dialogTexts().contains("That mobile already has an account"));
        Screens.press(0);
        phone.waitFor(() -> Screens.dialogTexts().contains("Check your inbox"));
        // A different link for the existing account's address shows the mobile path also sent a
        // new one.
        assertNotEquals(emailed, Phone.server().signInLink("alice@example.com"));
    }
}
