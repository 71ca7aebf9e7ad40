/*
 * Places an order through the basket using the app's own screens, opens it from the order list,
 * and checks what amending and cancelling do. Edited notes and a newly picked collection time must
 * reach the fake server, which the test reads back over HTTP. The order's collection and delivery
 * times are written to an in-memory calendar provider registered under the calendar authority, and
 * are removed from it when the order is cancelled. placedOrderDetails runs the whole placing path,
 * and pickAddress handles the address-suggestion dialog that placing and amending share. Calendar
 * permissions are granted before each test.
 */
package com.elrelia.orders;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.elrelia.Phone;
import com.elrelia.R;
import com.elrelia.basket.BasketTest;
import com.elrelia.common.fields.MomentPickerFieldLayout;
import com.elrelia.common.fields.TextAreaFieldLayout;
import com.elrelia.product.views.ListItemView;
import com.elrelia.model.Order;
import com.elrelia.orders.detail.OrderDetailsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.TreeMap;

import static com.elrelia.orders.OrdersTest.parentRow;
import static com.elrelia.orders.OrdersTest.row;
import static com.elrelia.orders.OrdersTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** An order alice has just placed through the basket: amending it, and its calendar entries. */
@RunWith(RobolectricTestRunner.class)
public class AmendTest {

    private final Phone phone = new Phone();
    /**
     * Built for each test with the calendar authority, so the app's calendar calls reach this
     * instance and its events map.
     */
    private final Calendar calendar = Robolectric.buildContentProvider(Calendar.class).create(calendarInfo()).get();

    @Before
    public void allow() {
        // Granted before placing, since the calendar test reads events as soon as the order
        // details open.
        shadowOf(Phone.app()).grantPermissions(Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR);
    }

    @Test
    public void amendedNotesReachTheServer() {
        Activity details = placedOrderDetails();
        EditText notes = (EditText) field(details);
        notes.setText("Ring twice");
        // appear waits until the amend button shows before it is tapped.
        View amend = OrdersTest.appear(phone, details, "AMEND ORDER");
        amend.performClick();
        // Amending goes through the same address suggestion and confirmation dialog as placing.
        click(pickAddress(), "CONFIRM");
        // Polls the server's order list until it contains the new notes.
        phone.waitFor(() -> placedOrder().contains("Ring twice"));
    }

    @Test
    @Config(qualifiers = "h2400dp")
    public void pickedCollectionTimeShowsWithTheReloadedDeliveryAndReachesTheServer() {
        Activity details = placedOrderDetails();
        List<View> rows = new ArrayList<>();
        // collect walks only the views already laid out, which the tall-screen qualifier makes
        // hold every picker row; the second row is the collection time.
        collect(details.getWindow().getDecorView(), MomentPickerFieldLayout.class, rows);
        rows.get(1).findViewById(R.id.retry).performClick();
        phone.follow();
        // Picks the slot in the dialog that the picker opened.
        BasketTest.pick(ShadowDialog.getLatestDialog(), "16:00 - 17:00");
        // The delivery rows reload for the picked time while the list animates the pick.
        phone.waitFor(() -> Phone.slots(details).get(1).equals("16:00 - 17:00") && !Phone.slots(details).contains(""));
        // Index 3 is the delivery slot after the reload; its first five characters, the start
        // time, are checked on the server.
        String delivery = Phone.slots(details).get(3);
        View amend = OrdersTest.appear(phone, details, "AMEND ORDER");
        amend.performClick();
        click(pickAddress(), "CONFIRM");
        // For a delivery of 18:00 - 19:00, the pattern needs "delivery":"<date> 18:00:00" right
        // after "collection":"<date> 16:00:00"; (?s) lets .* span line breaks.
        phone.waitFor(() -> placedOrder().matches("(?s).*\"collection\":\"\\S+ 16:00:00\",\"delivery\":\"\\S+ " + delivery.substring(0, 5) + ":00\".*"));
    }

    @Test
    public void calendarGetsTheOrderTimesAndLosesThemOnCancel() {
        Activity details = placedOrderDetails();
        Order order = (Order) details.getIntent().getSerializableExtra("extra.order");
        List<Long> starts = new ArrayList<>();
        // The TreeMap iterates by _ID, so the start times come in insertion order: collection
        // first, then delivery.
        for (ContentValues event : calendar.events.values()) {
            starts.add(event.getAsLong(Events.DTSTART));
            // Every event lands in calendar 2, the one the provider lists as owned.
            assertEquals(2L, (long) event.getAsLong(Events.CALENDAR_ID));
        }
        assertEquals(Arrays.asList(order.getCollectionDateTime().getMillis(), order.getDeliveryDateTime().getMillis()), starts);
        // _ID 1 is the first event inserted, the collection, and its description lists the basket
        // line.
        assertTrue(calendar.events.get(1L).getAsString(Events.DESCRIPTION).contains("1 x Tie"));
        row(details, R.id.container, "CANCEL ORDER", null).performClick();
        // The first dialog button confirms the cancellation.
        OrdersTest.tapDialogButton(0);
        phone.waitFor(OrdersTest.ticking(details::isFinishing));
        // Cancelling removes both events through the provider's delete.
        assertTrue(calendar.events.isEmpty());
    }

    /** Places the Tie order as BasketTest does, then opens it from the order list. */
    private Activity placedOrderDetails() {
        // The basket takes the address of alice's last order once she has seen her orders.
        OrdersTest.orderList(phone);
        // Goes back from the order list to the home screen, where the category tabs are.
        Activity home = phone.back();
        ((TabLayout) home.findViewById(R.id.tab_layout)).getTabAt(2).select();
        phone.follow();
        View suits = Phone.find(home.getWindow().getDecorView(), "Suits");
        // Climbs from the matched text up to the enclosing list item, which is the view that gets
        // touched.
        while (!(suits instanceof ListItemView)) {
            suits = (View) suits.getParent();
        }
        touch(suits);
        Activity product = phone.follow();
        click(product, "Tie");
        phone.follow();
        product.findViewById(R.id.basketBarView).performClick();
        Activity basket = phone.follow();
        click(basket, "Place order");
        Dialog confirm = pickAddress();
        click(confirm, "PLACE ORDER");
        // The order has been placed once an OK button shows in the latest dialog.
        phone.waitFor(() -> Phone.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "OK") != null);
        click(ShadowDialog.getLatestDialog(), "OK");
        // follow is retried until the order list is current, since the list opens only after OK.
        phone.waitFor(() -> phone.follow() instanceof OrderListActivity);
        Activity list = phone.current();
        // The row showing "1 item" is the Tie order, and its parent row takes the click.
        parentRow(row(list, R.id.order_list_view, "1 item", null)).performClick();
        Activity details = phone.follow();
        assertTrue(String.valueOf(details), details instanceof OrderDetailsActivity);
        return details;
    }

    /** Takes the server's suggestion (the address with its town) and goes on to the confirmation. */
    private Dialog pickAddress() {
        // Waits for the suggestion dialog by its prompt text.
        phone.waitFor(() -> Phone.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Did you mean one of these?") != null);
        Dialog confirm = ShadowDialog.getLatestDialog();
        List<View> radios = new ArrayList<>();
        collect(confirm.getWindow().getDecorView(), android.widget.RadioButton.class, radios);
        // The suggestions are the dialog's radio buttons, and the last one is taken.
        radios.get(radios.size() - 1).performClick();
        phone.follow();
        // The same dialog then shows the confirmation, so it is returned for the caller to press
        // its final button.
        click(confirm, "CONTINUE");
        phone.follow();
        return confirm;
    }

    /** The input of the order's first text area (notes or special instructions). */
    private static View field(Activity activity) {
        // Finds the first row built as a text area, then the first EditText inside it.
        View row = row(activity, R.id.container, null, TextAreaFieldLayout.class);
        List<View> inputs = new ArrayList<>();
        collect(row, EditText.class, inputs);
        return inputs.get(0);
    }

    /** Alice's newest order as the server holds it. */
    private static String placedOrder() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(Phone.server().baseUrl() + "/customers/1/orders").openConnection();
            // The fake server needs the access token the app saved; the header is empty if none
            // was stored.
            connection.setRequestProperty("access-token", Phone.app().getSharedPreferences("elrelia", 0).getString("access_token", ""));
            try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
                // The \A delimiter matches only at the start of the input, so next() returns the
                // whole response body.
                return in.useDelimiter("\\A").next();
            }
        } catch (java.io.IOException e) {
            // An I/O failure fails the test at once.
            throw new AssertionError(e);
        }
    }

    private static void click(Activity activity, String text) {
        Phone.click(activity.getWindow().getDecorView(), text);
    }

    private static void click(Dialog dialog, String text) {
        Phone.click(dialog.getWindow().getDecorView(), text);
    }

    private static void collect(View view, Class<? extends View> type, List<View> found) {
        // Depth-first, with each parent before its children, so found lists the views in layout
        // order.
        if (type.isInstance(view)) found.add(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, found);
    }

    private static ProviderInfo calendarInfo() {
        ProviderInfo info = new ProviderInfo();
        // This is the authority that CalendarContract URIs use, so content resolver calls for
        // calendars and events come here.
        info.authority = "com.android.calendar";
        return info;
    }

    /** Stands in for the phone's calendar provider: events kept in memory by _ID. */
    public static class Calendar extends ContentProvider {
        /**
         * The TreeMap keeps events ordered by _ID, which the calendar test relies on.
         */
        final Map<Long, ContentValues> events = new TreeMap<>();
        private long last;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Ids start at 1 and are never reused, even after a delete.
            long id = ++last;
            // Stores a copy, so later changes to the caller's values do not reach the stored
            // event.
            events.put(id, new ContentValues(values));
            // Returns an event URI whatever URI was inserted into, so the caller reads the new _ID
            // from its last segment.
            return ContentUris.withAppendedId(Events.CONTENT_URI, id);
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(columns);
            // Calendar lookups pass a minimum access level as their first argument.
            if (uri.getPath().startsWith("/calendars")) {
                // Calendar 1 is read-only (holidays); calendar 2 is the user's own.
                for (int[] calendar : new int[][]{{1, Calendars.CAL_ACCESS_READ}, {2, Calendars.CAL_ACCESS_OWNER}}) {
                    // When CAL_ACCESS_OWNER is asked for, only calendar 2 passes, because read
                    // access ranks lower; when CAL_ACCESS_READ is asked for, both pass.
                    if (calendar[1] >= Integer.parseInt(args[0])) cursor.addRow(new Object[]{calendar[0]});
                }
                return cursor;
            }
            // Other queries look up one event by the _ID in their first argument; a missing event
            // gives an empty cursor.
            ContentValues event = events.get(Long.parseLong(args[0]));
            if (event != null) {
                Object[] row = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    // _ID is not among the stored values, so it is answered from the argument.
                    row[i] = Events._ID.equals(columns[i]) ? args[0] : event.get(columns[i]);
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public int update(Uri uri, ContentValues values, String where, String[] args) {
            ContentValues event = events.get(Long.parseLong(args[0]));
            if (event == null) return 0;
            // Merges the new columns over the stored ones, keeping any that are not updated.
            event.putAll(values);
            return 1;
        }

        @Override
        public int delete(Uri uri, String where, String[] args) {
            // Returns the number of events removed: 1 if the _ID existed, otherwise 0.
            return events.remove(Long.parseLong(args[0])) == null ? 0 : 1;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }
}
