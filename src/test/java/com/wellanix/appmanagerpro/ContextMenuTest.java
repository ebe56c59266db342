/*
 * Tests the row context menu of the installed apps list and how the uninstall entry handles the
 * pref_oninstall setting. Each test installs packages through the base class, starts the list,
 * finds Alpha's row by its label and clicks menu entries by index. It then checks the intent
 * started next, the toast or dialog shown, and the backup folder on the emulated external storage.
 */
package com.wellanix.appmanagerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.ListView;

import com.wellanix.libs.appmonster.R;
import com.wellanix.libs.appmonster.SingleArchiveView;
import com.wellanix.libs.appmonster.cache.MonsterStorage;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class ContextMenuTest extends AppTestBase {

    private File backup(String pkg) {
        return new File(external, "appmonster2/backup/" + pkg);
    }

    @Test
    public void contextMenuRunsEachEntry() throws Exception {
        install("org.example.alpha", "Alpha", 102, true);
        AppManager list = startList(2);
        ListView rows = list.findViewById(R.id.app_list_view);
        // Rows are found by label, so the tests don't depend on where Alpha sorts in the list.
        int alpha = column(rows, R.id.app_name).indexOf("Alpha");

        clickRowItem(rows, alpha, 0); // launch
        assertEquals("org.example.alpha.Main", nextStarted(list).getComponent().getClassName());

        // Before any backup exists, the versions entry shows the no-backups dialog instead of
        // starting a screen.
        clickRowItem(rows, alpha, 6); // versions, none yet
        assertEquals(list.getString(R.string.dialog_app_has_no_backups),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        clickRowItem(rows, alpha, 2); // back up
        // The toast is the label followed by the success string. The backup writes rev/102.apk,
        // named after the version code, plus the icon and app.json, marks the row and caches the
        // label.
        waitFor(() -> ("Alpha " + list.getString(R.string.save_file_success)).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(list.getString(R.string.backup_mark_true), column(rows, R.id.app_backup_state).get(alpha));
        assertTrue(new File(backup("org.example.alpha"), "rev/102.apk").isFile());
        assertTrue(new File(backup("org.example.alpha"), "icon.png").isFile());
        assertTrue(new File(backup("org.example.alpha"), "app.json").isFile());
        assertEquals("Alpha", new MonsterStorage(list).getArchives().get(0).fLabel);

        clickRowItem(rows, alpha, 3); // store
        assertEquals("http://play.google.com/store/apps/details?id=org.example.alpha", nextStarted(list).getDataString());

        clickRowItem(rows, alpha, 4); // App2SD
        Intent details = nextStarted(list);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:org.example.alpha", details.getDataString());

        clickRowItem(rows, alpha, 5); // share
        Intent share = nextStarted(list).getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text starts with the label and the version name, 1.2, that the installed
        // package reports.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Alpha\nVersion: 1.2"));

        // Now that a backup exists, the same entry starts the versions screen with the label in
        // the LABEL extra.
        clickRowItem(rows, alpha, 6); // versions
        Intent versions = nextStarted(list);
        assertEquals(SingleArchiveView.class.getName(), versions.getComponent().getClassName());
        assertEquals("Alpha", versions.getStringExtra("com.wellanix.appmanagerpro.LABEL"));
    }

    /**
     * Installs alpha without a launcher and with a backup holding rev/101.apk, sets pref_oninstall
     * and clicks uninstall. A nonnegative askedItem means the setting asks first, so no intent may
     * start until that dialog item is chosen.
     */
    private void uninstallWith(String oninstall, int askedItem) throws Exception {
        mountStorage();
        install("org.example.alpha", "Alpha", 102, false);
        File rev = new File(backup("org.example.alpha"), "rev");
        rev.mkdirs();
        new File(rev, "101.apk").createNewFile();
        AppManager list = startList(2);
        // The setting is written only after the list is up, so it must be read at the click.
        PreferenceManager.getDefaultSharedPreferences(list).edit().putString("pref_oninstall", oninstall).commit();
        ListView rows = list.findViewById(R.id.app_list_view);
        // no launcher: the list starts with uninstall
        clickRowItem(rows, column(rows, R.id.app_name).indexOf("Alpha"), 0);
        if (askedItem >= 0) {
            assertNull(nextStarted(list));
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(askedItem);
        }
        Intent uninstall = nextStarted(list);
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("org.example.alpha", uninstall.getData().getSchemeSpecificPart());
    }

    @Test
    public void uninstallFollowsPrefOninstall() throws Exception {
        // A value of 0 keeps the backup, 2 empties rev but keeps the folder, 3 removes the folder,
        // and 1 asks, with items 0, 1 and 2 keeping, emptying and removing. Each call recreates
        // rev/101.apk, so the cases stand alone.
        uninstallWith("0", -1);
        assertTrue(new File(backup("org.example.alpha"), "rev/101.apk").exists());
        uninstallWith("2", -1);
        assertTrue(new File(backup("org.example.alpha"), "rev").isDirectory());
        assertFalse(new File(backup("org.example.alpha"), "rev/101.apk").exists());
        uninstallWith("3", -1);
        assertFalse(backup("org.example.alpha").exists());
        uninstallWith("1", 0);
        assertTrue(new File(backup("org.example.alpha"), "rev/101.apk").exists());
        uninstallWith("1", 1);
        assertFalse(new File(backup("org.example.alpha"), "rev/101.apk").exists());
        uninstallWith("1", 2);
        assertFalse(backup("org.example.alpha").exists());
    }
}
