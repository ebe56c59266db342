/*
 * Tests the backup list screen under Robolectric against folders written by the app's own backup
 * code on the emulated external storage. backUp creates the archives through AppList and DataApp,
 * and open starts a fresh screen and blocks until its rows and the cache flag are ready. Each test
 * then works the sort, mark and batch dialogs, the row menu, the options menu or broadcasts, and
 * checks the rows, the started intents, the files on disk and the MonsterStorage rows.
 */
package com.wellanix.appmanagerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.wellanix.libs.appmonster.R;
import com.wellanix.libs.appmonster.SingleArchiveView;
import com.wellanix.libs.appmonster.applist.AppList;
import com.wellanix.libs.appmonster.cache.MonsterStorage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

public class ArchiveViewTest extends AppTestBase {

    /**
     * Each package gets its own folder under appmonster2/backup on the test's external storage,
     * and the tests add or delete files there directly.
     */
    private File backups() {
        return new File(external, "appmonster2/backup");
    }

    /** Backs the packages up as the app does, then removes the last one. */
    private void backUp(String... packages) throws Exception {
        // Version codes count up from 100 in argument order, so backing up alpha, beta and gone
        // writes rev/100.apk, rev/101.apk and rev/102.apk, names the tests check later.
        int version = 100;
        for (String pkg : packages) {
            // Index 12 skips the twelve characters of org.example., so org.example.alpha gets the
            // label alpha, which is what the name column shows.
            install(pkg, pkg.substring(12), version++, false);
            assertTrue(new AppList(RuntimeEnvironment.getApplication()).generateApp(pkg).backup(RuntimeEnvironment.getApplication()));
        }
        // Only the last package is uninstalled, which leaves one archive whose app is gone.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage(packages[packages.length - 1]);
    }

    /**
     * Starts a fresh Archive and waits for count rows and, when count is nonzero, for the
     * archives_cached flag, so that a later opening can rely on the cache being written. With
     * count 0 only the rows are awaited.
     */
    private static Archive open(int count) throws InterruptedException {
        Archive archive = Robolectric.buildActivity(Archive.class).setup().get();
        ListView rows = archive.findViewById(R.id.apk_list_view);
        waitFor(() -> rows.getAdapter().getCount() == count && (count == 0
                || PreferenceManager.getDefaultSharedPreferences(archive).getBoolean("archives_cached", false)));
        return archive;
    }

    @Test
    public void backupsShowWithMarksCountsAndTheCacheOnTheSecondOpening() throws Exception {
        backUp("org.example.alpha", "org.example.beta", "org.example.gone");
        // An empty 99.apk beside rev/100.apk gives alpha two versions, hence the counts 2, 1, 1.
        new File(backups(), "org.example.alpha/rev/99.apk").createNewFile();
        Archive archive = open(3);
        ListView rows = archive.findViewById(R.id.apk_list_view);
        assertEquals(Arrays.asList("alpha", "beta", "gone"), column(rows, R.id.apk_name));
        assertEquals(Arrays.asList("2", "1", "1"), column(rows, R.id.version_count));
        String installed = archive.getString(R.string.installed_app);
        // backUp uninstalled gone, so its state is empty and the installed count reads 2 of 3.
        assertEquals(Arrays.asList(installed, installed, ""), column(rows, R.id.apk_state));
        waitFor(() -> "2".equals(((TextView) archive.findViewById(R.id.archive_installed_count)).getText().toString()));
        assertEquals("3", ((TextView) archive.findViewById(R.id.archive_count)).getText().toString());

        // the second opening reads the cache, not the folders
        new File(backups(), "org.example.beta/app.json").delete();
        // beta's app.json is deleted, yet three rows are still expected.
        open(3);
    }

    @Test
    public void sortSearchAndInstalledFlag() throws Exception {
        // Alpha starts with a capital so that the search below shows that matching ignores case.
        backUp("org.example.beta", "org.example.Alpha", "org.example.gone");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_save_sortorder", true).commit();
        Archive archive = open(3);
        ListView rows = archive.findViewById(R.id.apk_list_view);
        archive.findViewById(R.id.iv_bar_sort).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // state
        waitFor(() -> column(rows, R.id.apk_name).get(0).equals("gone"));
        // The stored order is the index of the clicked item, 2, which puts the uninstalled gone
        // first.
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(archive).getInt("pref_archive_sortorder", -1));
        ListView reopened = open(3).findViewById(R.id.apk_list_view);
        waitFor(() -> column(reopened, R.id.apk_name).get(0).equals("gone"));

        // The upper-case query ALP leaves only Alpha, and clicking the search icon again brings
        // all three rows back.
        archive.search("ALP");
        waitFor(() -> column(rows, R.id.apk_name).equals(Arrays.asList("Alpha")));
        archive.findViewById(R.id.iv_bar_search).performClick();
        waitFor(() -> rows.getAdapter().getCount() == 3);

        install("org.example.gone", "gone", 1, false);
        // Installing gone and broadcasting the addition updates the open screen, so no row keeps
        // an empty state.
        archive.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.example.gone")));
        waitFor(() -> !column(rows, R.id.apk_state).contains(""));
    }

    @Test
    public void contextMenuOfABackup() throws Exception {
        backUp("org.example.alpha", "org.example.gone");
        // Because of the extra 99.apk, the install entry must pick the highest numeric version,
        // 100.apk.
        new File(backups(), "org.example.alpha/rev/99.apk").createNewFile();
        Archive archive = open(2);
        ListView rows = archive.findViewById(R.id.apk_list_view);

        clickRowItem(rows, 0, 0);
        assertEquals("http://play.google.com/store/apps/details?id=org.example.alpha", nextStarted(archive).getDataString());
        clickRowItem(rows, 0, 1);
        Intent install = nextStarted(archive);
        assertEquals("com.android.packageinstaller.PackageInstallerActivity", install.getComponent().getClassName());
        assertTrue(install.getDataString().endsWith("/org.example.alpha/rev/100.apk"));
        clickRowItem(rows, 0, 2);
        Intent versions = nextStarted(archive);
        assertEquals(SingleArchiveView.class.getName(), versions.getComponent().getClassName());
        // The versions screen gets the package's backup folder path in the PATH extra.
        assertEquals(new File(backups(), "org.example.alpha").getPath(), versions.getStringExtra("com.wellanix.appmanagerpro.PATH"));
        clickRowItem(rows, 0, 4);
        // The send intent comes wrapped in EXTRA_INTENT, as from a chooser, and streams 100.apk.
        Intent send = nextStarted(archive).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/rev/100.apk"));

        // no numeric version left: only from the store
        new File(backups(), "org.example.alpha/rev/100.apk").delete();
        new File(backups(), "org.example.alpha/rev/99.apk").delete();
        clickRowItem(rows, 0, 1);
        assertEquals(archive.getString(R.string.install_only_from_market), ShadowToast.getTextOfLatestToast());

        // Entry 3 on the gone row, once confirmed, removes its folder, its list row and its cache
        // entry, leaving one archive.
        clickRowItem(rows, 1, 3);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> rows.getAdapter().getCount() == 1);
        assertFalse(new File(backups(), "org.example.gone").exists());
        assertEquals(1, new MonsterStorage(archive).getArchives().size());
    }

    @Test
    public void marksAndBatchInstallAndDelete() throws Exception {
        backUp("org.example.alpha", "org.example.beta", "org.example.gone");
        Archive archive = open(3);
        ListView rows = archive.findViewById(R.id.apk_list_view);

        // With nothing marked, the batch action only shows the no_marks message.
        shadowOf(archive).clickMenuItem(6); // batch without marks
        assertEquals(archive.getString(R.string.no_marks),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        shadowOf(archive).clickMenuItem(4); // mark
        // Marking the installed rows checks alpha at row 0 and leaves gone at row 2 unchecked.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // installed
        waitFor(() -> ((CheckBox) rows.getAdapter().getView(0, null, rows).findViewById(R.id.check2)).isChecked());
        assertFalse(((CheckBox) rows.getAdapter().getView(2, null, rows).findViewById(R.id.check2)).isChecked());

        shadowOf(archive).clickMenuItem(6);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // install
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // from storage
        // Batch install starts one installer at a time: nothing follows alpha's until its result
        // comes back as RESULT_OK, and then beta's 101.apk starts.
        Intent first = nextStarted(archive);
        assertTrue(first.getDataString().endsWith("/org.example.alpha/rev/100.apk"));
        assertNull(nextStarted(archive));
        shadowOf(archive).receiveResult(first, Activity.RESULT_OK, null);
        assertTrue(nextStarted(archive).getDataString().endsWith("/org.example.beta/rev/101.apk"));

        shadowOf(archive).clickMenuItem(4);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // not installed
        shadowOf(archive).clickMenuItem(6);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // delete
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The count drops from 3 to 2 and alpha's folder stays, so only the not-installed gone was
        // deleted.
        waitFor(() -> rows.getAdapter().getCount() == 2);
        assertFalse(new File(backups(), "org.example.gone").exists());
        assertTrue(new File(backups(), "org.example.alpha").exists());

        // Menu item 7 opens the preferences, and item 1 finishes the screen.
        shadowOf(archive).clickMenuItem(7);
        assertEquals(Preferences.class.getName(), nextStarted(archive).getComponent().getClassName());
        shadowOf(archive).clickMenuItem(1);
        assertTrue(archive.isFinishing());
    }

    @Test
    public void emptyBackupFolderOffersTheSearch() throws Exception {
        backUp("org.example.alpha");
        // Moving the whole folder away leaves the configured path empty, so the screen opens with
        // zero rows and shows its empty view.
        File moved = new File(external, "old/appmonster2/backup");
        moved.getParentFile().mkdirs();
        assertTrue(backups().renameTo(moved));
        Archive archive = open(0);
        waitFor(() -> archive.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
        archive.findViewById(R.id.button_search).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog found = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(archive.getString(R.string.backupfolder_found_try_to_load), shadowOf(found).getMessage().toString());
        // The search finds the moved folder and sets the backup path to it, with a trailing slash,
        // before the dialog is confirmed. Confirming then loads its one archive.
        assertEquals(moved.getPath() + "/", com.wellanix.libs.appmonster.utils.StorageOptions.getBackupPath(archive));
        found.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ListView rows = archive.findViewById(R.id.apk_list_view);
        waitFor(() -> rows.getAdapter().getCount() == 1);
    }
}
