/*
 * Exercises the file helpers on real files under a JUnit TemporaryFolder: pruning numbered apk
 * versions, recursive size, copying, and deleting a directory's content or the directory itself.
 */
package com.wellanix.libs.appmonster.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

public class FileUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Creates the folder "rev" holding empty files of the given names; newFolder refuses an
     * existing name, so each test calls this once.
     */
    private File rev(String... names) throws IOException {
        File rev = tmp.newFolder("rev");
        for (String n : names) {
            new File(rev, n).createNewFile();
        }
        return rev;
    }

    /**
     * File.list() has no set order, so names are sorted before comparing.
     */
    private static String[] left(File dir) {
        String[] names = dir.list();
        Arrays.sort(names);
        return names;
    }

    @Test
    public void cleanUpKeepsHighestVersionsAndKeptOnes() throws IOException {
        File rev = rev("9.apk", "10.apk", "100.apk", "5.r.apk", "2.apk", "notes.txt");
        // Keeps the two highest versions, 100 and 10, compared as numbers rather than text, where
        // 9 would beat 10; 9 and 2 go, while 5.r.apk and notes.txt stay.
        FileUtils.cleanUpVersions(rev.getPath(), 2);
        assertEquals(Arrays.asList("10.apk", "100.apk", "5.r.apk", "notes.txt"), Arrays.asList(left(rev)));
    }

    @Test
    public void cleanUpWithZeroKeepsAll() throws IOException {
        File rev = rev("1.apk", "2.apk");
        FileUtils.cleanUpVersions(rev.getPath(), 0);
        assertEquals(2, left(rev).length);
        // A folder that does not exist must not throw.
        FileUtils.cleanUpVersions(new File(rev, "missing").getPath(), 1);
    }

    @Test
    public void dirSizeCopyAndDelete() throws IOException {
        File dir = tmp.newFolder("d");
        Files.write(new File(dir, "a").toPath(), new byte[10]);
        new File(dir, "sub").mkdir();
        Files.write(new File(dir, "sub/b").toPath(), new byte[5]);
        // Size counts files in subfolders too, 10 + 5 bytes; a missing path counts 0.
        assertEquals(15, FileUtils.getDirSize(dir));
        assertEquals(0, FileUtils.getDirSize(new File(dir, "missing")));

        File copy = new File(dir, "c");
        assertTrue(FileUtils.copyFile(new File(dir, "a"), copy));
        assertEquals(10, copy.length());
        assertFalse(FileUtils.copyFile(new File(dir, "missing"), copy));

        FileUtils.deleteDirContent(dir.getPath());
        assertTrue(dir.isDirectory());
        assertEquals(0, dir.list().length);
        FileUtils.deleteDir(dir.getPath());
        assertFalse(dir.exists());
    }
}
