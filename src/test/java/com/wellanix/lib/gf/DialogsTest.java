/*
 * Drives the rate dialog and the OK dialog under Robolectric, showing each through the library and
 * inspecting the newest dialog ShadowDialog recorded. The rate test is one sequence whose later
 * steps rely on earlier ones: counted starts, the pause after "later", and the stop after "rate".
 */
package com.wellanix.lib.gf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.wellanix.appmanagerpro.AppManagerPro;
import com.wellanix.libs.appmonster.StorageSelector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    /**
     * Builds a StorageSelector through setup(), which runs it to resumed, so dialogs have a live
     * window and started activities are recorded.
     */
    private static Activity caller() {
        return Robolectric.buildActivity(StorageSelector.class).setup().get();
    }

    /**
     * Reports whether show() actually put a dialog on screen, then dismisses it and clears
     * ShadowDialog so the next check cannot see this one as the latest.
     */
    private static boolean showing(RateDialog rate) {
        rate.show();
        Dialog d = ShadowDialog.getLatestDialog();
        boolean shown = d != null && d.isShowing();
        if (d != null) {
            d.dismiss();
        }
        ShadowDialog.reset();
        return shown;
    }

    @Test
    public void rateDialogCountsStartsWaitsAfterLaterAndStopsAfterRateOrNever() {
        Activity activity = caller();
        // With a count of 3 the first two show() calls are only counted; the third displays the
        // dialog.
        RateDialog rate = new RateDialog(activity, "market://details?id=x", 3600000L, 3);
        assertFalse(showing(rate));
        assertFalse(showing(rate));
        rate.show();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals(activity.getString(R.string.rate_now), ((Button) d.findViewById(R.id.btn_rate)).getText().toString());
        d.findViewById(R.id.btn_remind).performClick(); // later
        assertFalse(d.isShowing());
        ShadowDialog.reset();
        assertFalse(showing(rate));
        // A fresh instance with a wait of -1 shows on its first call, after the starts and the
        // "later" press above.
        assertTrue(showing(new RateDialog(activity, "market://details?id=x", -1L, 3)));

        // testShow puts the dialog up even though show() is now held back, so the rate button can
        // be pressed.
        rate.testShow();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_rate).performClick();
        assertEquals("market://details?id=x", shadowOf(activity).getNextStartedActivity().getDataString());
        // Once rate has been pressed, even a count of 0 and a passed wait display nothing.
        assertFalse(showing(new RateDialog(activity, "market://details?id=x", -1L, 0)));

        // checkActivities(true) makes startActivity throw ActivityNotFoundException when nothing
        // resolves the intent; the click must still close the dialog without the exception
        // reaching the test.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no store answers
        rate.testShow();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_rate).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void neverStopsTheRateDialog() {
        RateDialog rate = new RateDialog(caller(), "market://details?id=x", 0L, 1);
        rate.show();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_never).performClick();
        ShadowDialog.reset();
        assertFalse(showing(rate));
    }

    @Test
    public void okOrCancelOpensTheTargetAndFinishesTheHost() {
        Activity host = caller();
        new DialogOKAutoLink(host).setText(R.string.rate_title).setCancelActivityClass(AppManagerPro.class).show();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(host.getString(R.string.rate_title), ((TextView) d.findViewById(R.id.text)).getText().toString());
        d.findViewById(R.id.ok).performClick();
        assertFalse(d.isShowing());
        Intent next = shadowOf(host).getNextStartedActivity();
        assertEquals(AppManagerPro.class.getName(), next.getComponent().getClassName());
        assertTrue(host.isFinishing());

        Activity other = caller();
        new DialogOKAutoLink(other).setCancelActivityClass(AppManagerPro.class).show();
        ShadowDialog.getLatestDialog().cancel();
        // Dialog.cancel() delivers its cancel message through the main looper, so the looper is
        // idled before the listener's effects are checked.
        shadowOf(other.getMainLooper()).idle();
        assertEquals(AppManagerPro.class.getName(), shadowOf(other).getNextStartedActivity().getComponent().getClassName());
        assertTrue(other.isFinishing());

        // Without setCancelActivityClass, ok starts nothing and leaves the host running.
        Activity plain = caller();
        new DialogOKAutoLink(plain).show();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        assertNull(shadowOf(plain).getNextStartedActivity());
        assertFalse(plain.isFinishing());
    }
}
