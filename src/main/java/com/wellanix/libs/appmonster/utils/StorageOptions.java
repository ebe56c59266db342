/*
 * Builds every file location the backup code uses. Two root folders come from shared preferences
 * with defaults on the primary external storage, and all per-app paths are string concatenations
 * on getBackupPath. determineStorageOptions scans the mounted volumes into three static fields
 * meant to be read together: index i of labels and paths describes one volume, and count is their
 * length.
 */
package com.wellanix.libs.appmonster.utils;

import android.content.Context;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.wellanix.libs.appmonster.applist.DataApp;
import com.wellanix.libs.appmonster.archivelist.DataArchive;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Where backups live: the backup folder (pref_backup_path) holds one folder per package with
 * icon.png, app.json and rev/versionCode.apk; old-style backups (pref_os_backup_path) are flat apk
 * files. Folder paths are returned with a trailing separator.
 */
public class StorageOptions {
	/**
	 * Computed once when the class loads, so later changes to the external storage directory do
	 * not move these defaults.
	 */
	public static final String DEFAULT_BACKUP_PATH = Environment.getExternalStorageDirectory().getPath()
			+ "/appmonster2/backup";
	public static final String DEFAULT_OS_BACKUP_PATH = Environment.getExternalStorageDirectory().getPath()
			+ "/appmonster2/old_style_backup";

	/**
	 * Empty until determineStorageOptions runs, which replaces all three.
	 */
	public static int count = 0;
	public static String[] labels = new String[0];
	public static String[] paths = new String[0];

	public static String getBackupPath(Context ctx) {
		// A stored path may lack the trailing separator; withSeparator adds it so a package name
		// can be appended directly.
		return withSeparator(PreferenceManager.getDefaultSharedPreferences(ctx).getString("pref_backup_path", DEFAULT_BACKUP_PATH));
	}

	public static void setBackupPath(Context ctx, String path) {
		// Also sets archives_cached to false, so the archive list is read again from the new
		// folder.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("pref_backup_path", path).putBoolean("archives_cached", false).commit();
	}

	public static String getOSBackupPath(Context ctx) {
		return withSeparator(PreferenceManager.getDefaultSharedPreferences(ctx).getString("pref_os_backup_path", DEFAULT_OS_BACKUP_PATH));
	}

	public static void setOSBackupPath(Context ctx, String path) {
		// Unlike setBackupPath, this leaves archives_cached untouched.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("pref_os_backup_path", path).commit();
	}

	private static String withSeparator(String path) {
		// /x/backup becomes /x/backup/, while /x/backup/ is returned unchanged.
		return path.endsWith(File.separator) ? path : path + File.separator;
	}

	public static String getPathForAppBackup(Context ctx, String packageName) {
		return getBackupPath(ctx) + packageName;
	}

	public static String getPathForAppBackup(Context ctx, DataArchive archive) {
		return getPathForAppBackup(ctx, archive.fPackageName);
	}

	public static String getVersionsPathForBackup(Context ctx, String packageName) {
		return getPathForAppBackup(ctx, packageName) + "/rev";
	}

	public static String getAPKPathForAppVersionBackup(Context ctx, DataApp app) {
		// Example: versionCode 102 gives rev/102.apk, the form FileUtils.cleanUpVersions parses
		// back.
		return getVersionsPathForBackup(ctx, app.fPackageName) + "/" + app.fVersionCode + ".apk";
	}

	public static String getIconPathForAppBackup(Context ctx, DataApp app) {
		return getPathForAppBackup(ctx, app.fPackageName) + "/icon.png";
	}

	public static String getJSONPathForAppBackup(Context ctx, DataApp app) {
		return getPathForAppBackup(ctx, app.fPackageName) + "/app.json";
	}

	public static String getOSAPKPathForAppVersionBackup(Context ctx, DataApp app) {
		return getOSBackupPath(ctx) + FileUtils.makeSafeFilename(app.fLabel + "_" + app.fVersionName) + ".apk";
	}

	public static String getIconCachePathForApp(Context ctx, DataApp app) {
		return ctx.getCacheDir().getPath() + "/icons/" + app.fPackageName + ".png";
	}

	/**
	 * Fills count, labels and paths with the mounted storage: the external storage first, then
	 * every other volume that /proc/mounts lists under /storage or /mnt.
	 */
	public static void determineStorageOptions() {
		List<String> found = new ArrayList<String>();
		String external = Environment.getExternalStorageDirectory().getPath();
		// The primary storage is listed only when mounted, and then always at index 0.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			found.add(external);
		}
		try {
			BufferedReader reader = new BufferedReader(new FileReader("/proc/mounts"));
			String line;
			while ((line = reader.readLine()) != null) {
				// The mount point is the second space-separated field of a /proc/mounts line.
				String[] parts = line.split(" ");
				if (parts.length > 1 && (parts[1].startsWith("/storage/") || parts[1].startsWith("/mnt/"))
						&& !found.contains(parts[1]) && new File(parts[1]).canRead()) {
					found.add(parts[1]);
				}
			}
			reader.close();
		} catch (IOException e) {
			// On a read error the volumes found so far still fill the arrays.
			e.printStackTrace();
		}
		count = found.size();
		paths = found.toArray(new String[count]);
		labels = new String[count];
		for (int i = 0; i < count; i++) {
			// Only index 0 can be labelled SD-Card, and only when it is the primary storage; other
			// volumes show their last path element, so /mnt/usb shows usb.
			labels[i] = i == 0 && paths[0].equals(external) ? "SD-Card" : new File(paths[i]).getName();
		}
	}
}
