/*
 * Shows alert dialogs: a one-button message dialog taking either strings or string resource ids, a
 * dialog whose two buttons and listeners the caller supplies, and connection-error dialogs that
 * all end in the plain message dialog with a fixed title. The resource-id overloads resolve their
 * ids through the context and delegate to the string versions.
 */
package com.obdevan.android.library.utilities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.obdevan.android.library.R;

public class DialogHelper {

    /**
     * The OK button has no listener, so tapping it only dismisses the dialog.
     */
    public static void showDialog(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static void showDialog(Context context, int titleId, int messageId) {
        showDialog(context, context.getString(titleId), context.getString(messageId));
    }

    public static void showDialogWithOptions(Context context, String title, String message,
            String positiveText, String negativeText,
            DialogInterface.OnClickListener positiveListener,
            DialogInterface.OnClickListener negativeListener) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveText, positiveListener)
                .setNegativeButton(negativeText, negativeListener)
                .show();
    }

    /**
     * Each connection-error overload narrows to the string version below, so changing the title
     * there changes it for all three.
     */
    public static void showConnectionErrorDialog(Context context) {
        showConnectionErrorDialog(context, R.string.connection_problem_message);
    }

    public static void showConnectionErrorDialog(Context context, int messageId) {
        showConnectionErrorDialog(context, context.getString(messageId));
    }

    public static void showConnectionErrorDialog(Context context, String message) {
        showDialog(context, context.getString(R.string.connection_problem_title), message);
    }
}
