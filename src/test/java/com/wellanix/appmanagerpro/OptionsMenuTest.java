/*
 * Tests the options menu of the installed apps list: each entry's intent, dialog or toast, the
 * back-up-all run with its progress dialog, and the menu once external storage is removed. One
 * test swaps an apk for a named pipe to hold back up all in the middle, so that a package can
 * leave the list before the run ends.
 */
package com.wellanix.appmanagerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Environment;
import android.view.Gravity;
import android.widget.TextView;

import com.wellanix.libs.appmonster.R;
import com.wellanix.libs.appmonster.SDScanner;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

public class OptionsMenuTest extends AppTestBase {

    @Test
    public void optionsMenuRunsEachEntry() throws Exception {
        install("org.example.alpha", "Alpha", 102, true);
        install("org.example.beta", "Beta", 7, false);
        AppManager list = startList(3);

        shadowOf(list).clickMenuItem(4); // back up all
        // The progress dialog shows at once and hides when all apps are done, and each backup is
        // named after its version code.
        assertTrue(ShadowProgressDialog.getLatestDialog().isShowing());
        waitFor(() -> !ShadowProgressDialog.getLatestDialog().isShowing());
        assertTrue(new File(external, "appmonster2/backup/org.example.alpha/rev/102.apk").isFile());
        assertTrue(new File(external, "appmonster2/backup/org.example.beta/rev/7.apk").isFile());

        shadowOf(list).clickMenuItem(5); // view backups
        assertEquals(Archive.class.getName(), nextStarted(list).getComponent().getClassName());
        shadowOf(list).clickMenuItem(10); // scan SD
        assertEquals(SDScanner.class.getName(), nextStarted(list).getComponent().getClassName());
        shadowOf(list).clickMenuItem(9); // export
        Intent export = nextStarted(list).getParcelableExtra(Intent.EXTRA_INTENT);
        String text = export.getStringExtra(Intent.EXTRA_TEXT);
        // Each app appears as its label and version name, with Alpha first.
        assertTrue(text.startsWith("Alpha\nVersion: 1.2"));
        assertTrue(text.contains("Beta\nVersion: 0.7"));
        shadowOf(list).clickMenuItem(8); // settings
        assertEquals(Preferences.class.getName(), nextStarted(list).getComponent().getClassName());
        shadowOf(list).clickMenuItem(11); // more apps
        assertEquals(Intent.ACTION_VIEW, nextStarted(list).getAction());
        // With checkActivities on, Robolectric fails any start that no activity resolves, so the
        // same entry now shows the centred no-store toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(list).clickMenuItem(11); // ... with no store app
        assertEquals(list.getString(R.string.toast_no_store_client), ShadowToast.getTextOfLatestToast());
        assertEquals(Gravity.CENTER, ShadowToast.getLatestToast().getGravity());
        shadowOf(list).clickMenuItem(6); // about
        Dialog about = ShadowDialog.getLatestDialog();
        assertEquals("AppManager Pro", ((TextView) about.findViewById(R.id.name_view)).getText().toString());
        assertEquals(list.getString(R.string.version_name), ((TextView) about.findViewById(R.id.version_view)).getText().toString());
    }

    @Test
    public void backUpAllGoesThroughTheAppsListedWhenItStarts() throws Exception {
        File apk = new File(install("org.example.alpha", "Alpha", 102, true).applicationInfo.sourceDir);
        install("org.example.beta", "Beta", 7, false);
        // Adding 3600000 ms puts alpha's apk one hour ahead of beta's, so the run starts with
        // alpha.
        apk.setLastModified(System.currentTimeMillis() + 3600000L); // the newest: listed first
        AppManager list = startList(3);
        apk.delete();
        // a named pipe: the backup waits at it until the test opens it for writing
        assertEquals(0, new ProcessBuilder("mkfifo", apk.getPath()).start().waitFor());

        shadowOf(list).clickMenuItem(4); // back up all
        list.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:org.example.beta")));
        shadowOf(Looper.getMainLooper()).idle(); // beta leaves the list meanwhile
        // Opening and closing the pipe for writing gives the blocked read an end of file. The run
        // then reaches beta, which has already left the list, and must still close its dialog.
        new FileOutputStream(apk).close();
        waitFor(() -> !ShadowProgressDialog.getLatestDialog().isShowing());
    }

    @Test
    public void withoutStorageBackupIsDisabledAndRefused() throws Exception {
        AppManager list = startList(1);
        // Storage is removed after startup, so a fresh menu is built and prepared by hand to make
        // onPrepareOptionsMenu see the change.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        RoboMenu menu = new RoboMenu(list);
        list.onCreateOptionsMenu(menu);
        list.onPrepareOptionsMenu(menu);
        // Back up all and scan SD are disabled, and clicking back up all anyway gives the
        // sd_not_accessible dialog.
        assertFalse(menu.findItem(4).isEnabled());
        assertFalse(menu.findItem(10).isEnabled());
        shadowOf(list).clickMenuItem(4);
        assertEquals(list.getString(R.string.sd_not_accessible),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
