package com.wellanix.appmanagerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.wellanix.libs.appmonster.R;
import com.wellanix.libs.appmonster.SDScanner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProgressDialog;

import java.io.File;
import java.util.Arrays;

public class SDScannerTest extends AppTestBase {

    @Test
    public void scanListsApksOutsideBackupAndTrashThenInstallsAndDeletes() throws Exception {
        makeApk(new File(external, "Download/b.apk"), "org.example.b", 2);
        makeApk(new File(external, "A.apk"), "org.example.a", 1);
        makeApk(new File(external, "appmonster2/backup/org.example.a/rev/1.apk"), "org.example.a", 1);
        makeApk(new File(external, "old/.Trash/c.apk"), "org.example.c", 1);
        new File(external, "junk.apk").createNewFile();
        new File(external, "readme.txt").createNewFile();

        SDScanner scanner = Robolectric.buildActivity(SDScanner.class).setup().get();
        ListView rows = scanner.findViewById(R.id.apk_list_view);
        waitFor(() -> rows.getAdapter() != null && SDScanner.ready);
        assertEquals(Arrays.asList("A.apk", "b.apk"), column(rows, R.id.apk_name));
        assertEquals(new File(external, "Download/b.apk").getPath(), column(rows, R.id.apk_path).get(1));
        assertEquals("APK files: 2", ((TextView) scanner.findViewById(R.id.apk_count)).getText().toString());

        clickRowItem(rows, 1, 0);
        Intent install = nextStarted(scanner);
        assertEquals("com.android.packageinstaller.PackageInstallerActivity", install.getComponent().getClassName());
        assertEquals("file://" + external.getPath() + "/Download/b.apk", install.getDataString());

        clickRowItem(rows, 1, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> rows.getAdapter().getCount() == 1);
        assertFalse(new File(external, "Download/b.apk").exists());
        assertEquals("APK files: 1", ((TextView) scanner.findViewById(R.id.apk_count)).getText().toString());
    }

    @Test
    public void cancelledScanShowsWhatItFound() throws Exception {
        for (int i = 0; i < 50; i++) {
            new File(external, "junk" + i + ".apk").createNewFile();
        }
        makeApk(new File(external, "A.apk"), "org.example.a", 1);
        SDScanner scanner = Robolectric.buildActivity(SDScanner.class).setup().get();
        ShadowProgressDialog.getLatestDialog().cancel();
        ListView rows = scanner.findViewById(R.id.apk_list_view);
        waitFor(() -> rows.getAdapter() != null && SDScanner.ready);
        assertFalse(ShadowProgressDialog.getLatestDialog().isShowing());
        assertTrue(rows.getAdapter().getCount() <= 1);
    }
}
