/*
 * Tests the settings sub-screens against files on fake external storage. The cleanup test builds
 * rev folders, cancels the first run and confirms the second, then checks which files are left
 * against pref_max_versions. folderSelector runs the same checks for both folder selectors: it
 * browses the list, moves back to the parent, searches for an appmonster2 child folder, saves the
 * result to a preference key, and handles a failed search and a search the user leaves. The
 * storage selector test checks that it lists the storage entries and then an Expert-Mode row.
 */
package com.wellanix.appmanagerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.wellanix.libs.appmonster.Cleanup;
import com.wellanix.libs.appmonster.DirSelectorNewStyle;
import com.wellanix.libs.appmonster.DirSelectorOldStyle;
import com.wellanix.libs.appmonster.R;
import com.wellanix.libs.appmonster.StorageSelector;
import com.wellanix.libs.appmonster.utils.StorageOptions;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;

public class SettingsScreensTest extends AppTestBase {

    /**
     * Creates the backup/<pkg>/rev folder with empty files of the given names and returns that
     * folder.
     */
    private File rev(String pkg, String... names) throws Exception {
        File rev = new File(external, "appmonster2/backup/" + pkg + "/rev");
        rev.mkdirs();
        for (String n : names) {
            new File(rev, n).createNewFile();
        }
        return rev;
    }

    @Test
    public void cleanupPrunesEveryAppToMaxVersions() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_max_versions", "1").commit();
        File a = rev("org.example.a", "1.apk", "2.apk", "3.apk");
        // In b, the .r file is the one that is marked to keep.
        File b = rev("org.example.b", "4.r.apk", "5.apk", "6.apk");

        Cleanup cancelled = Robolectric.buildActivity(Cleanup.class).setup().get();
        // The negative button on the warning cancels the run, so all three files in a stay.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(cancelled.getMainLooper()).idle();
        assertEquals(3, a.list().length);

        Cleanup cleanup = Robolectric.buildActivity(Cleanup.class).setup().get();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(cleanup.getString(R.string.cleanup_att_message), shadowOf(warning).getMessage().toString());
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The test waits until a new dialog replaces the warning. That new dialog is the one that
        // says the cleanup is done.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != warning);
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(cleanup.getString(R.string.cleanup_rdy_message), shadowOf(done).getMessage().toString());
        // With a limit of 1, only the highest number stays in a: 1.apk and 2.apk go and 3.apk
        // stays. In b, 4.r.apk stays even though 4 is below 5, so the kept file is not counted
        // against the limit, and 6.apk is the one version left.
        assertEquals(Arrays.asList("3.apk"), Arrays.asList(a.list()));
        String[] left = b.list();
        // File.list gives no fixed order, so the names are sorted before they are compared.
        Arrays.sort(left);
        assertEquals(Arrays.asList("4.r.apk", "6.apk"), Arrays.asList(left));
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(cleanup.getMainLooper()).idle();
        assertTrue(cleanup.isFinishing());
    }

    /**
     * Runs the shared checks for one folder selector. type is the activity, key is the preference
     * it saves, and child is the folder name that a search should find under appmonster2.
     */
    private void folderSelector(Class<? extends Activity> type, String key, String child) throws Exception {
        // The saved folder holds b, A, a hidden folder and a plain file. Only A and b are listed,
        // in that order, so hidden folders and files are left out.
        File saved = new File(external, "saved");
        new File(saved, "b").mkdirs();
        new File(saved, "A").mkdirs();
        new File(saved, ".hidden").mkdirs();
        new File(saved, "file").createNewFile();
        new File(external, "deep/appmonster2/" + child).mkdirs();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(key, saved.getPath()).commit();

        ActivityController<? extends Activity> left = Robolectric.buildActivity(type).setup();
        left.get().findViewById(R.id.button_cancel).performClick();
        left.pause().stop().destroy(); // leaving without a search cancels a task that never ran
        shadowOf(left.get().getMainLooper()).idle();
        assertTrue(left.get().isFinishing());

        Activity selector = Robolectric.buildActivity(type).setup().get();
        ListView dirs = selector.findViewById(R.id.dir_list_view);
        TextView current = selector.findViewById(R.id.current_dir_title);
        assertEquals(Arrays.asList("A", "b"), column(dirs, R.id.dir_title));
        assertEquals("Folder: " + saved.getPath(), current.getText().toString());
        new File(saved, "A").delete(); // gone since it was listed: nothing to show inside
        // Row 0 is A, which no longer exists, so opening it gives an empty list.
        dirs.performItemClick(null, 0, 0);
        assertEquals(Arrays.asList(), column(dirs, R.id.dir_title));
        selector.findViewById(R.id.button_back).performClick();
        // After going back to saved, row 0 is b, so the title becomes saved/b.
        dirs.performItemClick(null, 0, 0);
        assertEquals("Folder: " + saved.getPath() + "/b", current.getText().toString());
        selector.findViewById(R.id.button_back).performClick();
        // Two back presses go from saved/b to saved and then to the external root, which lists
        // deep and saved.
        selector.findViewById(R.id.button_back).performClick();
        assertEquals("Folder: " + external.getPath(), current.getText().toString());
        assertEquals(Arrays.asList("deep", "saved"), column(dirs, R.id.dir_title));

        // The search starts from the current folder, the external root, and finds
        // deep/appmonster2/<child>. The title is updated to the folder it found.
        selector.findViewById(R.id.button_search).performClick();
        waitFor(() -> current.getText().toString().endsWith("/" + child));
        assertEquals(selector.getString(R.string.backupfolder_found),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Set asks for confirmation. The positive button stores the path and closes the selector.
        selector.findViewById(R.id.button_set).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(selector.getMainLooper()).idle();
        assertTrue(selector.isFinishing());
        assertEquals(external.getPath() + "/deep/appmonster2/" + child, PreferenceManager
                .getDefaultSharedPreferences(selector).getString(key, ""));

        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup();
        Activity cancelled = controller.get();
        // After the rename, the folder the search looks for no longer exists, so the search shows
        // the not-found message.
        new File(external, "deep/appmonster2").renameTo(new File(external, "deep/other"));
        cancelled.findViewById(R.id.button_search).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && cancelled.getString(R.string.backupfolder_not_found).equals(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        cancelled.findViewById(R.id.button_search).performClick();
        Dialog searching = ShadowDialog.getLatestDialog();
        // Pausing while the search runs has to close the searching dialog. The stored path is
        // still the one saved earlier, because this instance never saved a path.
        controller.pause(); // the user leaves while it searches
        waitFor(() -> !searching.isShowing());
        cancelled.findViewById(R.id.button_cancel).performClick();
        assertTrue(cancelled.isFinishing());
        assertEquals(external.getPath() + "/deep/appmonster2/" + child, PreferenceManager
                .getDefaultSharedPreferences(selector).getString(key, ""));
    }

    @Test
    public void backupFolderSelector() throws Exception {
        // This flag is set beforehand so the test can show that saving a new backup folder clears
        // it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("archives_cached", true).commit();
        folderSelector(DirSelectorNewStyle.class, "pref_backup_path", "backup");
        // getBackupPath returns the saved folder with a separator added at the end.
        assertEquals(external.getPath() + "/deep/appmonster2/backup/", StorageOptions.getBackupPath(RuntimeEnvironment.getApplication()));
        // the next backups screen reads the new folder, not the old folder's cache
        assertFalse(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getBoolean("archives_cached", true));
    }

    @Test
    public void oldStyleFolderSelector() throws Exception {
        folderSelector(DirSelectorOldStyle.class, "pref_os_backup_path", "old_style_backup");
    }

    @Test
    public void storageSelectorListsStorageThenExpertMode() throws Exception {
        StorageSelector selector = Robolectric.buildActivity(StorageSelector.class).setup().get();
        ListView rows = selector.findViewById(R.id.list);
        int count = rows.getAdapter().getCount();
        // The list has one row per storage entry that StorageOptions counts, plus an Expert-Mode
        // row at the end. Row 0 shows the external storage path.
        assertEquals(StorageOptions.count + 1, count);
        assertEquals(external.getPath(), column(rows, R.id.item2).get(0));
        assertEquals("Expert-Mode", column(rows, R.id.item1).get(count - 1));
    }
}
