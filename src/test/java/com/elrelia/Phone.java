package com.elrelia;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elrelia.common.fields.MomentPickerFieldLayout;
import com.elrelia.startup.StartupActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the phone's part under Robolectric: the launcher's intent, starting the activities that the
 * app asks for, and waiting while the app talks to the stand-in server.
 */
public class Phone {

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final java.util.Set<ActivityController<? extends Activity>> stopped = new java.util.HashSet<>();

    public static StandInServer server() {
        return StandInApplication.server;
    }

    public static ElreliaApplication app() {
        return (ElreliaApplication) org.robolectric.RuntimeEnvironment.getApplication();
    }

    /** Sends StartupActivity the launcher's MAIN intent and follows the app to the screen it shows. */
    public Activity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(app(), StartupActivity.class))
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return open(intent);
    }

    /** Starts the activity that an intent names, then follows whatever it starts in turn. */
    public Activity open(Intent intent) {
        start(intent);
        return follow();
    }

    /** Runs the main looper until the app has settled, starting each activity it asks for. */
    public Activity follow() {
        long end = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < end) {
            // Started activities come up before the looper runs on, as the system starts them
            // before it stops the activity that asked. Robolectric hands the latest first.
            List<Intent> started = new ArrayList<>();
            for (Intent next = shadowOf(app()).getNextStartedActivity(); next != null; next = shadowOf(app()).getNextStartedActivity()) {
                started.add(0, next);
            }
            for (Intent next : started) {
                start(next);
                end = System.currentTimeMillis() + 2000;
            }
            if (started.isEmpty()) {
                idle();
                sleep();
            }
        }
        return current();
    }

    /** Waits, running the main looper, until the condition holds (or fails after ten seconds). */
    public void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting on " + current());
            }
            // The phone's clock moves on with the wait, so delayed steps run as they would.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            sleep();
        }
    }

    /** The activity on top that is not finishing. */
    public Activity current() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity activity = stack.get(i).get();
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                return activity;
            }
        }
        return null;
    }

    /** Presses back on the top activity, as the system's back key does. */
    public Activity back() {
        current().onBackPressed();
        return settle();
    }

    /** The home key: the app's task goes to the background. */
    public void home() {
        for (ActivityController<? extends Activity> controller : stack) {
            if (stopped.add(controller)) {
                controller.pause().stop();
            }
        }
        follow();
    }

    /** After the top activity finished: the one below comes back to the front. */
    public Activity settle() {
        ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
        if (shadowOf(top.get()).isTaskMovedToBack()) {
            home();
        } else if (top.get().isFinishing()) {
            top.pause();
            if (stack.size() > 1) {
                stopped.remove(stack.get(stack.size() - 2));
                stack.get(stack.size() - 2).restart().resume();
            }
            top.stop();
            stopped.add(top);
            reap();
        }
        return follow();
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        if (intent.getComponent() == null) {
            // Another app's screen (browser, mail, store): the app has handed it on.
            android.content.pm.ResolveInfo info = app().getPackageManager().resolveActivity(intent, 0);
            if (info == null || !info.activityInfo.packageName.equals(app().getPackageName())) {
                return;
            }
            intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (ActivityController<? extends Activity> controller : stack) {
                controller.get().finish();
            }
        }
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // As on a phone: the top activity pauses, the new one resumes, then the old one stops.
            ActivityController<? extends Activity> top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
            if (top != null && !top.get().isDestroyed()) {
                top.pause();
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            if (top != null && !top.get().isDestroyed()) {
                top.stop();
                stopped.add(top);
            }
            stack.add(controller);
            reap();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Destroys finished activities, as the system does once they have left the screen. */
    private void reap() {
        for (ActivityController<? extends Activity> controller : new ArrayList<>(stack)) {
            Activity activity = controller.get();
            if (activity.isFinishing() || activity.isDestroyed()) {
                if (!activity.isDestroyed()) {
                    (stopped.remove(controller) ? controller : controller.pause().stop()).destroy();
                }
                stack.remove(controller);
            }
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowLooper.idleMainLooper();
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The texts that the activity's visible text views show, in layout order. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** The texts of the slot rows (collection date and time, delivery date and time); a row not yet told its slot reads "". */
    public static List<String> slots(Activity activity) {
        List<String> slots = new ArrayList<>();
        slots(activity.getWindow().getDecorView(), slots);
        return slots;
    }

    private static void slots(View view, List<String> slots) {
        if (view instanceof MomentPickerFieldLayout) {
            slots.add(((TextView) view.findViewById(R.id.text_field)).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                slots(((ViewGroup) view).getChildAt(i), slots);
            }
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Signs in from the start as a user does (onboarding "Sign in", e-mail, password); returns the category list. */
    public Activity signIn(String email, String password) {
        launch();
        find(current().getWindow().getDecorView(), "Sign in").performClick();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(com.elrelia.R.id.text_field)).setText(email);
        ((ViewGroup) dialog.findViewById(com.elrelia.R.id.actionButtonsLinearLayout)).getChildAt(0).performClick();
        waitFor(() -> ((TextView) dialog.findViewById(com.elrelia.R.id.dialogTitle)).getText().toString().contains("password"));
        ((TextView) dialog.findViewById(com.elrelia.R.id.text_field)).setText(password);
        ((ViewGroup) dialog.findViewById(com.elrelia.R.id.actionButtonsLinearLayout)).getChildAt(0).performClick();
        waitFor(() -> follow() instanceof com.elrelia.category.CategoryListPresenterActivity);
        return current();
    }

    /** Taps the view under root that shows this text, or its nearest clickable parent, as a finger does. */
    public static void click(View root, String text) {
        View view = find(root, text);
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** The visible text view under view that shows exactly this text, or null. */
    public static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Onboards a new user as a user does (postcode 2000, check, skip the voucher); returns the category list. */
    public Activity onboard() {
        Activity onboarding = launch();
        ((TextView) onboarding.findViewById(com.elrelia.R.id.postcode_field)).setText("2000");
        onboarding.findViewById(com.elrelia.R.id.check_availability).performClick();
        View skip = onboarding.findViewById(com.elrelia.R.id.voucherbutton);
        waitFor(skip::isShown);
        skip.performClick();
        waitFor(() -> follow() instanceof com.elrelia.category.CategoryListPresenterActivity);
        return current();
    }

    /** After an activity that finished at once (StartupActivity for a link), the stopped one on top comes back to the front; call follow() for what it starts. */
    public Activity resumeTop() {
        stopped.remove(stack.get(stack.size() - 1));
        return stack.get(stack.size() - 1).restart().resume().get();
    }
}
