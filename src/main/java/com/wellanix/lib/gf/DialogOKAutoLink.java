/*
 * Shows a full-width untitled message dialog with one OK button. If a target activity class was
 * set, closing the dialog by OK or by cancelling starts that activity and finishes the current
 * one. The text and target are set through chained setters before show.
 */
package com.wellanix.lib.gf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class DialogOKAutoLink {
    Dialog dialog;
    /**
     * Null by default, in which case closing only dismisses the dialog.
     */
    Class<? extends Activity> cancelActivityClass;

    public DialogOKAutoLink(Context context) {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_ok_autolink);
        // Must follow setContentView. It makes the dialog span the screen width.
        dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (cancelActivityClass != null) {
                    // Casts the context to Activity, so when a target class is set the dialog must
                    // have been built with an Activity context.
                    context.startActivity(new Intent().setClass(context, cancelActivityClass));
                    ((Activity) context).finish();
                }
            }
        });

        Button buttonOK = (Button) dialog.findViewById(R.id.ok);
        buttonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss does not fire the cancel listener, so the activity switch is done here
                // too and does not run twice.
                dialog.dismiss();
                if (cancelActivityClass != null) {
                    context.startActivity(new Intent().setClass(context, cancelActivityClass));
                    ((Activity) context).finish();
                }
            }
        });
    }

    public DialogOKAutoLink setCancelActivityClass(Class<? extends Activity> value) {
        cancelActivityClass = value;
        return this;
    }

    public DialogOKAutoLink setText(int textResourceId) {
        TextView tv = (TextView) dialog.findViewById(R.id.text);
        tv.setText(textResourceId);
        return this;
    }

    public void show() {
        dialog.show();
    }
}
