/*
 * Robolectric tests for app-wide behaviour: routing at launch, the update prompt, deep links,
 * shake, settings, the exit listener and system broadcasts, all driven through Phone. Results are
 * read from what the app leaves behind: activity intents drained by opened(), dialog texts
 * collected from the window's views, the "elrelia" shared preferences, scheduled alarms and
 * started services. After each test every DialogManager dialog is dismissed and the main looper
 * idled. Unlike the orders tests, no permissions are granted here.
 */
package com.elrelia.start;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.elrelia.Phone;
import com.elrelia.R;
import com.elrelia.category.CategoryListPresenterActivity;
import com.elrelia.onboarding.OnboardingActivity;
import com.elrelia.orders.OrderListActivity;
import com.elrelia.orders.detail.OrderDetailsActivity;
import com.elrelia.referral.ShareActivity;
import com.elrelia.services.ExitListenerService;
import com.elrelia.settings.SettingsActivity;
import com.elrelia.startup.StartupActivity;
import com.wellavan.dialogs.DialogManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start-up and app-wide jobs: routing at launch, update prompt, links, shake, settings, system events. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * A fresh Phone for each test, since JUnit 4 builds a new instance per test method.
     */
    private final Phone phone = new Phone();

    /** The dialog manager outlives a test's application; StandInApplication empties the container. */
    @After
    public void forget() {
        DialogManager.getInstance().dismissAllDialogs();
        // Idling here runs whatever the dismissals queued on the main looper inside this test
        // rather than the next one.
        Phone.idle();
    }

    @Test
    public void newInstallShowsOnboardingWithServerStrings() {
        // A fresh install with no one signed in is expected to land on onboarding.
        Activity screen = phone.launch();
        assertTrue(screen instanceof OnboardingActivity);
        assertTrue(Phone.texts(screen).contains("Where are you?"));
    }

    @Test
    public void returningUserWithLiveOrderSeesCategoriesAndOrders() {
        Phone.server().setOrderStatus(1001, 2);
        phone.signIn("alice@example.com", "secret1");
        // Comparing sets means both screens must be started, in any order, with duplicates
        // ignored.
        assertEquals(new HashSet<>(Arrays.asList(CategoryListPresenterActivity.class.getName(), OrderListActivity.class.getName())), relaunch());
    }

    @Test
    public void newerServerVersionPromptsUpdateOnce() {
        Activity onboarding = phone.launch();
        // The newer version is set after launch, so the prompt is expected to come from the
        // postcode check rather than from start-up.
        Phone.server().setVersionNumber("1.21.0_0");
        checkPostcode(onboarding, "2000");
        phone.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(texts(prompt).toString(), texts(prompt).contains("Version 1.21.0_0 is out"));
        click(prompt, "Update");
        Intent store = shadowOf(Phone.app()).getNextStartedActivity();
        // Tapping Update must start an activity whose data is the app's Play Store page.
        assertEquals("https://play.google.com/store/apps/details?id=com.elrelia", store.getDataString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        onboarding.findViewById(R.id.voucherbutton).performClick();
        // phone.follow is called again on each check until the top screen is the category list.
        phone.waitFor(() -> phone.follow() instanceof CategoryListPresenterActivity);
        // assertSame means nothing later replaced the prompt, even after two seconds and a move to
        // another screen.
        assertSame(prompt, ShadowDialog.getLatestDialog());
    }

    @Test
    public void deepLinkOpensVoucherDialog() {
        assertVoucherDialogOpensFrom("elrelia://open?voucher=WELCOME10");
    }

    @Test
    public void deepLinkWithATrailingSpaceOpensVoucherDialog() {
        // %20 decodes to a space after the code; the check below matches the text by contains.
        assertVoucherDialogOpensFrom("elrelia://open?voucher=WELCOME10%20");
    }

    /** Alice, signed in, opens the link: a dialog with her voucher WELCOME10 shows. */
    private void assertVoucherDialogOpensFrom(String url) {
        phone.signIn("alice@example.com", "secret1");
        // The dialog left by sign-in is kept, so the wait can tell when a new dialog has appeared.
        Dialog signIn = ShadowDialog.getLatestDialog();
        phone.open(link(url));
        phone.resumeTop();
        // Waits for any dialog other than the sign-in one, then checks that it shows the voucher
        // code.
        phone.waitFor(() -> ShadowDialog.getLatestDialog() != signIn);
        assertTrue(texts(ShadowDialog.getLatestDialog()).toString(), texts(ShadowDialog.getLatestDialog()).contains("WELCOME10"));
    }

    @Test
    public void deepLinkOpensNamedScreen() {
        phone.signIn("alice@example.com", "secret1");
        phone.open(link("elrelia://open?screen=referral"));
        phone.resumeTop();
        assertTrue(phone.follow() instanceof ShareActivity);
    }

    @Test
    public void deepLinkOpensOrderOverOrderList() {
        phone.signIn("alice@example.com", "secret1");
        phone.open(link("elrelia://open?order=1001"));
        phone.resumeTop();
        // opened() drains every activity started so far, so both the list and the details must be
        // among them.
        assertEquals(new HashSet<>(Arrays.asList(OrderListActivity.class.getName(), OrderDetailsActivity.class.getName())), opened());
    }

    @Test
    public void shakeOpensVoucherDialogButNotOverAnother() {
        SensorManager sensors = (SensorManager) Phone.app().getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer is added before sign-in, so getDefaultSensor finds it when the app
        // asks for it.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        phone.signIn("alice@example.com", "secret1");
        Dialog signIn = ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        shake(sensors);
        phone.waitFor(() -> ShadowDialog.getLatestDialog() != signIn);
        Dialog voucher = ShadowDialog.getLatestDialog();
        assertTrue(texts(voucher).toString(), texts(voucher).contains("Add voucher"));
        // A second shake while the voucher dialog is open must leave that same dialog on top.
        shake(sensors);
        Phone.idle();
        assertSame(voucher, ShadowDialog.getLatestDialog());
    }

    @Test
    public void settingsStoreBaseUrlClearDataAndRestart() {
        phone.launch();
        Activity settings = phone.open(new Intent(Phone.app(), SettingsActivity.class));
        EditText url = settings.findViewById(R.id.urlEditText);
        // The field must start out showing the fake server's base URL.
        assertEquals(Phone.server().baseUrl(), url.getText().toString());
        settings.findViewById(R.id.clearDataButton).performClick();
        assertEquals(0, Phone.app().getFilesDir().list().length);
        url.setText("http://10.0.2.2:8080/api");
        try {
            // NoExit turns the app's System.exit into a SecurityException. The finally block
            // removes it, so later code in the JVM can exit normally.
            System.setSecurityManager(new NoExit());
            settings.findViewById(R.id.saveButton).performClick();
        } catch (SecurityException exit) {
            assertEquals("exit", exit.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
        assertEquals("http://10.0.2.2:8080/api", prefs().getString("BASE_URL", null));
        AlarmManager alarms = (AlarmManager) Phone.app().getSystemService(Context.ALARM_SERVICE);
        // The restart is read from the PendingIntent of the next scheduled alarm, which must name
        // StartupActivity.
        Intent restart = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(StartupActivity.class.getName(), restart.getComponent().getClassName());
    }

    @Test
    public void swipingTheTaskAwayEndsTheLaunch() {
        phone.launch();
        // The default is false, so a missing key fails here; the check at the end uses true for
        // the same reason.
        assertTrue(prefs().getBoolean("app_launching", false));
        // The service intent the launch started is reused to build the service, so it sees what
        // the app sent it.
        Intent exitListener = shadowOf(Phone.app()).getNextStartedService();
        Robolectric.buildService(ExitListenerService.class, exitListener).create().get()
                .onTaskRemoved(new Intent().setComponent(new ComponentName(Phone.app(), StartupActivity.class)));
        assertFalse(prefs().getBoolean("app_launching", true));
    }

    @Test
    public void systemBroadcastsReachTheirReceivers() {
        phone.launch();
        // For each action, exactly one receiver in the app's package must match, and delivering
        // the broadcast must not throw.
        for (String action : new String[]{Intent.ACTION_TIME_CHANGED, "com.android.vending.INSTALL_REFERRER"}) {
            Intent intent = new Intent(action).setPackage(Phone.app().getPackageName());
            assertEquals(1, shadowOf(Phone.app()).getReceiversForIntent(intent).size());
            // The referrer extra is added only after the lookup; extras play no part in matching
            // receivers.
            Phone.app().sendBroadcast(intent.putExtra("referrer", "utm_source=test"));
            Phone.idle();
        }
    }

    private static SharedPreferences prefs() {
        // The same preferences file and mode that the app's own code is read through.
        return Phone.app().getSharedPreferences("elrelia", Context.MODE_PRIVATE);
    }

    /** Turns the app's System.exit into an exception the test can catch. */
    private static class NoExit extends SecurityManager {
        @Override
        public void checkPermission(Permission permission) {
        }

        @Override
        public void checkExit(int status) {
            // The test matches this exact message.
            throw new SecurityException("exit");
        }
    }

    /** The user backs out of the app and taps its icon again while the process lives on: the screens it opens. */
    private Set<String> relaunch() {
        // Finishes the top screen and settles, again and again until no screen remains, so the
        // next launch starts from an empty back stack.
        for (Activity top = phone.current(); top != null; top = phone.current()) {
            top.finish();
            phone.settle();
        }
        phone.launch();
        // The clock runs one second past the launch, so routing the app schedules on the main
        // looper takes place before the started screens are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return opened();
    }

    /** The screens the app has asked for since the phone last started one. */
    private static Set<String> opened() {
        Set<String> opened = new HashSet<>();
        // Each call removes one intent from the started queue, so the loop drains it and a second
        // call right away returns an empty set.
        for (Intent next; (next = shadowOf(Phone.app()).getNextStartedActivity()) != null; ) {
            opened.add(next.getComponent().getClassName());
        }
        return opened;
    }

    private static void checkPostcode(Activity onboarding, String postcode) {
        ((EditText) onboarding.findViewById(R.id.postcode_field)).setText(postcode);
        onboarding.findViewById(R.id.check_availability).performClick();
    }

    private static Intent link(String url) {
        // The explicit component sends the link straight to StartupActivity without resolving
        // intent filters.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setComponent(new ComponentName(Phone.app(), StartupActivity.class));
    }

    /** A hand shaking the phone: strong jolts along x, back and forth. */
    private static void shake(SensorManager sensors) {
        // Twelve readings alternate +40 and -40 on the x axis: 40, -40, 40 and so on, six jolts
        // each way.
        for (int i = 0; i < 12; i++) {
            Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            SensorEvent event = SensorEventBuilder.newBuilder(accelerometer, new float[]{i % 2 == 0 ? 40 : -40, 0, 0}).build();
            shadowOf(sensors).sendSensorEventToListeners(event);
        }
    }

    public static List<String> texts(Dialog dialog) {
        List<String> texts = new ArrayList<>();
        // Walks the decor view tree depth-first, so texts come in layout order, EditText and
        // button labels included.
        collect(dialog.getWindow().getDecorView(), texts);
        return texts;
    }

    static void click(Dialog dialog, String label) {
        List<View> views = new ArrayList<>();
        // The cast compiles through List<?> and succeeds because the list really is an ArrayList.
        // TextView matches by case-insensitive substring, so a label containing the word also
        // matches.
        dialog.getWindow().getDecorView().findViewsWithText((ArrayList<View>) (List<?>) views, label, View.FIND_VIEWS_WITH_TEXT);
        // Clicks the first match; if nothing matches, get(0) throws.
        views.get(0).performClick();
        Phone.idle();
    }

    private static void collect(View view, List<String> texts) {
        // Empty texts are skipped so the list holds only visible wording.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
