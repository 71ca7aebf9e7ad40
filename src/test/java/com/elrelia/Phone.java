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
            // before it stops the activity that asked.
            Intent next = shadowOf(app()).getNextStartedActivity();
            if (next != null) {
                start(next);
                end = System.currentTimeMillis() + 2000;
            } else {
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
            idle();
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

    /** After the top activity finished: the one below comes back to the front. */
    public Activity settle() {
        ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
        if (top.get().isFinishing() && stack.size() > 1) {
            top.pause();
            stack.get(stack.size() - 2).restart().resume();
            reap();
        }
        return follow();
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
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
                    controller.pause().stop().destroy();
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
}
