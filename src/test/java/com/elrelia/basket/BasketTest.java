/*
 * Robolectric tests walk a simulated phone through building a basket, from adding a tie on the
 * Suits screen to an order the test server returns. Most tests start with tieInBasket, which taps
 * a product row and then the Tie entry. openBasket then follows the basket bar to the basket form.
 * State is checked on screen and in the BasketDetailsProvider obtained from the container. Dialog
 * helpers read visible texts, type into a dialog's field and tap slot rows; confirm picks the last
 * address suggestion, places the order and polls the server's order list until the tie appears.
 */
package com.elrelia.basket;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Address;
import android.support.design.widget.TabLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.elrelia.Phone;
import com.elrelia.R;
import com.elrelia.account.RegistrationTest;
import com.elrelia.account.registration.RegistrationPresenterActivity;
import com.elrelia.common.fields.OrderDetailFieldLayout;
import com.elrelia.onboarding.OnboardingTest;
import com.elrelia.product.views.ListItemView;
import com.elrelia.provider.BasketDetailsProvider;
import com.elrelia.receiver.NotificationPublisher;
import com.wellavan.ioc.Container;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J28-J33, J49: basket bar, basket form, vouchers, slots, repeat schedule, placing an order, basket reminder. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2400dp")
public class BasketTest {

    private final Phone phone = new Phone();

    @Before
    public void permissionsGranted() {
        // Runs before each test, so the app's location and calendar checks pass without a
        // permission prompt.
        shadowOf(Phone.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR);
    }

    @Test
    public void basketBarShowsTheBasketOnceItHasItemsAndOpensIt() {
        // Right after onboarding the basket is empty. The bar shows its order label, and the price
        // area is invisible but still takes its space.
        Activity home = phone.onboard();
        View bar = home.findViewById(R.id.basketBarView);
        assertEquals(View.VISIBLE, bar.findViewById(R.id.orderLabel).getVisibility());
        assertEquals(View.INVISIBLE, bar.findViewById(R.id.priceLayout).getVisibility());

        // The bar is checked on the details screen, because tieInBasket returns the screen where
        // the tie was added.
        Activity details = tieInBasket(home);
        View detailsBar = details.findViewById(R.id.basketBarView);
        assertEquals("Your basket", ((TextView) detailsBar.findViewById(R.id.titleLabel)).getText().toString());
        // The regex needs a two-digit hour followed by :00, so any whole-hour collection tomorrow
        // passes, e.g. "Collection from tomorrow 08:00".
        assertTrue(((TextView) detailsBar.findViewById(R.id.subtitleLabel)).getText().toString().matches("Collection from tomorrow \\d\\d:00"));
        // Joining all texts lets the price match even inside a longer label.
        assertTrue(String.join("", Phone.texts(details)).contains("A$6.00"));
        detailsBar.performClick();
        assertTrue(phone.follow() instanceof BasketDetailsActivity);
    }

    @Test
    public void basketFormShowsAddressItemsFeesAndTotals() {
        Activity basket = openBasket(tieInBasket(phone.onboard()));
        List<String> texts = Phone.texts(basket);
        // The postcode comes from onboarding. No address line is typed in this test.
        assertEquals("2000", ((TextView) basket.findViewById(R.id.address_line_postcode)).getText().toString());
        assertTrue(texts.containsAll(java.util.Arrays.asList("Tie", "1x", "A$6.00", "The minimum order is A$30", "Service fee", "A$1.50", "Total", "A$21.50")));

        // Tapping the item row in the basket adds one more. Both the 2x text and the provider's
        // first item go from 1 to 2.
        click(basket, "Tie");
        phone.follow();
        assertTrue(Phone.texts(basket).contains("2x"));
        assertEquals(2, Container.obtain(BasketDetailsProvider.class).getContent().getItems().get(0).getQuantity().intValue());

        // A left swipe takes one away.
        View row = Phone.find(basket.getWindow().getDecorView(), "Tie");
        // The touch must reach the swipeable row, so the walk climbs from the found label through
        // its parents to the OrderDetailFieldLayout.
        while (!(row instanceof OrderDetailFieldLayout)) {
            row = (View) row.getParent();
        }
        // The drag starts 5px inside the right edge at mid-height and moves 100px left. For a
        // 1080px-wide row, that is x=1075 to x=975.
        float x = row.getWidth() - 5, y = row.getHeight() / 2f;
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x - 100, y, 0));
        phone.follow();
        // The screen draws the frame, where the swipe's count is taken.
        row.draw(new Canvas(Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888)));
        // Releasing after the draw commits the swipe, so the quantity goes from 2 back to 1.
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x - 100, y, 0));
        phone.follow();
        assertEquals(1, Container.obtain(BasketDetailsProvider.class).getContent().getItems().get(0).getQuantity().intValue());
    }

    @Test
    public void orderWithOnlyAPostcodeAsksForAnAddress() {
        Activity basket = openBasket(tieInBasket(phone.onboard()));
        // Only the prefilled postcode is set, so Place order stops at the address error dialog.
        click(basket, "Place order");
        phone.follow();
        assertTrue(texts(ShadowDialog.getLatestDialog()).contains("Please enter a valid address"));
    }

    @Test
    public void voucherErrorsComeFromTheServer() {
        // The voucher messages are the server's replies, so they are awaited rather than checked
        // at once.
        Activity basket = openBasket(tieInBasket(phone.signIn("alice@example.com", "secret1")));
        click(basket, "VOUCHER");
        phone.follow();
        enter(ShadowDialog.getLatestDialog(), "SPRING20");
        phone.waitFor(() -> texts(ShadowDialog.getLatestDialog()).contains("Voucher SPRING20 expired on 2020-11-30"));
        assertTrue(texts(ShadowDialog.getLatestDialog()).contains("Voucher not applied"));

        // NO THANKS closes the error so the voucher button can be tapped again.
        click(ShadowDialog.getLatestDialog(), "NO THANKS");
        phone.follow();
        click(basket, "VOUCHER");
        phone.follow();
        enter(ShadowDialog.getLatestDialog(), "NOPE");
        phone.waitFor(() -> texts(ShadowDialog.getLatestDialog()).contains("We don't recognise the voucher code NOPE"));
        // Neither rejected code is stored: after both errors the basket holds no voucher.
        assertNull(Container.obtain(BasketDetailsProvider.class).getContent().getVoucher());
    }

    @Test
    public void newCustomerVoucherTakesItsValueOffTheTotal() {
        Activity basket = openBasket(tieInBasket(phone.onboard()));
        List<String> texts = Phone.texts(basket);
        // A$30.00 minimum for the voucher, less A$10.00, plus the A$1.50 fee.
        assertTrue(texts.containsAll(java.util.Arrays.asList("$10 off your first order", "-A$10.00", "A$21.50")));
        // Reading the code from the provider shows the screen's discount line comes from a voucher
        // held in the basket.
        assertEquals("WELCOME10", Container.obtain(BasketDetailsProvider.class).getContent().getVoucher().getCode());
    }

    @Test
    public void slotsComeFromTheServerAndArePicked() {
        Activity basket = openBasket(tieInBasket(phone.onboard()));
        // Index 1 of the slot texts is the collection time, and tapping it opens the time picker.
        click(basket, Phone.slots(basket).get(1));
        phone.follow();
        Dialog times = ShadowDialog.getLatestDialog();
        // Busy times carry the server's fee.
        assertTrue(texts(times).containsAll(java.util.Arrays.asList("18:00 - 19:00", "A$2.50")));
        // pick finds the row by its text in the timeslots list and taps it.
        pick(times, "16:00 - 17:00");
        // The delivery rows reload for the picked time while the list animates the pick.
        phone.waitFor(() -> Phone.slots(basket).get(1).equals("16:00 - 17:00") && !Phone.slots(basket).contains(""));
        // The delivery entry is kept so the test can show below that it changes.
        String delivery = Phone.slots(basket).get(2);

        // "Tomorrow" is the collection date row, and its picker lists dates, some marked Closed.
        click(basket, "Tomorrow");
        phone.follow();
        Dialog dates = ShadowDialog.getLatestDialog();
        assertTrue(texts(dates).contains("Closed"));
        // Picks four days ahead, moved to Monday when that is a Sunday. If today is Wednesday, +4
        // is Sunday, so the Monday 5 days ahead is picked.
        java.time.LocalDate later = java.time.LocalDate.now().plusDays(4);
        later = later.getDayOfWeek() == java.time.DayOfWeek.SUNDAY ? later.plusDays(1) : later;
        // The picker labels dates as "EEE d MMM" in US English. The basket row shows the full
        // "EEEE, MMMM d, yyyy" form checked below.
        pick(dates, later.format(java.time.format.DateTimeFormatter.ofPattern("EEE d MMM", java.util.Locale.US)));
        String shown = later.format(java.time.format.DateTimeFormatter.ofPattern("EEEE, MMMM d, yyyy", java.util.Locale.US));
        // The later date gets its first time; delivery moves on to keep the turnaround after the later collection.
        phone.waitFor(() -> Phone.slots(basket).subList(0, 2).equals(java.util.Arrays.asList(shown, "08:00 - 09:00"))
                && !Phone.slots(basket).contains("") && !Phone.slots(basket).get(2).equals(delivery));
        // Index 3, the delivery time, must still be a whole-hour range such as 08:00 - 09:00.
        assertTrue(Phone.slots(basket).get(3).matches("\\d\\d:00 - \\d\\d:00"));
    }

    @Test
    public void repeatScheduleIsPickedWhereTheMerchantAllowsIt() {
        Activity basket = openBasket(tieInBasket(phone.onboard()));
        // One-off is the schedule row shown before picking. Choosing Weekly must update both the
        // row and the provider's schedule enum.
        click(basket, "One-off");
        phone.follow();
        pick(ShadowDialog.getLatestDialog(), "Weekly");
        phone.follow();
        assertTrue(Phone.texts(basket).contains("Weekly"));
        assertEquals("WEEKLY", Container.obtain(BasketDetailsProvider.class).getContent().getSchedule().name());
    }

    @Test
    public void newCustomerRegistersThenConfirmsTheOrder() {
        Activity basket = openBasket(tieInBasket(phone.onboard()));
        // The full address field is focused before a line is typed. The wait holds until the typed
        // line reaches the provider, so Place order sees it.
        basket.findViewById(R.id.address_full).requestFocus();
        ((TextView) basket.findViewById(R.id.address_line_1)).setText("1 George St");
        phone.waitFor(() -> "1 George St".equals(Container.obtain(BasketDetailsProvider.class).getContent().getAddress().getLine1()));
        // No one is signed in, so Place order opens registration instead of the confirmation.
        click(basket, "Place order");
        Activity registration = phone.follow();
        assertTrue(registration instanceof RegistrationPresenterActivity);

        RegistrationTest.signUpPayingCash(registration, "carol@example.com", "+61401234567");
        // The registration screen must finish before the basket's address suggestion dialog is
        // awaited.
        phone.waitFor(() -> registration.isFinishing());
        phone.settle();
        phone.waitFor(() -> texts(ShadowDialog.getLatestDialog()).contains("Did you mean one of these?"));
        confirm(ShadowDialog.getLatestDialog());
    }

    @Test
    @Config(shadows = OnboardingTest.PlacesGeocoder.class)
    public void typedAddressIsLocatedAndGetsItsSlots() {
        // PlacesGeocoder.found is set to this one AU result with postcode 2025 before anything
        // runs, so the typed address can be located from it.
        Address located = new Address(java.util.Locale.US);
        located.setPostalCode("2025");
        located.setCountryCode("AU");
        located.setLatitude(-33.8847);
        located.setLongitude(151.2265);
        OnboardingTest.PlacesGeocoder.found = java.util.Collections.singletonList(located);
        // Ben is signed in by e-mailed link: the sign-in dialog requests the link, then the link
        // is opened on the startup screen.
        phone.launch().findViewById(R.id.sign_in).performClick();
        phone.follow();
        enter(ShadowDialog.getLatestDialog(), "ben@example.com");
        phone.waitFor(() -> texts(ShadowDialog.getLatestDialog()).contains("Check your inbox"));
        ShadowDialog.getLatestDialog().dismiss();
        phone.open(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("elrelia://" + Phone.server().signInLink("ben@example.com")))
                .setClass(Phone.app(), com.elrelia.startup.StartupActivity.class));
        phone.resumeTop();
        phone.waitFor(() -> Phone.app().getSharedPreferences("elrelia", 0).getLong("account_id", 0) == 2);
        // Moves the main looper's clock on one second, so work posted with a delay of up to a
        // second runs before the next screen is followed.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        Activity basket = openBasket(tieInBasket(phone.follow()));
        basket.findViewById(R.id.address_full).requestFocus();
        ((TextView) basket.findViewById(R.id.address_line_1)).setText("7 Ocean St");
        ((TextView) basket.findViewById(R.id.address_line_postcode)).setText("2025");
        // Located at the geocoder's place, the first collection and delivery slots load.
        phone.waitFor(() -> Container.obtain(BasketDetailsProvider.class).getContent().getAddress().getLatitude() == -33.8847
                && Container.obtain(BasketDetailsProvider.class).getContent().getDeliveryTime() != null);
        click(basket, "Place order");
        phone.follow();
        confirm(ShadowDialog.getLatestDialog());
        // The order the server holds must carry the typed street line.
        assertTrue(serverOrders().contains("7 Ocean St"));
    }

    @Test
    public void signedInCustomerConfirmsAndTheOrderLandsOnTheServer() {
        Activity basket = openBasket(tieInBasket(phone.signIn("alice@example.com", "secret1")));
        // The collection time is changed to 16:00 - 17:00 before ordering, so the placed order can
        // be checked for it.
        click(basket, Phone.slots(basket).get(1));
        phone.follow();
        pick(ShadowDialog.getLatestDialog(), "16:00 - 17:00");
        phone.follow();
        click(basket, "Place order");
        phone.follow();
        List<String> shown = confirm(ShadowDialog.getLatestDialog());
        // The slots reloaded for the picked address keep the picked times, and the order placed holds them.
        String collection = shown.get(shown.indexOf("R") + 2), delivery = shown.get(shown.indexOf("Q") + 2);
        // In the confirmation, the text two places after "R" is the collection range and two after
        // "Q" the delivery range, e.g. 16:00 - 17:00.
        assertEquals("16:00 - 17:00", collection);
        // lastIndexOf takes the most recent order in the server's JSON, from its collection key
        // onward.
        String placed = serverOrders().substring(serverOrders().lastIndexOf("\"collection\""));
        // substring(0, 5) keeps the start hour, so 16:00 - 17:00 must appear as a date followed by
        // 16:00:00. Delivery is matched the same way, and (?s) lets the tail span lines.
        assertTrue(placed, placed.matches("(?s)\"collection\":\"\\S+ " + collection.substring(0, 5) + ":00\",\"delivery\":\"\\S+ " + delivery.substring(0, 5) + ":00\".*"));
        phone.waitFor(() -> texts(ShadowDialog.getLatestDialog()).contains("Thanks for your order"));
        click(ShadowDialog.getLatestDialog(), "OK");
        // OK on the thank-you dialog must lead to the order list.
        phone.waitFor(() -> phone.follow() instanceof com.elrelia.orders.OrderListActivity);
    }

    /** Picks the server's suggestion of the address (with its town), continues and places the order; returns what the confirmation showed. */
    private List<String> confirm(Dialog confirm) {
        // Radios are gathered depth-first from the whole dialog, so the one clicked is the last in
        // layout order. An empty list throws.
        List<View> radios = new java.util.ArrayList<>();
        collectRadios(confirm.getWindow().getDecorView(), radios);
        radios.get(radios.size() - 1).performClick();
        phone.follow();
        click(confirm, "CONTINUE");
        phone.follow();
        // Texts are read before PLACE ORDER, so the returned list is the confirmation summary.
        List<String> shown = texts(confirm);
        assertTrue(shown.contains("Please confirm your order"));
        click(confirm, "PLACE ORDER");
        // The wait ends only once the server's order list includes a Tie item, meaning the order
        // was stored.
        phone.waitFor(() -> serverOrders().contains("\"name\":\"Tie\""));
        return shown;
    }

    /** The signed-in customer's orders as the server holds them. */
    private static String serverOrders() {
        // Uses the stored account_id, 0 when absent, and the stored token. GET is the connection's
        // default method.
        android.content.SharedPreferences preferences = Phone.app().getSharedPreferences("elrelia", 0);
        try {
            java.net.HttpURLConnection orders = (java.net.HttpURLConnection) new java.net.URL(Phone.server().baseUrl() + "/customers/" + preferences.getLong("account_id", 0) + "/orders").openConnection();
            orders.setRequestProperty("access-token", preferences.getString("access_token", ""));
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // body as one token.
            return new java.util.Scanner(orders.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        } catch (java.io.IOException e) {
            // Fails the test with the I/O cause attached, so no caller needs a throws clause.
            throw new AssertionError(e);
        }
    }

    @Test
    public void reminderIsArmedWhenTheBasketStopsBeingEmptyAndPosted() {
        Activity home = phone.onboard();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) Phone.app().getSystemService(android.content.Context.ALARM_SERVICE));
        // Start is taken before the tie is added. (trigger - start) / 60000 gives whole minutes,
        // compared with 2880 (48 hours) within one minute.
        long start = System.currentTimeMillis();
        tieInBasket(home);
        ShadowAlarmManager.ScheduledAlarm alarm = null;
        // The basket alarm is the one whose saved intent carries NOTIFICATION_ID equal to
        // "BASKET".hashCode(). If several match, the last one wins.
        for (ShadowAlarmManager.ScheduledAlarm each : alarms.getScheduledAlarms()) {
            if (shadowOf(each.operation).getSavedIntent().getIntExtra(NotificationPublisher.NOTIFICATION_ID, 0) == "BASKET".hashCode()) {
                alarm = each;
            }
        }
        // basket_notification_time: 2880 minutes.
        assertEquals(2880, (alarm.getTriggerAtMs() - start) / 60000, 1);

        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        // The phone goes home first. The receiver is then called directly with the alarm's saved
        // intent instead of waiting for the alarm to fire.
        phone.home();
        new NotificationPublisher().onReceive(Phone.app(), fired);
        // The notification is looked up by the same hash id. Its "android.text" extra is
        // Notification.EXTRA_TEXT.
        NotificationManager notifications = (NotificationManager) Phone.app().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        assertEquals("You still have items in your basket",
                shadowOf(notifications).getNotification("BASKET".hashCode()).extras.getString("android.text"));
    }

    /**
     * Adds one tie: on tab 2 it taps the Suits row, then clicks Tie on the details screen. It
     * returns that details screen, not home.
     */
    private Activity tieInBasket(Activity home) {
        ((TabLayout) home.findViewById(R.id.tab_layout)).getTabAt(2).select();
        phone.follow();
        View row = Phone.find(home.getWindow().getDecorView(), "Suits");
        // Climbs from the label to the ListItemView that takes the DOWN/UP tap at (5, 5).
        while (!(row instanceof ListItemView)) {
            row = (View) row.getParent();
        }
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        Activity details = phone.follow();
        click(details, "Tie");
        phone.follow();
        return details;
    }

    /**
     * Returns the screen followed after tapping the bar, which is the basket form in these tests.
     */
    private Activity openBasket(Activity screen) {
        screen.findViewById(R.id.basketBarView).performClick();
        return phone.follow();
    }

    private static void click(Activity activity, String text) {
        Phone.click(activity.getWindow().getDecorView(), text);
    }

    private static void click(Dialog dialog, String text) {
        Phone.click(dialog.getWindow().getDecorView(), text);
    }

    /**
     * Depth-first, so radios come out in layout order.
     */
    private static void collectRadios(View view, List<View> radios) {
        if (view instanceof android.widget.RadioButton) radios.add(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectRadios(((ViewGroup) view).getChildAt(i), radios);
    }

    /** Taps the row of the slot picker that shows the text. */
    public static void pick(Dialog dialog, String text) {
        // Only rows laid out as children of the list are searched. A text not found fails with an
        // AssertionError naming it.
        ListView list = dialog.findViewById(R.id.timeslots);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Phone.find(list.getChildAt(i), text) != null) {
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                return;
            }
        }
        throw new AssertionError("No " + text);
    }

    /**
     * Fills the dialog's text field, then presses the first of its action buttons.
     */
    private static void enter(Dialog dialog, String text) {
        ((TextView) dialog.findViewById(R.id.text_field)).setText(text);
        ((ViewGroup) dialog.findViewById(R.id.actionButtonsLinearLayout)).getChildAt(0).performClick();
    }

    /**
     * A null or hidden dialog gives an empty list, so waitFor can poll before the dialog appears.
     */
    private static List<String> texts(Dialog dialog) {
        List<String> texts = new java.util.ArrayList<>();
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // Invisible or gone views are skipped with all their children, and empty TextViews are
        // left out, so only visible text is listed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
    }

}
