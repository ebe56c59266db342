/*
 * Calls DataApp.backup directly on apps built by AppList. It checks the result the call returns,
 * the fTmpBackupState it leaves, and the files and MonsterStorage rows it writes under
 * appmonster2. The cases cover the extra old-style copy, the repeat and failure states, the
 * store-only case of a protected app and the cleanup of old versions.
 */
package com.wellanix.appmanagerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

import com.wellanix.libs.appmonster.applist.AppList;
import com.wellanix.libs.appmonster.applist.DataApp;
import com.wellanix.libs.appmonster.archivelist.DataArchive;
import com.wellanix.libs.appmonster.cache.MonsterStorage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

public class DataAppBackupTest extends AppTestBase {

    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * The label "Label " + pkg reappears in the old-style file name checked below.
     */
    private DataApp app(String pkg, int version) throws Exception {
        install(pkg, "Label " + pkg, version, false);
        return new AppList(context).generateApp(pkg);
    }

    @Test
    public void backupIsDoneThenExistsAndFailsWhenTheApkIsGone() throws Exception {
        // With pref_os_backup on and old_style_backup present, a backup also writes
        // label_versionname.apk into that folder, here Label org.example.alpha_0.5.apk.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_os_backup", true).commit();
        new File(external, "appmonster2/old_style_backup").mkdirs(); // as the app list's start makes it
        DataApp app = app("org.example.alpha", 5);
        assertTrue(app.backup(context));
        assertEquals(DataApp.BACKUP_STATE_DONE, app.fTmpBackupState);
        File dir = new File(external, "appmonster2/backup/org.example.alpha");
        // The rev copy is named after version code 5 and has the same length as the installed apk.
        assertEquals(new File(app.fFilePath).length(), new File(dir, "rev/5.apk").length());
        JSONObject json = new JSONObject(new String(Files.readAllBytes(new File(dir, "app.json").toPath())));
        assertEquals("Label org.example.alpha", json.getString("PARAM_APP_LABEL"));
        assertFalse(json.getBoolean("PARAM_ONLY_MARKET"));
        assertTrue(new File(external, "appmonster2/old_style_backup/Label org.example.alpha_0.5.apk").isFile());

        // Backing up the same version again still returns true but reports EXISTS.
        assertTrue(app.backup(context));
        assertEquals(DataApp.BACKUP_STATE_EXISTS, app.fTmpBackupState);

        // Version 6 has no rev/6.apk yet, so a copy is tried from a file that does not exist:
        // backup returns false and reports FAILED.
        app.fVersionCode = 6;
        app.fFilePath = new File(external, "gone.apk").getPath();
        assertFalse(app.backup(context));
        assertEquals(DataApp.BACKUP_STATE_FAILED, app.fTmpBackupState);
    }

    @Test
    public void protectedAppCopiesNoApkAndIsStoreOnly() throws Exception {
        // an apk that the system keeps apart (a forward-locked app)
        install("org.example.locked", "Locked", 9, false, 0, "pkg.zip");
        DataApp app = new AppList(context).generateApp("org.example.locked");
        // A protected app still backs up, but only its icon is stored: no rev folder is made, and
        // the archive is store-only with 0 versions.
        assertTrue(app.fProtected);
        assertTrue(app.backup(context));
        File dir = new File(external, "appmonster2/backup/org.example.locked");
        assertFalse(new File(dir, "rev").exists());
        assertTrue(new File(dir, "icon.png").isFile());
        DataArchive archive = new MonsterStorage(context).getArchives().get(0);
        assertTrue(archive.fOnlyMarket);
        assertEquals(0, archive.fVersions);
    }

    @Test
    public void cleanupAfterBackupKeepsMaxVersions() throws Exception {
        // With at most 2 versions kept, backing up version 3 beside 1.apk and 2.apk drops the
        // oldest, 1.apk, leaving 2 versions.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("pref_cleanup_versions", true).putString("pref_max_versions", "2").commit();
        File rev = new File(external, "appmonster2/backup/org.example.alpha/rev");
        rev.mkdirs();
        new File(rev, "1.apk").createNewFile();
        new File(rev, "2.apk").createNewFile();
        assertTrue(app("org.example.alpha", 3).backup(context));
        assertEquals(2, new MonsterStorage(context).getArchives().get(0).fVersions);
        assertFalse(new File(rev, "1.apk").exists());
    }
}
