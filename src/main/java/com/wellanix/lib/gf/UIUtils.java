/*
 * Two display helpers: a toast centered on screen, and an informational alert whose icon, title
 * and message are resource ids.
 */
package com.wellanix.lib.gf;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class UIUtils {

    public static void showToastInCenter(Context context, String text, int duration) {
        Toast toast = Toast.makeText(context, text, duration);
        // Zero offsets keep the toast at the exact center instead of its default bottom position.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * An alert with one OK button that only closes it.
     */
    public static void showOkAlert(Context context, int icon, int title, int message) {
        new AlertDialog.Builder(context).setIcon(icon).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show();
    }
}
