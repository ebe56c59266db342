/*
 * Checks the backup side without its screen: ArchiveList loading from backup folders written into
 * the mounted storage, its sort, search, marks and installed counts, DataArchive's choice of
 * recent file and its version count, and DirFinder's search for the backup folder. The folder
 * helper creates the per-package layout that StorageOptions defines, with an app.json whose text
 * each test supplies.
 */
package com.wellanix.appmanagerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.wellanix.libs.appmonster.archivelist.ArchiveList;
import com.wellanix.libs.appmonster.archivelist.DataArchive;
import com.wellanix.libs.appmonster.archivelist.IArchiveListListener;
import com.wellanix.libs.appmonster.utils.DirFinder;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ArchiveRulesTest extends AppTestBase {
    private final Application context = RuntimeEnvironment.getApplication();

    private File folder(String pkg, String json) throws Exception {
        // Sits at the default backup path inside the mounted folder, so no preference needs to be
        // set.
        File dir = new File(external, "appmonster2/backup/" + pkg);
        new File(dir, "rev").mkdirs();
        Files.write(new File(dir, "app.json").toPath(), json.getBytes());
        return dir;
    }

    private static List<String> labels(ArchiveList list) {
        List<String> labels = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            labels.add(list.get(i).fLabel);
        }
        return labels;
    }

    @Test
    public void loadReadsFoldersAndSkipsBrokenJson() throws Exception {
        // c has no PARAM_APP_LABEL and is the one expected to be skipped.
        folder("org.example.b", "{PARAM_APP_LABEL:'b',PARAM_URL:'u',PARAM_DATE:2}");
        folder("org.example.a", "{PARAM_APP_LABEL:'A',PARAM_URL:'u',PARAM_DATE:3,PARAM_ONLY_MARKET:true}");
        folder("org.example.c", "{PARAM_URL:'u',PARAM_DATE:1}");
        final List<DataArchive> generated = new ArrayList<DataArchive>();
        final boolean[] notFound = {false};
        ArchiveList list = new ArchiveList(context, false);
        list.setListener(new IArchiveListListener() {
            public void onArchiveGenerated(DataArchive item) { generated.add(item); }
            public void onArchiveNotFound() { notFound[0] = true; }
            public void onDataChanged() { }
            public void onReady() { }
        });
        // Each readable folder is reported through onArchiveGenerated.
        list.load();
        assertFalse(notFound[0]);
        assertEquals(2, generated.size());
        for (DataArchive archive : generated) {
            // Only A sets PARAM_ONLY_MARKET; b must get false rather than null, or booleanValue
            // would throw.
            assertEquals(archive.fLabel.equals("A"), archive.fOnlyMarket.booleanValue());
        }

        // Nothing is left at the configured backup path.
        new File(external, "appmonster2/backup").renameTo(new File(external, "moved"));
        // The package name plus _preferences is the default preferences file; clearing
        // archives_cached makes load read the folders again instead of the cache.
        context.getSharedPreferences(context.getPackageName() + "_preferences", 0).edit().putBoolean("archives_cached", false).commit();
        generated.clear();
        list.load();
        // A missing backup folder is reported through onArchiveNotFound and yields no archives.
        assertTrue(notFound[0]);
        assertTrue(generated.isEmpty());
    }

    @Test
    public void sortSearchAndMarks() {
        ArchiveList list = new ArchiveList(context, true);
        // Each row holds a label, a date and an installed flag.
        String[][] rows = {{"beta", "3", "true"}, {"Alpha", "1", "false"}, {"gamma", "2", "true"}};
        for (String[] row : rows) {
            DataArchive a = new DataArchive("org.example." + row[0].toLowerCase());
            a.fLabel = row[0];
            a.fDate = Long.valueOf(row[1]);
            a.fIsInstalled = Boolean.valueOf(row[2]);
            list.addArchive(a);
        }
        list.sort(ArchiveList.SORT_BY_NAME);
        assertEquals(Arrays.asList("Alpha", "beta", "gamma"), labels(list));
        list.sort(ArchiveList.SORT_BY_DATE);
        // Dates 3, 2, 1: newest first.
        assertEquals(Arrays.asList("beta", "gamma", "Alpha"), labels(list));
        list.sort(ArchiveList.SORT_BY_STATE);
        // Alpha, the only one not installed, sorts first by state.
        assertEquals("Alpha", labels(list).get(0));

        list.setMark(ArchiveList.MARK_NOT_INSTALLED);
        assertEquals(1, list.getCountMarked());
        // Marks are replaced, not added: the count is 2, for beta and gamma, not 3.
        list.setMark(ArchiveList.MARK_INSTALLED);
        assertEquals(2, list.getCountMarked());
        list.setMark(ArchiveList.MARK_ALL);
        assertEquals(3, list.getCountMarked());
        list.setMark(ArchiveList.MARK_NONE);
        assertEquals(0, list.getCountMarked());

        // MM matches only gamma, ignoring case.
        list.search("MM");
        assertEquals(Arrays.asList("gamma"), labels(list));
        // The installed count covers only the filtered list.
        assertEquals(1, list.getCountInstalled());
        // Alpha is flagged while it is filtered out, and it counts once the search is cleared.
        list.setInstalledFlag("org.example.alpha");
        list.search("");
        assertEquals(3, list.getCountInstalled());
    }

    @Test
    public void recentFileAndVersionCount() throws Exception {
        File rev = new File(folder("org.example.a", "{}"), "rev");
        DataArchive archive = new DataArchive("org.example.a");
        assertNull(archive.getRecentFile(context));
        new File(rev, "old.apk").createNewFile();
        // old.apk has no numeric version, so it is no candidate.
        assertNull(archive.getRecentFile(context));
        new File(rev, "9.apk").createNewFile();
        new File(rev, "12.r.apk").createNewFile();
        new File(rev, "10.apk").createNewFile();
        // The highest code decides, and the kept 12.r.apk counts: it beats 10.apk and 9.apk.
        assertEquals(new File(rev, "12.r.apk").getPath(), archive.getRecentFile(context));
        // All four files in rev count, old.apk included.
        assertEquals(4, archive.calcVersions(context));
        archive.fOnlyMarket = true;
        // With fOnlyMarket set, no versions are counted.
        assertEquals(0, archive.calcVersions(context));
    }

    @Test
    public void dirFinderFindsTheBackupFolderBelowOthers() throws Exception {
        // A decoy appmonster2 folder without a backup subfolder.
        new File(external, "a/appmonster2").mkdirs();
        new File(external, "b/c/appmonster2/backup").mkdirs();
        // The match is found deeper, where appmonster2 has a backup subfolder.
        assertEquals(new File(external, "b/c/appmonster2/backup").getPath(),
                new DirFinder("appmonster2", "backup").find(external).getPath());
        // No old_style_backup exists, so find returns null.
        assertNull(new DirFinder("appmonster2", "old_style_backup").find(external));
    }
}
