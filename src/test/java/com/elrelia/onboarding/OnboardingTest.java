/*
 * Runs the onboarding walkthrough from launch against the fake server. Entering a postcode and
 * checking availability leads to a final step that shows either a voucher field or an e-mail
 * opt-in. Completing that step sets walkthrough_shown in the app's preferences and opens the
 * category list. Other tests cover swiping past the last step, a malformed postcode, a stopped
 * server, and a postcode filled from a simulated location through a shadowed Geocoder. Delayed
 * steps run on the main looper's clock, so waits go through ticking, which advances that clock
 * before each check; step finds a fragment's view by the fragment's class.
 */
package com.elrelia.onboarding;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.elrelia.Phone;
import com.elrelia.R;
import com.elrelia.category.CategoryListPresenterActivity;
import com.elrelia.event.OnBoardingCompleteEvent;
import com.elrelia.onboarding.steps.fragments.FinalDynamicStepFragment;
import com.elrelia.start.StartTest;
import com.wellavan.dialogs.DialogManager;
import com.wellavan.eventbus.EventBus;
import com.wellavan.eventbus.Subscribe;
import com.wellavan.ioc.Container;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    private final Phone phone = new Phone();

    /** The dialog manager outlives a test's application; StandInApplication empties the container. */
    @After
    public void forget() {
        // Dismissing here keeps a dialog opened in one test from being found by the next through
        // the shared manager.
        DialogManager.getInstance().dismissAllDialogs();
        // Lets the dismissals run on the main looper before the test ends.
        Phone.idle();
    }

    @Test
    public void coveredPostcodeThenVoucherAppliedLandsOnCategories() {
        Activity onboarding = phone.launch();
        // A postcode the fake server covers, which brings up the voucher field on the final step
        // rather than the e-mail one.
        check(onboarding, "2000");
        View finalStep = step(onboarding, FinalDynamicStepFragment.class);
        // The final step fills in through delayed main-thread work, so the clock must run while
        // polling.
        phone.waitFor(ticking(() -> finalStep.findViewById(R.id.voucher).isShown()));
        assertEquals(View.GONE, finalStep.findViewById(R.id.email).getVisibility());
        ((EditText) finalStep.findViewById(R.id.voucher_field)).setText("WELCOME10");
        finalStep.findViewById(R.id.voucherbutton).performClick();
        // The confirmation is matched by its text in whatever dialog was shown last, not only in
        // alert dialogs.
        phone.waitFor(() -> ShadowDialog.getLatestDialog() != null && StartTest.texts(ShadowDialog.getLatestDialog()).contains("Voucher applied"));
        // Waiting for the flag puts the completion before follow, which must then land on the
        // category list.
        phone.waitFor(ticking(() -> prefs().getBoolean("walkthrough_shown", false)));
        assertTrue(phone.follow() instanceof CategoryListPresenterActivity);
    }

    @Test
    public void uncoveredPostcodeThenEmailOptInLandsOnCategories() {
        Activity onboarding = phone.launch();
        // An uncovered postcode swaps the final step's content: the e-mail opt-in shows and the
        // voucher field is gone.
        check(onboarding, "3000");
        View finalStep = step(onboarding, FinalDynamicStepFragment.class);
        phone.waitFor(ticking(() -> finalStep.findViewById(R.id.email).isShown()));
        assertEquals(View.GONE, finalStep.findViewById(R.id.voucher).getVisibility());
        ((EditText) finalStep.findViewById(R.id.email_field)).setText("carol@example.com");
        finalStep.findViewById(R.id.email).findViewById(R.id.submit).performClick();
        phone.waitFor(ticking(() -> prefs().getBoolean("walkthrough_shown", false)));
        assertTrue(phone.follow() instanceof CategoryListPresenterActivity);
    }

    @Test
    public void swipePastTheLastStepEndsOnboardingOnce() {
        Activity onboarding = phone.launch();
        check(onboarding, "2000");
        // The pager scrolls to the last step as the screen draws its frames.
        ViewPager pager = onboarding.findViewById(R.id.view_pager);
        // The bitmap is only a drawing target. The loop ends once scrollX equals one page width,
        // which means the second page is fully in view.
        Bitmap frame = Bitmap.createBitmap(pager.getWidth(), pager.getHeight(), Bitmap.Config.ARGB_8888);
        phone.waitFor(ticking(() -> {
            onboarding.getWindow().getDecorView().draw(new Canvas(frame));
            return pager.getScrollX() == pager.getWidth();
        }));
        // Subscribing only now counts the end events caused by the swipe alone.
        Ends ends = new Ends();
        Container.obtain(EventBus.class).subscribe(ends);
        swipe(pager);
        int starts = 0;
        // Drains every recorded activity start and counts those of the category list, so a second
        // start from a repeated ending would be caught.
        for (Intent started; (started = shadowOf(Phone.app()).getNextStartedActivity()) != null; ) {
            starts += started.getComponent().getClassName().equals(CategoryListPresenterActivity.class.getName()) ? 1 : 0;
        }
        assertEquals(1, starts);
        // Together with the start count, this fails if a swipe past the end completes onboarding
        // twice.
        assertEquals(1, ends.count);
    }

    /** Counts the end events that onboarding publishes. */
    static class Ends {
        int count;

        @Subscribe
        void ended(OnBoardingCompleteEvent event) {
            count++;
        }
    }

    /** A finger drags the pager from its right edge to its left, as a swipe to the next step does. */
    private static void swipe(View pager) {
        // The finger moves along the pager's vertical middle.
        int width = pager.getWidth(), y = pager.getHeight() / 2;
        long time = SystemClock.uptimeMillis();
        // Starts one pixel inside the right edge so the touch point falls within the pager.
        pager.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, width - 1, y, 0));
        // For a width of 1080 the step is 108, so the moves land at 1079, 971, 863 and so on down
        // to 107: ten moves in all.
        for (int x = width - 1; x > 0; x -= width / 10) {
            // time += 20 advances the event time inside the call, so each move is stamped 20 ms
            // after the previous one.
            pager.dispatchTouchEvent(MotionEvent.obtain(time, time += 20, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // Lifts the finger at the left edge 20 ms after the last move, completing the leftward
        // drag.
        pager.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, 0, y, 0));
    }

    @Test
    public void malformedPostcodeIsRefusedBeforeAnyRequest() {
        Activity onboarding = phone.launch();
        // A two-digit postcode, which the app refuses without asking the server.
        check(onboarding, "12");
        phone.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Invalid postcode", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertTrue(Phone.texts(onboarding).contains("Check availability"));
        // Runs the clock on two seconds so that any delayed page change would have happened; the
        // pager still on page 0 shows that none did.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, ((ViewPager) onboarding.findViewById(R.id.view_pager)).getCurrentItem());
    }

    @Test
    public void unreachableServerOffersToContinueToCategories() {
        Activity onboarding = phone.launch();
        // Stopping after launch lets the screen load but makes the availability request fail.
        Phone.server().stop();
        check(onboarding, "2000");
        phone.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog offline = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(StartTest.texts(offline).contains("Connection error"));
        // In this dialog the negative button continues on to the categories.
        offline.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        phone.waitFor(ticking(() -> prefs().getBoolean("walkthrough_shown", false)));
        assertTrue(onboarding.isFinishing());
        // Reads the start recorded by the shadow application, since the onboarding screen is
        // already finishing.
        assertEquals(CategoryListPresenterActivity.class.getName(), shadowOf(Phone.app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @Config(shadows = PlacesGeocoder.class)
    public void myLocationFillsPostcodeAndChecksIt() {
        // A point some way from the phone's location; the postcode still comes from the geocoder's
        // answer.
        assertEquals("2000", postcodeFilledForAddressAt(-33.87, 151.21));
    }

    @Test
    @Config(shadows = PlacesGeocoder.class)
    public void myLocationAtTheAddressItselfFillsItsPostcode() {
        // The same coordinates as the simulated location.
        assertEquals("2000", postcodeFilledForAddressAt(-33.8688, 151.2093));
    }

    /** The phone is at -33.8688, 151.2093 and the geocoder finds postcode 2000 at the given point. */
    private String postcodeFilledForAddressAt(double latitude, double longitude) {
        // Both location permissions are granted before the app asks for a fix.
        shadowOf(Phone.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) Phone.app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(-33.8688);
        here.setLongitude(151.2093);
        here.setTime(System.currentTimeMillis());
        // Hands the fix to the shadow location manager so that the app's location request receives
        // it.
        shadowOf(locations).simulateLocation(here);
        Address address = new Address(Locale.US);
        address.setPostalCode("2000");
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        // Set through a static field because Robolectric creates the shadow instance itself.
        PlacesGeocoder.found = Collections.singletonList(address);

        Activity onboarding = phone.launch();
        // Tapping the postcode row's submit button without typing starts the location lookup that
        // fills the field.
        onboarding.findViewById(R.id.postcode).findViewById(R.id.submit).performClick();
        View finalStep = step(onboarding, FinalDynamicStepFragment.class);
        phone.waitFor(ticking(() -> finalStep.findViewById(R.id.voucher).isShown()));
        // The field is read only after the voucher step shows, by which time the looked-up
        // postcode has been checked.
        return ((EditText) onboarding.findViewById(R.id.postcode_field)).getText().toString();
    }

    /** Android's geocoder backend, a network service on a phone: answers every lookup with the places set here. */
    @Implements(Geocoder.class)
    public static class PlacesGeocoder {
        /**
         * Shared by every Geocoder instance; it is null until a test sets it.
         */
        public static List<Address> found;

        @Implementation
        protected static boolean isPresent() {
            // Answering true makes code that checks for a geocoder go on to the lookups below.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Ignores the point and the limit and returns the same list for any lookup.
            return found;
        }

        @Implementation
        protected List<Address> getFromLocationName(String locationName, int maxResults) {
            return found;
        }
    }

    /**
     * Only types and taps; callers wait for the outcome themselves.
     */
    private static void check(Activity onboarding, String postcode) {
        ((EditText) onboarding.findViewById(R.id.postcode_field)).setText(postcode);
        onboarding.findViewById(R.id.check_availability).performClick();
    }

    private static SharedPreferences prefs() {
        // The app's private preferences, where the walkthrough_shown flag is read from.
        return Phone.app().getSharedPreferences("elrelia", Context.MODE_PRIVATE);
    }

    /** The condition, checked while the phone's clock runs on (delayed steps need it). */
    static BooleanSupplier ticking(BooleanSupplier condition) {
        return () -> {
            // Each poll advances the main looper's clock 100 ms, so a step delayed 500 ms runs by
            // the fifth poll.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        };
    }

    static View step(Activity activity, Class<? extends Fragment> type) {
        for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                // The first matching fragment wins; Fragment.getView returns null for a fragment
                // without a view.
                return fragment.getView();
            }
        }
        // Fails at once instead of letting a null view fail later with a less clear error.
        throw new AssertionError("No " + type.getSimpleName());
    }
}
