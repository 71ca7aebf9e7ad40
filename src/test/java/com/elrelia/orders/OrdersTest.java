/*
 * Robolectric tests that take alice through the orders screens using the shared Phone helper,
 * whose server holds order 1001. A test usually sets that order's status first, then reaches the
 * list or the details through orderList or details. It acts on rows that row() finds by scrolling
 * the RecyclerView at a fixed phone size, and checks screen texts, dialogs, or the order JSON that
 * serverOrder reads back over HTTP. Permissions are granted before each test and the IoC container
 * is cleared after it. Waits go through phone.waitFor, with ticking wrapping conditions that need
 * the main looper's clock to advance.
 */
package com.elrelia.orders;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.content.Intent;
import android.os.Looper;
import android.app.Dialog;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elrelia.Phone;
import com.elrelia.R;
import com.elrelia.basket.BasketDetailsActivity;
import com.elrelia.common.fields.MapFieldLayout;
import com.elrelia.locationdetails.RefineLocationGoogleActivity;
import com.elrelia.model.Order;
import com.elrelia.product.add.AddProductActivity;
import com.elrelia.receiver.ParsePushReceiver;
import com.elrelia.orders.detail.OrderDetailsActivity;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.wellavan.ioc.Container;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Orders as alice follows them: list, details with the driver, cancel, rate and reorder. */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest {

    /**
     * JUnit 4 builds a new test instance for each test method, so every test gets its own Phone.
     */
    private final Phone phone = new Phone();

    @Before
    public void allow() {
        // The user allows location and calendar when the app asks.
        shadowOf(Phone.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR);
    }

    @After
    public void forget() {
        // The container is cleared through a static call, so without this step whatever one test
        // registered would still be there for the next test in the same JVM.
        Container.clearContainerForTesting();
    }

    @Test
    public void listShowsLiveOrderAndPullToRefreshMovesItToHistory() {
        // The status is set before the list is opened, so the list's first load already sees it.
        Phone.server().setOrderStatus(1001, 1);
        Activity list = orderList(phone);
        assertTrue(Phone.texts(list).contains("Collection booked"));
        Phone.server().setOrderStatus(1001, 6);
        SwipeRefreshLayout pull = list.findViewById(R.id.pull_to_refresh_container);
        // SwipeRefreshLayout keeps its listener in the private field mListener. Calling onRefresh
        // on it runs the app's refresh without faking a drag gesture.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(pull, "mListener").onRefresh();
        // Both halves are needed: the history heading must appear and the live text must be gone,
        // not merely one of the two.
        phone.waitFor(() -> Phone.texts(list).contains("Order history") && !Phone.texts(list).contains("Collection booked"));
    }

    @Test
    public void driverStreamMovesDriverOnMap() {
        Phone.server().setOrderStatus(1001, 1);
        Activity details = details(phone);
        // With a null text, row() matches on type instead and returns the first row whose item
        // view is a MapFieldLayout.
        MapFieldLayout map = (MapFieldLayout) row(details, R.id.container, null, MapFieldLayout.class);
        // markerDriver is a private field that stays null until the map places the driver, so the
        // test waits for it before reading a position.
        phone.waitFor(() -> ReflectionHelpers.getField(map, "markerDriver") != null);
        Marker driver = ReflectionHelpers.getField(map, "markerDriver");
        LatLng first = driver.getPosition();
        // The same Marker object is read again on each check. LatLng compares by value, so the
        // wait ends once the marker's position differs from the first one.
        phone.waitFor(() -> !first.equals(driver.getPosition()));
        assertTrue(Phone.texts(details).toString(), Phone.texts(details).toString().contains("Sam is on the way"));
    }

    @Test
    public void detailsScrolledToALaterRowDoNotPullToRefresh() {
        Phone.server().setOrderStatus(1001, 1);
        Activity details = details(phone);
        RecyclerView recycler = details.findViewById(R.id.container);
        // The fourth row's top at the top edge: rows lie above it.
        ((LinearLayoutManager) recycler.getLayoutManager()).scrollToPositionWithOffset(3, 0);
        // The scroll request only takes effect on the next layout, and without measure and layout
        // the recycler would have no children to inspect.
        layOut(recycler);
        // Child 0 holding adapter position 3 proves rows 0 to 2 lie above the visible area.
        assertEquals(3, recycler.getChildAdapterPosition(recycler.getChildAt(0)));
        // canChildScrollUp returning true is what stops SwipeRefreshLayout from starting a refresh
        // on a downward pull.
        assertTrue(((SwipeRefreshLayout) details.findViewById(R.id.pull_to_refresh_container)).canChildScrollUp());
    }

    @Test
    public void cancelClosesTheOrderAndServerCancelsIt() {
        Phone.server().setOrderStatus(1001, 1);
        Activity details = details(phone);
        row(details, R.id.container, "CANCEL ORDER", null).performClick();
        // Taps the first action button of the confirmation dialog; this test expects that button
        // to confirm the cancel.
        tapDialogButton(0);
        // Each check of isFinishing first advances the main looper by 100 ms, so a delayed close
        // can happen while the test waits.
        phone.waitFor(ticking(details::isFinishing));
        Activity list = phone.settle();
        assertTrue(String.valueOf(list), list instanceof OrderListActivity);
        // serverOrder returns the raw JSON body, so the status is checked as a text fragment.
        assertTrue(serverOrder().contains("\"status\":5"));
    }

    @Test
    public void cancelRefusedByServerKeepsOrderOpen() {
        Phone.server().setOrderStatus(1001, 1);
        Activity details = details(phone);
        // The status changes only after the details screen has opened. The screen still offers the
        // cancel action, while the server now holds a different status when the request arrives.
        Phone.server().setOrderStatus(1001, 2);
        row(details, R.id.container, "CANCEL ORDER", null).performClick();
        tapDialogButton(0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog was taken once, right after the tap, so this wait passes only if that same
        // dialog comes to show the error title.
        phone.waitFor(() -> "Could not cancel your order".equals(text(dialog, R.id.dialogTitle)));
        assertFalse(details.isFinishing());
    }

    @Test
    public void happyRatingIsSentAndThanked() {
        Phone.server().setOrderStatus(1001, 4);
        Activity list = orderList(phone);
        // The test expects the rating prompt to be the latest dialog as soon as the list has
        // opened for this status.
        Dialog rate = ShadowDialog.getLatestDialog();
        assertEquals("How was your order?", text(rate, R.id.dialogTitle));
        rate.findViewById(R.id.happy_face).performClick();
        // The latest dialog is looked up again on every check, because the thank-you may be a new
        // dialog rather than the rating one.
        phone.waitFor(() -> "Fantastic!".equals(text(ShadowDialog.getLatestDialog(), R.id.dialogTitle)));
        assertTrue(serverOrder().contains("\"rated\":true"));
    }

    @Test
    public void sadRatingAsksForCommentBeforeSending() {
        Phone.server().setOrderStatus(1001, 4);
        orderList(phone);
        ShadowDialog.getLatestDialog().findViewById(R.id.sad_face).performClick();
        phone.follow();
        Dialog comment = ShadowDialog.getLatestDialog();
        assertEquals("What went wrong?", text(comment, R.id.message));
    }

    @Test
    public void addProductToPlacedOrderRepricesIt() {
        Phone.server().setOrderStatus(1001, 1);
        Activity details = details(phone);
        // parentRow climbs from the text view to the row's top view, the RecyclerView's direct
        // child, which is the view the click is sent to.
        parentRow(row(details, R.id.container, "Add item", null)).performClick();
        Activity add = phone.follow();
        assertTrue(String.valueOf(add), add instanceof AddProductActivity);
        // The product row gets a real down and up touch rather than performClick, so touch
        // listeners on it run.
        touch(parentRow(row(add, R.id.add_product_list, "Coat", null)));
        phone.back();
        appear(phone, details, "Coat");
        // The repriced total is expected as its own row once the coat is in the order.
        assertNotNull(row(details, R.id.container, "A$48.50", null));
    }

    @Test
    public void refineLocationOpensFromItsIntentAndConfirmReturnsToOrder() {
        Phone.server().setOrderStatus(1001, 1);
        Activity details = details(phone);
        // The Order the details screen was started with is reused, so the refine intent is built
        // just as the app builds it.
        Order order = (Order) details.getIntent().getSerializableExtra("extra.order");
        Activity refine = phone.open(RefineLocationGoogleActivity.newInstance(details, order));
        assertTrue(Phone.texts(refine).contains("Confirm location"));
        refine.findViewById(R.id.button_confirm).performClick();
        phone.waitFor(refine::isFinishing);
        // assertSame requires confirm to return to the very same details activity, not a new copy.
        assertSame(details, phone.settle());
    }

    @Test
    public void pushNamingAnOrderOpensIt() {
        Phone.server().setOrderStatus(1001, 1);
        // Signing in before the callback is registered keeps the sign-in screens out of the
        // created list.
        phone.signIn("alice@example.com", "secret1");
        Intent push = new Intent("com.parse.push.intent.OPEN").putExtra("com.parse.Data", "{\"order\":\"1001\"}");
        List<Activity> created = new ArrayList<>();
        Phone.app().registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacksAdapter() {
            @Override
            public void onActivityCreated(Activity activity, Bundle state) {
                created.add(activity);
            }
        });
        // onReceive is called directly instead of sending a broadcast, so the receiver runs at
        // once on this thread.
        new ParsePushReceiver().onReceive(Phone.app(), push);
        // The system hands the activity a copy of the intent that the receiver started.
        Activity details = phone.open(new Intent(shadowOf(Phone.app()).getNextStartedActivity()));
        // Only the two order screens are kept, in creation order. The list must be created before
        // the details, so the details sit above the list.
        assertEquals(Arrays.asList(OrderListActivity.class, OrderDetailsActivity.class), created.stream().map(Object::getClass)
                .filter(type -> type == OrderListActivity.class || type == OrderDetailsActivity.class).collect(Collectors.toList()));
        assertEquals(1001, ((Order) details.getIntent().getSerializableExtra("extra.order")).getId());
    }

    @Test
    public void reorderRefillsTheBasket() {
        Activity details = details(phone);
        row(details, R.id.container, "REORDER", null).performClick();
        Activity basket = phone.follow();
        assertTrue(String.valueOf(basket), basket instanceof BasketDetailsActivity);
        assertNotNull(row(basket, R.id.container, "Shirt", null));
        assertNotNull(row(basket, R.id.container, "Dress", null));
    }

    // --- helpers

    /** Application.ActivityLifecycleCallbacks with nothing to do but what a test overrides. */
    abstract static class ActivityLifecycleCallbacksAdapter implements Application.ActivityLifecycleCallbacks {
        /**
         * onActivityCreated is left out on purpose, which keeps the class abstract and makes every
         * subclass define it.
         */
        public void onActivityStarted(Activity activity) { }
        public void onActivityResumed(Activity activity) { }
        public void onActivityPaused(Activity activity) { }
        public void onActivityStopped(Activity activity) { }
        public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
        public void onActivityDestroyed(Activity activity) { }
    }

    /** Order 1001 as the server now holds it, fetched with the app's session. */
    static String serverOrder() {
        try {
            // The customer id 1 in the path is fixed, so this reads order 1001 only for that
            // customer.
            HttpURLConnection connection = (HttpURLConnection) new URL(Phone.server().baseUrl() + "/customers/1/orders/1001").openConnection();
            // The token comes from the app's own "elrelia" preferences (mode 0 is MODE_PRIVATE),
            // with an empty string when no token is stored.
            connection.setRequestProperty("access-token", Phone.app().getSharedPreferences("elrelia", 0).getString("access_token", ""));
            try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
                // The "\A" delimiter matches only at the start of input, so next() returns the
                // whole body as one token. An empty body throws NoSuchElementException, which this
                // catch does not wrap.
                return in.useDelimiter("\\A").next();
            }
        } catch (IOException e) {
            // getInputStream also throws IOException for an error status, so a failed fetch ends
            // the test as an assertion failure.
            throw new AssertionError(e);
        }
    }

    /** The condition, checked while the phone's clock runs on (dialogs close after a delay). */
    static BooleanSupplier ticking(BooleanSupplier condition) {
        // The clock advances inside the condition itself: if waitFor checks five times, the looper
        // has moved on 500 ms.
        return () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        };
    }

    /**
     * Signs in as alice, taps the orders menu item on the screen signIn returns, and fails unless
     * the next screen is an OrderListActivity.
     */
    static Activity orderList(Phone phone) {
        Activity home = phone.signIn("alice@example.com", "secret1");
        shadowOf(home).clickMenuItem(R.id.orders_menu_item);
        Activity list = phone.follow();
        assertTrue(String.valueOf(list), list instanceof OrderListActivity);
        return list;
    }

    /** Signs in, opens the order list and taps order 1001. */
    static Activity details(Phone phone) {
        Activity list = orderList(phone);
        // Order 1001's row is found by its "4 items" text, and the click goes to the row's top
        // view.
        parentRow(row(list, R.id.order_list_view, "4 items", null)).performClick();
        Activity details = phone.follow();
        assertTrue(String.valueOf(details), details instanceof OrderDetailsActivity);
        return details;
    }

    /** Scrolls the recycler view until a row shows the text (or is of the type), and returns that view. */
    static View row(Activity activity, int recyclerId, String text, Class<? extends View> type) {
        RecyclerView recycler = activity.findViewById(recyclerId);
        // The item count is read again on every pass, so rows added or removed during the scan are
        // seen. tries counts retries over the whole call, not per position.
        for (int i = 0, tries = 0; i < recycler.getAdapter().getItemCount(); i++) {
            // Idling before each scroll lets queued updates reach the adapter first.
            Phone.idle();
            try {
                recycler.scrollToPosition(i);
                layOut(recycler);
            } catch (RuntimeException changing) {
                // The list changed under the scroll: lay it out again.
                i -= tries++ < 3 ? 1 : 0;
                continue;
            }
            // The holder is null when position i was not laid out, and that position is then
            // passed over.
            RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(i);
            if (holder != null) {
                // When text is given, type is ignored and the text is searched inside the item
                // view. Otherwise type must not be null, and only the item view itself is tested
                // against it, not its children.
                View found = text != null ? Phone.find(holder.itemView, text) : type.isInstance(holder.itemView) ? holder.itemView : null;
                if (found != null) {
                    return found;
                }
            }
        }
        // has() depends on this AssertionError to report a missing row as false.
        throw new AssertionError("No row " + text + " on " + activity);
    }

    /** Lays the recycler view out at 480 x 800, as a phone screen would. */
    private static void layOut(RecyclerView recycler) {
        // EXACTLY specs fix the size at 480 by 800 pixels whatever the content, so the rows that
        // fit are the same on every run.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
    }

    static boolean has(Activity activity, String text) {
        try {
            // The search always covers R.id.container, whatever the activity.
            return row(activity, R.id.container, text, null) != null;
        } catch (AssertionError e) {
            return false;
        }
    }

    /** Waits, as the clock runs on, for a row showing the text, and returns it. */
    static View appear(Phone phone, Activity activity, String text) {
        View[] found = new View[1];
        // has() keeps a missing row from throwing out of the wait. The one-element array carries
        // the found view out of the lambda, which cannot assign a local variable.
        phone.waitFor(ticking(() -> has(activity, text) && (found[0] = row(activity, R.id.container, text, null)) != null));
        return found[0];
    }

    static View parentRow(View view) {
        // The view must sit inside a RecyclerView: otherwise the climb reaches a parent that is
        // not a View, or null, and throws.
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    static void touch(View row) {
        // A down then an up at (5, 5) in the row's own coordinates, both with time 0, make a tap
        // near its top-left corner.
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    static void tapDialogButton(int index) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((ViewGroup) dialog.findViewById(R.id.actionButtonsLinearLayout)).getChildAt(index).performClick();
    }

    static String text(Dialog dialog, int id) {
        // The view with this id must exist in the dialog and be a TextView, or this throws.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
