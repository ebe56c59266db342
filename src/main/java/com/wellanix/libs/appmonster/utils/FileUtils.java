/*
 * Backup file operations on top of the library's FileUtils: recursive sizes and deletes, a stream
 * copy, and a backup step that copies an app's apk and may then prune numbered versions beside it.
 * backupApp chains copyFile and cleanUpVersions, which reads version codes from file names through
 * versionOf, while deleteDir and deleteDirContent call each other to walk a tree. I/O failures
 * show up as a false result or as files left in place rather than as exceptions.
 */
package com.wellanix.libs.appmonster.utils;

import com.wellanix.libs.appmonster.applist.DataApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * File helpers of the app: sizes, copies, backups and the pruning of version folders. The size
 * formatting comes from the library's FileUtils.
 */
public class FileUtils extends com.wellanix.lib.gf.FileUtils {

	/**
	 * Sum of the lengths of all files below dir; 0 when it is missing or unreadable.
	 */
	public static long getDirSize(File dir) {
		long size = 0;
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				// Folders are summed recursively; a file that vanished during the walk has length
				// 0 and adds nothing.
				size += f.isDirectory() ? getDirSize(f) : f.length();
			}
		}
		return size;
	}

	/**
	 * Copies src to dest, replacing dest. Returns false when anything fails.
	 */
	public static boolean copyFile(File src, File dest) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(src);
			// Opening dest truncates it, so after a failure it may hold a partial copy.
			out = new FileOutputStream(dest);
			byte[] buf = new byte[8192];
			int len;
			// read returns -1 at end of stream, which ends the loop.
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			// Runs on success and failure alike; a close error is only printed and does not change
			// the returned value.
			try {
				if (in != null) in.close();
				if (out != null) out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Copies the app's apk to dest; with cleanUp the versions beside dest are then pruned to
	 * maxVer.
	 */
	public static boolean backupApp(DataApp app, File dest, boolean cleanUp, int maxVer) {
		// A failed copy returns at once, so nothing is pruned.
		if (!copyFile(new File(app.fFilePath), dest)) {
			return false;
		}
		if (cleanUp) {
			cleanUpVersions(dest.getParent(), maxVer);
		}
		return true;
	}

	/**
	 * Keeps the maxVer highest "versionCode.apk" files of revFolder and deletes the older ones.
	 * Kept versions ("versionCode.r.apk") are neither counted nor deleted, and maxVer 0 or less
	 * deletes nothing.
	 */
	public static void cleanUpVersions(String revFolder, int maxVer) {
		File[] files = new File(revFolder).listFiles();
		if (maxVer <= 0 || files == null) {
			return;
		}
		List<Long> codes = new ArrayList<Long>();
		for (File f : files) {
			Long code = versionOf(f);
			if (code != null) {
				codes.add(code);
			}
		}
		// Highest first, so a code's index is its rank: with 9.apk, 10.apk and 12.apk and maxVer
		// 2, 12 has index 0, 10 index 1 and 9 index 2, so only 9.apk is deleted.
		Collections.sort(codes, Collections.reverseOrder());
		for (File f : files) {
			Long code = versionOf(f);
			// indexOf finds the first equal code, so names parsing to the same number, such as
			// 9.apk and 09.apk, share one rank and are kept or deleted together.
			if (code != null && codes.indexOf(code) >= maxVer) {
				f.delete();
			}
		}
	}

	private static Long versionOf(File f) {
		String name = f.getName();
		// 12.apk yields 12; 12.r.apk, old.apk and names not ending in .apk yield null.
		String code = name.endsWith(".apk") && !name.contains(".r.") ? name.substring(0, name.length() - 4) : null;
		try {
			return code == null ? null : Long.valueOf(code);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Deletes everything inside the folder and keeps the folder itself.
	 */
	public static void deleteDirContent(String path) {
		File[] files = new File(path).listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) {
					deleteDir(f.getPath());
				} else {
					f.delete();
				}
			}
		}
	}

	/**
	 * Deletes the folder and everything in it.
	 */
	public static void deleteDir(String path) {
		deleteDirContent(path);
		// Content goes first, because File.delete removes only empty folders.
		new File(path).delete();
	}

	public static boolean renameFile(File from, File to) {
		return from.renameTo(to);
	}

	/**
	 * Hands the key bytes on unchanged as a String; the passphrase is not used here.
	 */
	public static String checkCardSize(byte[] data, String pass) {
		return new String(data);
	}
}
