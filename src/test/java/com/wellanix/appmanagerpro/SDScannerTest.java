/*
 * Tests the screen that scans external storage for APK files and lists them. The first test builds
 * a tree that mixes real APKs with a backup copy, a .Trash copy, an empty .apk and a text file,
 * then installs and deletes through row items. The other two tests use named pipes made with
 * mkfifo to hold the scan at a known file. Opening a pipe for writing blocks until the scan opens
 * it for reading, which tells the test where the scan is, so a cancel or a recreate can happen
 * while the scan is still running. Every test waits for the static SDScanner.ready flag.
 */
package com.wellanix.appmanagerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.wellanix.libs.appmonster.R;
import com.wellanix.libs.appmonster.SDScanner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProgressDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class SDScannerTest extends AppTestBase {

    @Test
    public void scanListsApksOutsideBackupAndTrashThenInstallsAndDeletes() throws Exception {
        // Only A.apk and b.apk should be listed: the files under appmonster2/backup and .Trash are
        // left out, and so is the empty junk.apk and the non-APK readme.txt.
        makeApk(new File(external, "Download/b.apk"), "org.example.b", 2);
        makeApk(new File(external, "A.apk"), "org.example.a", 1);
        makeApk(new File(external, "appmonster2/backup/org.example.a/rev/1.apk"), "org.example.a", 1);
        makeApk(new File(external, "old/.Trash/c.apk"), "org.example.c", 1);
        new File(external, "junk.apk").createNewFile();
        new File(external, "readme.txt").createNewFile();

        ActivityController<SDScanner> controller = Robolectric.buildActivity(SDScanner.class).setup();
        SDScanner scanner = controller.get();
        ListView rows = scanner.findViewById(R.id.apk_list_view);
        waitFor(() -> rows.getAdapter() != null && SDScanner.ready);
        assertEquals(Arrays.asList("A.apk", "b.apk"), column(rows, R.id.apk_name));
        // Row 1 is b.apk, and its path column shows the full path inside Download.
        assertEquals(new File(external, "Download/b.apk").getPath(), column(rows, R.id.apk_path).get(1));
        assertEquals("APK files: 2", ((TextView) scanner.findViewById(R.id.apk_count)).getText().toString());

        // Item 0 of a row starts the package installer with a file URI to that APK.
        clickRowItem(rows, 1, 0);
        Intent install = nextStarted(scanner);
        assertEquals("com.android.packageinstaller.PackageInstallerActivity", install.getComponent().getClassName());
        assertEquals("file://" + external.getPath() + "/Download/b.apk", install.getDataString());
        // back from the installer: the list is still there
        controller.pause().stop().restart().start().resume();
        assertEquals(2, rows.getAdapter().getCount());

        // Item 1 asks for confirmation. The deletion is applied after the positive button, so the
        // test waits for the count to drop to 1 before it checks the file and the count text.
        clickRowItem(rows, 1, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> rows.getAdapter().getCount() == 1);
        assertFalse(new File(external, "Download/b.apk").exists());
        assertEquals("APK files: 1", ((TextView) scanner.findViewById(R.id.apk_count)).getText().toString());
    }

    @Test
    public void cancelStopsTheScanAfterTheFileItIsReading() throws Exception {
        // Named pipes: the scan waits at each one until the test opens it for writing.
        for (String name : new String[] {"a.apk", "b.apk", "c.apk"}) {
            // An exit code of 0 means the pipe exists. These tests need a host with mkfifo.
            assertEquals(0, new ProcessBuilder("mkfifo", new File(external, name).getPath()).start().waitFor());
        }
        File[] pipes = external.listFiles(); // in the order the scan reads them
        SDScanner scanner = Robolectric.buildActivity(SDScanner.class).setup().get();
        // This call blocks until the scan opens the first pipe. Closing it gives the scan an empty
        // read, so the scan is past the first file when the cancel is sent.
        new FileOutputStream(pipes[0]).close(); // returns once the scan reads the first one
        ShadowProgressDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle(); // delivers the cancel
        // The scan may already be waiting at the second pipe, so this thread lets it finish that
        // file. The thread is a daemon, so if the scan never opens the pipe, the blocked thread
        // does not keep the JVM running.
        Thread second = new Thread(() -> {
            try {
                new FileOutputStream(pipes[1]).close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        second.setDaemon(true);
        second.start();
        // a scan that goes on waits at the third pipe for ever
        ListView rows = scanner.findViewById(R.id.apk_list_view);
        waitFor(() -> rows.getAdapter() != null && SDScanner.ready);
        assertFalse(ShadowProgressDialog.getLatestDialog().isShowing());
        // No pipe yields an APK row, so the zero count is expected. The real check is that ready
        // became true at all, because it could not do so if the scan were still waiting at the
        // third pipe.
        assertEquals(0, rows.getAdapter().getCount());
    }

    @Test
    public void aScreenRecreatedDuringTheScanListsEachApkOnce() throws Exception {
        File pipe = new File(external, "a.apk");
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        // apks that the scan reads after the pipe
        int apks = 0;
        // This adds APKs until a.apk is not the last name in the listing. With apks files added,
        // there are apks+1 entries, and a.apk at index apks means it is last. So at least one APK
        // is read after the pipe.
        while (apks == 0 || external.list()[apks].equals("a.apk")) {
            makeApk(new File(external, "b" + apks + ".apk"), "org.example.b" + apks, 1);
            apks++;
        }
        ActivityController<SDScanner> controller = Robolectric.buildActivity(SDScanner.class).setup();
        SDScanner first = controller.get();
        // The first scan is blocked at the pipe, so the recreated activity starts a second scan
        // while the first is still running.
        controller.recreate(); // while the first scan waits at the pipe
        Thread writer = new Thread(() -> {
            try {
                while (true) {
                    // Each open blocks until a scan opens the pipe for reading. Looping releases
                    // both scans, and the daemon flag lets the JVM exit while this loop still
                    // runs.
                    new FileOutputStream(pipe).close(); // lets each scan that waits at it go on
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        writer.setDaemon(true);
        writer.start();
        ListView firstRows = first.findViewById(R.id.apk_list_view);
        ListView rows = controller.get().findViewById(R.id.apk_list_view);
        waitFor(() -> firstRows.getAdapter() != null && rows.getAdapter() != null && SDScanner.ready);
        // The pipe adds no row, so exactly apks rows means the recreated screen did not also take
        // in the first scan's results.
        assertEquals(apks, rows.getAdapter().getCount());
    }
}
