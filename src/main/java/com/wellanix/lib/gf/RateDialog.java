/*
 * Asks the user to rate the app, showing the dialog only after enough calls to show and enough
 * time since the last reminder. Its state lives in the default shared preferences, so it persists
 * across runs: an enabled flag, a call counter and the last-reminder time. The rate and never
 * buttons turn prompting off for good, and the later button restarts the wait.
 */
package com.wellanix.lib.gf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public class RateDialog {
    Context mContext;
    /**
     * Minimum milliseconds between the last "later" click and the next showing.
     */
    Long mRemind;
    Integer mMinStarts;
    Dialog dialog;

    public RateDialog(Context context, final String marketURI, Long remind, int minStarts) {
        mContext = context;
        mRemind = remind;
        mMinStarts = minStarts;

        dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.rate);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        // Captured by the listeners below. Edits go through commit, which writes synchronously.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

        Button rateBtn = (Button) dialog.findViewById(R.id.btn_rate);
        rateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean("prefs_rate_on", false);
                edit.commit();
                dialog.dismiss();
                // If the market link cannot be opened, for example when no app handles the URI,
                // the error is swallowed. Prompting stays off either way.
                try {
                    Intent intent_market = new Intent(Intent.ACTION_VIEW, Uri.parse(marketURI));
                    mContext.startActivity(intent_market);
                }
                catch (Exception e) {
                }
            }
        });
        Button mayBeLaterBtn = (Button) dialog.findViewById(R.id.btn_remind);
        mayBeLaterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor edit = prefs.edit();
                edit.putLong("prefs_last_remind", System.currentTimeMillis());
                edit.commit();
                dialog.dismiss();
            }
        });
        Button dontAskBtn = (Button) dialog.findViewById(R.id.btn_never);
        dontAskBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean("prefs_rate_on", false);
                edit.commit();
                dialog.dismiss();
            }
        });
    }

    /**
     * Shows the dialog at once, skipping the counter and the time check.
     */
    public void testShow() {
        dialog.show();
    }

    public void show() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        if (prefs.getBoolean("prefs_rate_on", true)) {
            SharedPreferences.Editor edit = prefs.edit();
            // Counted only while prompting is enabled, and before the threshold test. With
            // minStarts 3, the dialog can first appear on the third call.
            edit.putInt("prefs_rate_starts", prefs.getInt("prefs_rate_starts", 0) + 1);
            edit.commit();
            if (prefs.getInt("prefs_rate_starts", 0) >= mMinStarts) {
                // With no reminder stored, the default 0 makes the elapsed time equal the current
                // epoch time, so only the start count gates the first showing.
                if ((System.currentTimeMillis() - prefs.getLong("prefs_last_remind", 0)) > mRemind) {
                    dialog.show();
                }
            }

        }
    }
}
