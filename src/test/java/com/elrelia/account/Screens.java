package com.elrelia.account;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.elrelia.Phone;
import com.elrelia.R;

import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** What the account tests do on screen: the sign-in dialog, the account menu item and the rows of a details list. */
class Screens {

    /** Onboarding's "Sign in" link, e-mail, then password: the screen the app goes on to. */
    static Activity signIn(Phone phone, String email, String password) {
        Activity onboarding = phone.launch();
        onboarding.findViewById(R.id.sign_in).performClick();
        Phone.idle();
        type(email);
        press(0);
        phone.waitFor(() -> dialogTexts().contains("Enter your password"));
        type(password);
        press(0);
        return phone.follow();
    }

    static Activity account(Phone phone) {
        shadowOf(phone.current()).clickMenuItem(R.id.account_menu_item);
        return phone.follow();
    }

    /** Lets this much time pass on the phone's clock, running what was posted for it. */
    static void pause(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static List<String> dialogTexts() {
        Dialog dialog = dialog();
        return dialog == null || !dialog.isShowing() ? new ArrayList<>() : texts(dialog.getWindow().getDecorView());
    }

    static void type(String text) {
        ((EditText) dialog().findViewById(com.wellavan.android.R.id.text_field)).setText(text);
    }

    /** Taps the dialog's action button at this index. */
    static void press(int action) {
        ((ViewGroup) dialog().findViewById(com.wellavan.android.R.id.actionButtonsLinearLayout)).getChildAt(action).performClick();
        Phone.idle();
    }

    /** Scrolls the screen's list to the row that shows this text (or hint) and returns it. */
    static View row(Activity activity, String text) {
        RecyclerView list = list(activity.getWindow().getDecorView());
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            Phone.idle();
            View row = list.getLayoutManager().findViewByPosition(i);
            if (row != null && texts(row).contains(text)) {
                return row;
            }
        }
        throw new AssertionError("No row " + text + " on " + activity);
    }

    /** Taps the view in that row that shows the text, as a finger does. */
    static void tap(Activity activity, String text) {
        View row = row(activity, text);
        View view = find(row, text);
        while (view != row && !view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        Phone.idle();
    }

    /** Types into the field whose hint or text is this. */
    static void fill(Activity activity, String hint, String value) {
        ((EditText) find(row(activity, hint), hint)).setText(value);
        Phone.idle();
    }

    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof EditText && ((EditText) view).getHint() != null) {
            texts.add(((EditText) view).getHint().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && (text.equals(((TextView) view).getText().toString())
                || view instanceof EditText && text.equals(String.valueOf(((EditText) view).getHint())))) {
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

    private static RecyclerView list(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView list = list(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }
}
