/*
 * Keeps an on-device SQLite cache of two record kinds, installed apps and app archives, each in
 * its own table keyed by a unique package name. The cache methods look up a record's package and
 * then insert or update one row. The reader methods rebuild DataApp and DataArchive objects column
 * by column, and the delete and clear methods remove rows. All methods share the helper's lazily
 * opened database; getArchives, clearInstalledApps and clearArchives close it when done, and the
 * next call reopens it.
 */
package com.wellanix.libs.appmonster.cache;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.drawable.Drawable;

import com.wellanix.lib.gf.FileUtils;
import com.wellanix.libs.appmonster.MonsterApplication;
import com.wellanix.libs.appmonster.applist.DataApp;
import com.wellanix.libs.appmonster.archivelist.DataArchive;
import com.wellanix.libs.appmonster.utils.StorageOptions;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

public class MonsterStorage extends SQLiteOpenHelper {
	/**
	 * The file name and version passed to SQLiteOpenHelper; onCreate runs only when this file does
	 * not exist yet.
	 */
	private static final String DB_NAME = "appmonster_cache.db";
	private static final int DB_VERSION = 1;
	
	private static final String TABLE_INSTALLED_APP_NAME = "installed_app";
	private static final String TABLE_ARCHIVE_NAME = "backedup_app";
	
	/**
	 * The readers take these columns back by position (label is 1, last_mod_ts is 14), so
	 * inserting or reordering a column shifts every read after it. The UNIQUE package_name is why
	 * cacheInstalledApp looks the row up before choosing between insert and update.
	 */
	private static final String CREATE_TABLE_INSTALLED_APP =
			"CREATE TABLE " + TABLE_INSTALLED_APP_NAME + " (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				" label TEXT, " +
				" package_name TEXT UNIQUE, " +
				" class_name TEXT, " +
				" version_code INTEGER, " +
				" version_name TEXT, " +
				" is_protected INTEGER, " +
				" has_admob INTEGER, " +
				" has_app2sd INTEGER, " +
				" has_service INTEGER, " +
				" is_backedup INTEGER, " +
				" icon_path TEXT, " +
				" apk_path TEXT, " +
				" size INTEGER, " +
				" last_mod_ts INTEGER " +
			");";
	
	/**
	 * getArchives reads these by position in this order, from label at 1 to path at 9; each
	 * package has at most one archive row.
	 */
	private static final String CREATE_TABLE_ARCHIVE =
			"CREATE TABLE " + TABLE_ARCHIVE_NAME + " (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				" label TEXT, " +
				" package_name TEXT UNIQUE, " +
				" url_string TEXT, " +
				" is_installed INTEGER, " +
				" created_ts INTEGER, " +
				" is_only_market INTEGER, " +
				" versions INTEGER, " +
				" icon_path TEXT, " +
				" path TEXT " +
			");";

	/**
	 * Writes one installed app into the cache and returns true when a row was inserted or at least
	 * one row was updated. dataApp.fLabel must not be null, since its toString result is stored as
	 * the label.
	 */
	public boolean cacheInstalledApp(Context ctx, DataApp dataApp) {
		// The path is set before the icon is written, so the file backupIcon creates and the
		// stored icon_path point to the same place.
		dataApp.fIconPath = StorageOptions.getIconCachePathForApp(ctx, dataApp);
		// Caching the icon is no backup, so the app's backup mark stays as it was.
		int backupState = dataApp.fTmpBackupState;
		dataApp.backupIcon(dataApp.fIconPath);
		dataApp.fTmpBackupState = backupState;
		
		// Booleans go in through ContentValues and come back as 1 or 0, which the readers compare
		// with 1.
		ContentValues initialValues = new ContentValues();
		initialValues.put("label", dataApp.fLabel.toString());
		initialValues.put("package_name", dataApp.fPackageName);
		initialValues.put("class_name", dataApp.fClassName);
		initialValues.put("version_code", dataApp.fVersionCode);
		initialValues.put("version_name", dataApp.fVersionName);
		initialValues.put("is_protected", dataApp.fProtected);
		initialValues.put("has_admob", dataApp.fAdMob);
		initialValues.put("has_app2sd", dataApp.fApp2SD);
		initialValues.put("has_service", dataApp.fHasServices);
		initialValues.put("is_backedup", dataApp.fIsBackuped);
		initialValues.put("icon_path", dataApp.fIconPath);
		initialValues.put("apk_path", dataApp.fFilePath);
		initialValues.put("size", dataApp.fSize);
		initialValues.put("last_mod_ts", dataApp.fLastModDate);
		
		// insert a new row or update the existing one for this package
		boolean ret = true;
		// Example: a package with no row makes moveToFirst false, so insert runs and -1 means
		// failure; a second call for the same package finds that row and updates it instead.
		Cursor cur = getReadableDatabase().query(TABLE_INSTALLED_APP_NAME, null, "package_name=?", new String[] {String.valueOf(dataApp.fPackageName)}, null, null,null);
		if(!cur.moveToFirst()) {
			if (getWritableDatabase().insert(TABLE_INSTALLED_APP_NAME, null, initialValues) == -1) {
				ret = false;
			}
		} else {
			if (getWritableDatabase().update(TABLE_INSTALLED_APP_NAME, initialValues, "package_name=?", new String[] {dataApp.fPackageName}) <= 0) {
				ret = false;
			}
		}
		cur.close();

		return ret;
	}

	/**
	 * Archive counterpart of cacheInstalledApp, with the same lookup-then-insert-or-update flow on
	 * package_name; fLabel must not be null.
	 */
	public boolean cacheArchive(DataArchive archiveData) {
		ContentValues initialValues = new ContentValues();
		initialValues.put("label", archiveData.fLabel.toString());
		initialValues.put("package_name", archiveData.fPackageName);
		initialValues.put("url_string", archiveData.fURLString);
		initialValues.put("is_installed", archiveData.fIsInstalled);
		initialValues.put("created_ts", archiveData.fDate);
		initialValues.put("is_only_market", archiveData.fOnlyMarket);
		initialValues.put("versions", archiveData.fVersions);
		initialValues.put("icon_path", archiveData.fIconPath);
		initialValues.put("path", archiveData.fPath);

		// insert a new row or update the existing one for this package
		boolean ret = true;
		Cursor cur = getReadableDatabase().query(TABLE_ARCHIVE_NAME, null, "package_name=?", new String[] {String.valueOf(archiveData.fPackageName)}, null, null,null);
		if(!cur.moveToFirst()) {
			if (getWritableDatabase().insert(TABLE_ARCHIVE_NAME, null, initialValues) == -1) {
				ret = false;
			}
		} else {
			if (getWritableDatabase().update(TABLE_ARCHIVE_NAME, initialValues, "package_name=?", new String[] {archiveData.fPackageName}) <= 0) {
				ret = false;
			}
		}
		cur.close();
		return ret;
	}

	/**
	 * Marks this package's archive row as not installed (stored as 0); when no row matches,
	 * nothing changes and no error is reported.
	 */
	public void setUninstalledArchive(String app_pack_name) { //is_installed
		ContentValues initialValues = new ContentValues();
		initialValues.put("is_installed", false);
		getWritableDatabase().update(TABLE_ARCHIVE_NAME, initialValues, "package_name=?", new String[] {app_pack_name});
	}
	
	/**
	 * Overwrites only the versions count of one package's row; every other column keeps its value.
	 */
	public void setVersionsArchive(String app_pack_name, int versions) {
		ContentValues initialValues = new ContentValues();
		initialValues.put("versions", versions);
		getWritableDatabase().update(TABLE_ARCHIVE_NAME, initialValues, "package_name=?", new String[] {app_pack_name});
	}
	
	/**
	 * Rebuilds every cached installed app in table order; an empty table gives an empty list,
	 * because the cursor is already after the last row.
	 */
	public List<DataApp> getCachedInstalledApps() {
		List<DataApp> ret = new ArrayList<DataApp>();
		DateFormat dateformater = DateFormat.getDateInstance();
		Cursor cur = this.getReadableDatabase().query(TABLE_INSTALLED_APP_NAME, null, null, null, null, null, null);
		
		cur.moveToFirst();
		while(!cur.isAfterLast()) {
			DataApp dataApp = new DataApp();
			dataApp.fLabel = cur.getString(1);
			dataApp.fPackageName = cur.getString(2);
			dataApp.fClassName = cur.getString(3);
			dataApp.fVersionCode = cur.getInt(4);
			dataApp.fVersionName = cur.getString(5);
			dataApp.fProtected = cur.getInt(6) == 1;
			dataApp.fAdMob = cur.getInt(7) == 1;
			dataApp.fApp2SD = cur.getInt(8);
			dataApp.fHasServices = cur.getInt(9) == 1;
			dataApp.fIsBackuped = cur.getInt(10) == 1;
			// createFromPath returns null when the cached icon file is missing or unreadable, and
			// that null starts the fallback below.
			dataApp.fIcon = Drawable.createFromPath(cur.getString(11));

			// cached icon missing: load it from the package manager and cache it again
			if(dataApp.fIcon == null) {
				PackageManager fPackManager = MonsterApplication.getAppContext().getPackageManager();
				try {
					dataApp.fIcon = fPackManager.getApplicationIcon(dataApp.fPackageName);
					dataApp.fIconPath = StorageOptions.getIconCachePathForApp(MonsterApplication.getAppContext(), dataApp);
					dataApp.backupIcon(dataApp.fIconPath);
					// Unlike cacheInstalledApp, which restores the earlier value, this path sets
					// fTmpBackupState to 0 after the icon is written.
					dataApp.fTmpBackupState = 0;
				} catch (PackageManager.NameNotFoundException e) {
					// A package that is no longer on the device is still returned, with a null
					// icon.
					e.printStackTrace();
				}
			}
			
			dataApp.fFilePath = cur.getString(12);
			dataApp.fSize = cur.getLong(13);
			dataApp.fSizeText = FileUtils.formatSize(dataApp.fSize);
			dataApp.fLastModDate = cur.getLong(14);
			// DateFormat.format gets a Number here, so fLastModDate is read as milliseconds since
			// the epoch in the default locale's date style.
			dataApp.fLastModDateStr = dateformater.format(dataApp.fLastModDate);
			
			ret.add(dataApp);
			cur.moveToNext();
		}
		
		cur.close();
		return ret;
	}
	
	/**
	 * Returns all archive rows grouped by package_name; since that column is unique, each group
	 * holds one row.
	 */
	public List<DataArchive> getArchives() {
		List<DataArchive> ret = new ArrayList<DataArchive>();
		DateFormat dateformater = DateFormat.getDateInstance();
		Cursor cur = this.getReadableDatabase().query(TABLE_ARCHIVE_NAME, null, null, null, "package_name", null, null);
		
		cur.moveToFirst();
		while(!cur.isAfterLast()) {
			DataArchive archive = new DataArchive();
			archive.fLabel = cur.getString(1);
			archive.fPackageName = cur.getString(2);
			archive.fURLString = cur.getString(3);
			archive.fIsInstalled = cur.getInt(4) == 1;
			archive.fDate = cur.getLong(5);
			archive.fDateStr = dateformater.format(archive.fDate);
			archive.fOnlyMarket = cur.getInt(6) == 1;
			archive.fVersions = cur.getInt(7);
			archive.fIconPath = cur.getString(8);
			// fIconPath and fIcon come from the same column; a missing icon file leaves fIcon
			// null.
			archive.fIcon = Drawable.createFromPath(cur.getString(8));
			archive.fPath = cur.getString(9);
			
			ret.add(archive);
			cur.moveToNext();
		}

		cur.close();
		// Closes the helper's database after reading; the next getReadableDatabase or
		// getWritableDatabase call opens it again.
		this.close();
		return ret;
	}
	
	/**
	 * Removes this package's archive row; an unknown package deletes nothing.
	 */
	public boolean deleteArchive(String app_pack_name) {
		String sql = "DELETE FROM " + TABLE_ARCHIVE_NAME + " WHERE package_name=?";
		getWritableDatabase().execSQL(sql, new Object[] {String.valueOf(app_pack_name)});
		return false;
	}
	
	/**
	 * Removes this package's installed-app row; an unknown package deletes nothing.
	 */
	public boolean deleteApp(String app_pack_name) {
		String sql = "DELETE FROM " + TABLE_INSTALLED_APP_NAME + " WHERE package_name=?";
		getWritableDatabase().execSQL(sql, new Object[] {String.valueOf(app_pack_name)});
		return false;
	}
	
	//CONSTRUCTOR
	public MonsterStorage(Context context) {
		// Only records the name and version; the file is created or opened on the first
		// getReadableDatabase or getWritableDatabase call.
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs once, when the database file is first created, inside the transaction
		// SQLiteOpenHelper opens for it.
		db.execSQL(CREATE_TABLE_INSTALLED_APP);
		db.execSQL(CREATE_TABLE_ARCHIVE);
	}

	/**
	 * Called only when DB_VERSION is raised above the version stored in the file; it leaves both
	 * tables as they are.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Empties both tables but keeps their schema and, unlike the two single-table clear methods,
	 * leaves the database open; AUTOINCREMENT ids keep counting from where they stopped.
	 */
	public void clear() {
		String sql = "DELETE FROM " + TABLE_ARCHIVE_NAME;
		getWritableDatabase().execSQL(sql);
		sql = "DELETE FROM " + TABLE_INSTALLED_APP_NAME;
		getWritableDatabase().execSQL(sql);
	}
	
	public void clearInstalledApps() {
		String sql = "DELETE FROM " + TABLE_INSTALLED_APP_NAME;
		getWritableDatabase().execSQL(sql);
		this.close();
	}
	
	public void clearArchives() {
		String sql = "DELETE FROM " + TABLE_ARCHIVE_NAME;
		getWritableDatabase().execSQL(sql);
		this.close();
	}
}
