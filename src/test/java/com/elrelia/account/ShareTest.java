/*
 * Checks the referral screen opened from the account screen's banner row. For a signed-in account
 * it shows the referral code and hands it to mail and to share targets installed on the phone. For
 * a phone that has only onboarded, it offers registration instead. install registers share targets
 * with Robolectric's package manager before the screen asks which apps can share text.
 */
package com.elrelia.account;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.elrelia.Phone;
import com.elrelia.R;
import com.elrelia.account.registration.RegistrationPresenterActivity;
import com.elrelia.referral.ShareActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J46: the referral screen, reached from the account screen's banner. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    private final Phone phone = new Phone();

    private Activity share() {
        // share reaches the screen by tapping the banner text on the account screen and following
        // the activity it starts.
        Screens.tap(Screens.account(phone), "JOIN : YOU GET A$10, I GET A$10");
        return phone.follow();
    }

    /** A share target that the phone's apps offer for plain text. */
    private static void install(String packageName) {
        ShadowPackageManager packages = shadowOf(Phone.app().getPackageManager());
        // The component plus an ACTION_SEND filter with the default category and text/plain type
        // makes the package match a plain-text share intent.
        ComponentName component = new ComponentName(packageName, packageName + ".Share");
        packages.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("text/plain");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        packages.addIntentFilterForActivity(component, filter);
    }

    @Test
    public void sharesTheCodeThroughTheDevicesApps() {
        // Targets are installed before the screen opens, so they exist when the share list is
        // built.
        install("com.facebook.katana");
        install("com.facebook.orca");
        phone.signIn("alice@example.com", "secret1");
        Activity share = share();
        assertTrue(share instanceof ShareActivity);
        assertEquals("ALICE1", ((TextView) share.findViewById(R.id.referral_code)).getText().toString());

        share.findViewById(R.id.email_icon).performClick();
        Intent mail = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // Uri.decode undoes the mailto data's percent-encoding so the plain sentence can be
        // matched.
        assertTrue(mail.getDataString(), Uri.decode(mail.getDataString()).contains("with my code ALICE1"));

        share.findViewById(R.id.facebook_icon).performClick();
        ListView apps = (ListView) Screens.dialog().findViewById(R.id.listView);
        // Both installed targets are listed; item 1 is expected to be the second package
        // installed, and its intent carries the code as EXTRA_TEXT.
        assertEquals(2, apps.getCount());
        shadowOf(apps).performItemClick(1);
        Intent messenger = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals("com.facebook.orca", messenger.getComponent().getPackageName());
        assertTrue(messenger.getStringExtra(Intent.EXTRA_TEXT).contains("with my code ALICE1"));
    }

    @Test
    public void notSignedInOffersRegistration() {
        phone.onboard();
        Activity share = share();
        // Phone.texts collects visible text, so this checks the registration prompt is actually
        // shown.
        assertTrue(Phone.texts(share).contains("REGISTER TO REFER"));

        share.findViewById(R.id.referral_create_account).performClick();

        assertTrue(phone.follow() instanceof RegistrationPresenterActivity);
    }
}
