/*
 * Checks the paths that StorageOptions builds: the default backup and old-style backup roots under
 * external storage, the separator added to saved roots, and the layout for one app inside the
 * backup root. A DataApp and a DataArchive are filled by hand to supply the package name, label,
 * version name and version code that the paths are built from.
 */
package com.wellanix.appmanagerpro;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.wellanix.libs.appmonster.applist.DataApp;
import com.wellanix.libs.appmonster.archivelist.DataArchive;
import com.wellanix.libs.appmonster.utils.StorageOptions;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StorageOptionsTest extends AppTestBase {

    @Test
    public void defaultAndSavedPathsEndWithASeparator() {
        Application ctx = RuntimeEnvironment.getApplication();
        assertEquals(external.getPath() + "/appmonster2/backup/", StorageOptions.getBackupPath(ctx));
        assertEquals(external.getPath() + "/appmonster2/old_style_backup/", StorageOptions.getOSBackupPath(ctx));
        StorageOptions.setBackupPath(ctx, "/sd/b");
        StorageOptions.setOSBackupPath(ctx, "/sd/o/");
        // A root saved without a separator gets one added, and a root that already ends in one is
        // not doubled.
        assertEquals("/sd/b/", StorageOptions.getBackupPath(ctx));
        assertEquals("/sd/o/", StorageOptions.getOSBackupPath(ctx));
    }

    @Test
    public void backupLayoutOfOneApp() {
        Application ctx = RuntimeEnvironment.getApplication();
        StorageOptions.setBackupPath(ctx, "/sd/b");
        StorageOptions.setOSBackupPath(ctx, "/sd/o");
        DataApp app = new DataApp();
        app.fPackageName = "org.example.alpha";
        app.fLabel = "Alpha: the/first";
        app.fVersionName = "1.2";
        app.fVersionCode = 102;
        // The per-app folder and the files inside it have no separator at the end, even though the
        // root does.
        assertEquals("/sd/b/org.example.alpha", StorageOptions.getPathForAppBackup(ctx, new DataArchive("org.example.alpha")));
        assertEquals("/sd/b/org.example.alpha/rev", StorageOptions.getVersionsPathForBackup(ctx, "org.example.alpha"));
        assertEquals("/sd/b/org.example.alpha/rev/102.apk", StorageOptions.getAPKPathForAppVersionBackup(ctx, app));
        assertEquals("/sd/b/org.example.alpha/icon.png", StorageOptions.getIconPathForAppBackup(ctx, app));
        assertEquals("/sd/b/org.example.alpha/app.json", StorageOptions.getJSONPathForAppBackup(ctx, app));
        // The old-style name is the label with its colon and slash removed, an underscore, the
        // version name and .apk: "Alpha: the/first" with 1.2 becomes "Alpha thefirst_1.2.apk".
        assertEquals("/sd/o/Alpha thefirst_1.2.apk", StorageOptions.getOSAPKPathForAppVersionBackup(ctx, app));
        // The icon cache is built under the app cache folder, not under the backup root.
        assertEquals(ctx.getCacheDir().getPath() + "/icons/org.example.alpha.png", StorageOptions.getIconCachePathForApp(ctx, app));
    }
}
