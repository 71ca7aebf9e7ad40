/*
 * Builds styled AlertDialogs through one private helper that sets the theme, title and message,
 * and each public method adds its own buttons. The callback versions turn off cancelling, so the
 * dialog closes only through a button, and each button is wired to one AlertCallback method. Only
 * the choice dialog returns the shown dialog to its caller.
 */
package com.wellavan.dialogs;

import android.content.Context;
import android.support.v7.app.AlertDialog;

import com.wellavan.android.R;

/**
 * Plain alert and two-choice dialogs. Dialogs with a callback cannot be cancelled, so every
 * dismissal reports a choice.
 */
public final class MessageDialog {

    /**
     * Told which button the user pressed.
     */
    public interface AlertCallback {
        void positiveSelected();

        void negativeSelected();
    }

    /**
     * Holds static helpers only, so there are no instances.
     */
    private MessageDialog() {
    }

    /**
     * The OK button has a null listener, so it just closes the dialog, and back also dismisses it
     * because cancelling stays on.
     */
    public static void showAlertDialog(final Context context, final String title, final String message) {
        builder(context, title, message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * The single OK button reports positiveSelected.
     */
    public static void showAlertDialog(final Context context, final String title, final String message,
                                       final AlertCallback callback) {
        builder(context, title, message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> callback.positiveSelected())
                .show();
    }

    /**
     * A null callback fails only when a button is pressed, inside that button's listener.
     */
    public static AlertDialog showAlertChoiceDialog(final Context context, final String title, final String message,
                                                    final String positiveButton, final String negativeButton,
                                                    final AlertCallback callback) {
        return builder(context, title, message)
                .setCancelable(false)
                .setPositiveButton(positiveButton, (dialog, which) -> callback.positiveSelected())
                .setNegativeButton(negativeButton, (dialog, which) -> callback.negativeSelected())
                .show();
    }

    /**
     * Button choices and the cancel policy are left to the callers.
     */
    private static AlertDialog.Builder builder(final Context context, final String title, final String message) {
        return new AlertDialog.Builder(context, R.style.MyAlertDialogStyle)
                .setTitle(title)
                .setMessage(message);
    }
}
