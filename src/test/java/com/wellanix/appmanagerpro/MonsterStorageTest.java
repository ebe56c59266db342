/*
 * Round-trips an installed app and an archive through the two MonsterStorage tables, then updates
 * and deletes them. The app comes from AppList after a base-class install, and the archive is
 * built by hand. Every write is checked by reading it back.
 */
package com.wellanix.appmanagerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wellanix.libs.appmonster.applist.AppList;
import com.wellanix.libs.appmonster.applist.DataApp;
import com.wellanix.libs.appmonster.archivelist.DataArchive;
import com.wellanix.libs.appmonster.cache.MonsterStorage;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

public class MonsterStorageTest extends AppTestBase {

    @Test
    public void bothTablesRoundTripAndUpdateInPlace() throws Exception {
        MonsterStorage db = new MonsterStorage(RuntimeEnvironment.getApplication());
        install("org.example.alpha", "Alpha", 102, true);
        DataApp app = new AppList(RuntimeEnvironment.getApplication()).generateApp("org.example.alpha");
        // Caching the same package twice updates its row in place: one row comes back, with the
        // changed version name 1.3.
        assertTrue(db.cacheInstalledApp(RuntimeEnvironment.getApplication(), app));
        app.fVersionName = "1.3";
        assertTrue(db.cacheInstalledApp(RuntimeEnvironment.getApplication(), app));
        List<DataApp> apps = db.getCachedInstalledApps();
        assertEquals(1, apps.size());
        DataApp cached = apps.get(0);
        assertEquals("Alpha", cached.fLabel);
        assertEquals("1.3", cached.fVersionName);
        assertEquals(app.fVersionCode, cached.fVersionCode);
        assertEquals("org.example.alpha.Main", cached.fClassName);
        assertEquals(app.fSize, cached.fSize);
        assertEquals(app.fSizeText, cached.fSizeText);
        assertEquals(app.fLastModDate, cached.fLastModDate);
        assertEquals(app.fApp2SD, cached.fApp2SD);
        assertEquals(0, cached.fTmpBackupState);

        DataArchive archive = new DataArchive("org.example.alpha");
        archive.fLabel = "Alpha";
        archive.fIsInstalled = true;
        archive.fDate = 1234L;
        archive.fOnlyMarket = true;
        archive.fIsMarked = false;
        archive.fVersions = 3;
        archive.fPath = "/x";
        // cacheArchive returns true once the row is written, and the single row read back carries
        // the fields set above.
        assertTrue(db.cacheArchive(archive));
        DataArchive read = db.getArchives().get(0);
        assertEquals("Alpha", read.fLabel);
        assertTrue(read.fIsInstalled);
        assertEquals(Long.valueOf(1234L), read.fDate);
        assertTrue(read.fOnlyMarket);
        assertEquals(3, read.fVersions);
        assertEquals("/x", read.fPath);

        // Both calls edit the existing archive row: the version count becomes 1 and the installed
        // flag turns false.
        db.setVersionsArchive("org.example.alpha", 1);
        db.setUninstalledArchive("org.example.alpha");
        read = db.getArchives().get(0);
        assertEquals(1, read.fVersions);
        assertFalse(read.fIsInstalled);

        // Deleting by package name empties both tables, and the storage is closed last.
        db.deleteApp("org.example.alpha");
        db.deleteArchive("org.example.alpha");
        assertTrue(db.getCachedInstalledApps().isEmpty());
        assertTrue(db.getArchives().isEmpty());
        db.close();
    }
}
