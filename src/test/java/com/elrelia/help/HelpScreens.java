package com.elrelia.help;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.elrelia.Phone;
import com.elrelia.R;
import com.wellavan.presenter.item.SectionHeaderItemLayout;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** What the help tests do on screen: the help centre from the account menu, list rows, fields and dialogs. */
final class HelpScreens {

    /** Signs in as alice from the start, then the account screen's Help row. */
    static Activity helpCentre(Phone phone) {
        phone.signIn("alice@example.com", "secret1");
        shadowOf(phone.current()).clickMenuItem(R.id.account_menu_item);
        phone.follow();
        return tap(phone, "Help");
    }

    /** Scrolls the screen's list to the row (not a section's header) showing this text or hint; null if none. */
    static View row(Activity activity, String text) {
        return row(activity, R.id.container, text);
    }

    static View row(Activity activity, int listId, String text) {
        RecyclerView list = (RecyclerView) activity.findViewById(listId);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            Phone.idle();
            View row = list.getLayoutManager().findViewByPosition(i);
            if (row != null && !(row instanceof SectionHeaderItemLayout) && texts(row).contains(text)) {
                return row;
            }
        }
        return null;
    }

    /** Taps the row showing this text and follows the app to the screen it shows. */
    static Activity tap(Phone phone, String text) {
        row(phone.current(), text).performClick();
        return phone.follow();
    }

    /** Types into the field whose hint is this. */
    static void fill(Activity activity, String hint, String value) {
        ((EditText) find(row(activity, hint), hint)).setText(value);
        Phone.idle();
    }

    static List<String> dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? new ArrayList<>() : texts(dialog.getWindow().getDecorView());
    }

    /** Taps the shown dialog's button with this text. */
    static void press(String label) {
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), label).performClick();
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
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText().length() > 0 ? ((TextView) view).getText() : ((TextView) view).getHint();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && texts(view).contains(text)) {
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
}
