/*
 * Tests the screen that lists the saved versions of one app's backup. The app is chosen by PATH,
 * LABEL and PACKAGE_NAME extras. The first test builds a rev folder with three APKs, one marked .r
 * and one empty junk file. It checks the order of the rows, the kept and installed marks, and then
 * the row items for install, keep, send and delete. The second test holds the loader at a named
 * pipe and checks that closing the screen dismisses the loading dialog.
 */
package com.wellanix.appmanagerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.wellanix.libs.appmonster.R;
import com.wellanix.libs.appmonster.SingleArchiveView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

public class SingleArchiveViewTest extends AppTestBase {

    @Test
    public void versionsInstallDeleteKeepAndSend() throws Exception {
        install("org.example.alpha", "Alpha", 101, false);
        File dir = new File(external, "appmonster2/backup/org.example.alpha");
        makeApk(new File(dir, "rev/100.apk"), "org.example.alpha", 100);
        makeApk(new File(dir, "rev/101.r.apk"), "org.example.alpha", 101);
        makeApk(new File(dir, "rev/102.apk"), "org.example.alpha", 102);
        // The empty junk.apk yields no row, so the test waits for 3 rows.
        new File(dir, "rev/junk.apk").createNewFile();
        Intent intent = new Intent().putExtra("com.wellanix.appmanagerpro.PATH", dir.getPath())
                .putExtra("com.wellanix.appmanagerpro.LABEL", "Alpha")
                .putExtra("com.wellanix.appmanagerpro.PACKAGE_NAME", "org.example.alpha");
        SingleArchiveView view = Robolectric.buildActivity(SingleArchiveView.class, intent).setup().get();
        ListView rows = view.findViewById(R.id.version_list_view);
        waitFor(() -> rows.getAdapter().getCount() == 3);
        assertEquals("Alpha", ((TextView) view.findViewById(R.id.archive_name)).getText().toString());
        // Rows are in descending version code order.
        assertEquals(Arrays.asList("Code: 102", "Code: 101", "Code: 100"), column(rows, R.id.version_code));
        // 101.r.apk shows as kept, and because the installed Alpha has code 101, the same row
        // shows as installed.
        assertEquals(Arrays.asList("", "kept", ""), column(rows, R.id.version_keepmark));
        assertEquals(Arrays.asList("", "installed", ""), column(rows, R.id.version_installed));

        clickRowItem(rows, 0, 0); // install
        Intent install = nextStarted(view);
        assertEquals("com.android.packageinstaller.PackageInstallerActivity", install.getComponent().getClassName());
        assertEquals("file://" + dir.getPath() + "/rev/102.apk", install.getDataString());

        // Item 2 switches the keep mark by renaming the file. A first click turns 102.apk into
        // 102.r.apk, and a second click turns it back.
        clickRowItem(rows, 0, 2); // keep
        assertTrue(new File(dir, "rev/102.r.apk").exists());
        assertEquals("kept", column(rows, R.id.version_keepmark).get(0));
        clickRowItem(rows, 0, 2); // unkeep
        assertTrue(new File(dir, "rev/102.apk").exists());
        assertEquals("", column(rows, R.id.version_keepmark).get(0));

        clickRowItem(rows, 0, 3); // send
        // The send intent comes wrapped in the started intent's EXTRA_INTENT. Its subject is the
        // label and the version name, and its stream is a file URI to the APK.
        Intent send = nextStarted(view).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Alpha 1.2", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("file://" + dir.getPath() + "/rev/102.apk", send.getParcelableExtra(Intent.EXTRA_STREAM).toString());

        // Row 2 holds code 100. Item 1 deletes after confirmation, and the list then shrinks to 2
        // rows.
        clickRowItem(rows, 2, 1); // delete
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> rows.getAdapter().getCount() == 2);
        assertFalse(new File(dir, "rev/100.apk").exists());
    }

    @Test
    public void leavingWhileVersionsLoadClosesTheDialog() throws Exception {
        File pipe = new File(external, "appmonster2/backup/org.example.alpha/rev/1.apk");
        pipe.getParentFile().mkdirs();
        // a named pipe: the loader waits at it until the test opens it for writing
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        // PATH is the app folder that contains rev, not rev itself.
        Intent intent = new Intent().putExtra("com.wellanix.appmanagerpro.PATH", pipe.getParentFile().getParent())
                .putExtra("com.wellanix.appmanagerpro.LABEL", "Alpha")
                .putExtra("com.wellanix.appmanagerpro.PACKAGE_NAME", "org.example.alpha");
        ActivityController<SingleArchiveView> controller = Robolectric.buildActivity(SingleArchiveView.class, intent).setup();
        Dialog loading = ShadowDialog.getLatestDialog();
        // The loader is blocked at the pipe, so the loading dialog is still up when the activity
        // is destroyed. It must be dismissed anyway.
        controller.pause().stop().destroy();
        assertFalse(loading.isShowing());
        // This blocks until the loader opens the pipe, and then gives it an empty read so its
        // thread does not wait for ever.
        new FileOutputStream(pipe).close(); // lets the loader finish
    }
}
