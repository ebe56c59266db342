/*
 * Holds one backed-up app's data as public fields that ArchiveList fills from app.json or
 * MonsterStorage. Its methods work on the app's backup folders given by StorageOptions: counting
 * or finding version apk files, and deleting backups while keeping the MonsterStorage record in
 * step.
 */
package com.wellanix.libs.appmonster.archivelist;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.wellanix.libs.appmonster.cache.MonsterStorage;
import com.wellanix.libs.appmonster.utils.FileUtils;
import com.wellanix.libs.appmonster.utils.StorageOptions;

import java.io.File;
import java.io.FileFilter;

public class DataArchive {
	public String fPath;
	public String fPackageName;
	public String fLabel;
	public String fURLString;
	public Drawable fIcon;
	public String fIconPath;
	public String fDateStr;
	public Boolean fIsInstalled = false;
	/**
	 * Backup time in milliseconds since the epoch; ArchiveList sorts by it.
	 */
	public Long fDate = 0l;
	public Boolean fIsMarked = false;
	public Boolean fOnlyMarket = false;
	public int fVersions;

	public DataArchive() {
	}

	public DataArchive(String packageName) {
		fPackageName = packageName;
	}

	public void deleteVersionBackups(Context context) {
		FileUtils.deleteDirContent(StorageOptions.getVersionsPathForBackup(context, fPackageName));
		
		// Recounts from disk so the stored version count reflects what the deletion left.
		this.fVersions = this.calcVersions(context);
		
		MonsterStorage db = new MonsterStorage(context);
		db.setVersionsArchive(this.fPackageName, this.fVersions);
		db.close();
	}

	public void deleteBackup(Context context) {
		FileUtils.deleteDir(StorageOptions.getPathForAppBackup(context, fPackageName));
		
		MonsterStorage db = new MonsterStorage(context);
		// Drops the cached row too; otherwise the next cached load would still list the deleted
		// backup.
		db.deleteArchive(this.fPackageName);
		db.close();
	}

	public String getRecentFile(Context context) {
		String recentFile = null;
		File path;
		File[] files;
		// The Integers are compared through intValue; -1 means no parsable version has been found.
		Integer fMaxVer = -1, fVer = -1, i = -1, idx = -1;
		String fName;

		path = new File(StorageOptions.getVersionsPathForBackup(context, fPackageName));

		if (path.exists()) {
			files = path.listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					if (pathname.getName().toLowerCase().endsWith(".apk"))
						return true;
					else if (pathname.isDirectory()) {
					}
					return false;
				}
			});

			if (files != null) {
				for (i = 0; i < files.length; i++) {
					fName = files[i].getName();
					// Strips the extension to leave a numeric version: "123.r.apk" loses six
					// characters and "123.apk" four, both giving 123.
					if (fName.contains(".r.")) {
						fName = fName.substring(0, fName.length() - 6);
					} else {
						fName = fName.substring(0, fName.length() - 4);
					}

					try {
						fVer = Integer.valueOf(fName);
					} catch (NumberFormatException nfe) {
						// Unparsable names get -1 and so never beat the starting maximum.
						fVer = -1;
					}

					if (fVer.intValue() > fMaxVer.intValue()) {
						fMaxVer = fVer;
						idx = i;
					}
				}

				// Returns null when the folder is missing or no apk name parsed as a number.
				if (fMaxVer != -1)
					recentFile = files[idx].getPath();
			}
		}

		return recentFile;
	}

	public int calcVersions(Context context) {
		int versions = 0;
		
		// Market-only apps report 0 versions without touching the disk.
		if (!this.fOnlyMarket){
			FileFilter fileFilter = new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					if (pathname.getName().toLowerCase().endsWith(".apk"))
						return true;
					return false;
				}
			};
	
			File versionFolder = new File(StorageOptions.getVersionsPathForBackup(context, this.fPackageName));
			File versionFiles[] = versionFolder.listFiles(fileFilter);
			// A missing version folder makes listFiles return null, which counts as 0.
			if (versionFiles != null)
				versions = versionFiles.length;
		}
		return versions;
	
	}

}
