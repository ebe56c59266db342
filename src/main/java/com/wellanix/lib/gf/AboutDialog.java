/*
 * Builds an untitled, cancelable "about" dialog from a layout and lets the caller fill its icon
 * and text views through chained setters before calling show. Each setter looks up its view in the
 * inflated layout and returns this, so the setters can be called in any order. All of them take
 * resource ids, not literal strings or drawables.
 */
package com.wellanix.lib.gf;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class AboutDialog {
    /**
     * Created once in the constructor; every setter and show act on this same instance.
     */
    Dialog dialog;

    public AboutDialog(Context context) {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.about);
        dialog.setCancelable(true);
        // The back key and touches outside the dialog close it, as the close button does.
        dialog.setCanceledOnTouchOutside(true);

        Button button = (Button) dialog.findViewById(R.id.button_close);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    public AboutDialog setAppIcon(int icon) {
        ImageView iv = (ImageView) dialog.findViewById(R.id.iv_appicon);
        iv.setImageResource(icon);
        return this;
    }

    public AboutDialog setAppName(int string) {
        TextView v = (TextView) dialog.findViewById(R.id.name_view);
        v.setText(string);
        return this;
    }

    public AboutDialog setAppVersion(int string) {
        TextView v = (TextView) dialog.findViewById(R.id.version_view);
        v.setText(string);
        return this;
    }

    public AboutDialog setAppText(int string) {
        TextView v = (TextView) dialog.findViewById(R.id.cpy_view);
        v.setText(string);
        return this;
    }

    public AboutDialog setAppLink(int string) {
        TextView v = (TextView) dialog.findViewById(R.id.link_view);
        v.setText(string);
        return this;
    }

    public AboutDialog setChangeLog(int string) {
        TextView v = (TextView) dialog.findViewById(R.id.changelog_view);
        v.setText(string);
        return this;
    }

    /**
     * Removes the close button from the layout (GONE, not just invisible), leaving back and
     * outside touches as the ways to close.
     */
    public AboutDialog hideButton() {
        Button v = (Button) dialog.findViewById(R.id.button_close);
        v.setVisibility(View.GONE);
        return this;
    }

    public void show() {
        dialog.show();
    }
}
