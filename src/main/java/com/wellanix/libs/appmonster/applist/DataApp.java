/*
 * Describes one installed app and backs it up. The main constructor reads label, icon, APK path,
 * version, size, ad and move-to-SD state and launcher activity from PackageManager and the file
 * system; the empty constructor leaves the fields for the caller to fill. backup writes the APK
 * (unless protected), an optional second APK copy, an icon PNG and a JSON info file to paths from
 * StorageOptions, then records a DataArchive in MonsterStorage. Each step updates fTmpBackupState,
 * which reports whether the last backup wrote something new, found everything in place, or failed.
 */
package com.wellanix.libs.appmonster.applist;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ScaleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.wellanix.libs.appmonster.archivelist.DataArchive;
import com.wellanix.libs.appmonster.cache.MonsterStorage;
import com.wellanix.libs.appmonster.utils.Common;
import com.wellanix.libs.appmonster.utils.FileUtils;
import com.wellanix.libs.appmonster.utils.StorageOptions;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DataApp {
	public long fLastModDate;
	public String fFilePath;
	public CharSequence fLabel;
	public CharSequence fSizeText;
	public String fPackageName;
	public Drawable fIcon;
	public String fClassName;
	public Long fSize = 0L;
	public Integer fVersionCode;
	public String fVersionName;
	/**
	 * Set when the APK can't be read or its path doesn't end in .apk; such apps get no APK copy,
	 * and their archive is marked market-only.
	 */
	public boolean fProtected = false;
	public boolean fAdMob = false;
	public Integer fApp2SD = APP2SD_NONE;
	public String fLastModDateStr;
	/**
	 * Result of the last backup call: 0 before any call, then one of the BACKUP_STATE constants.
	 */
	public int fTmpBackupState = 0;
	public static final int BACKUP_STATE_DONE = 1;
	public static final int BACKUP_STATE_FAILED = 2;
	public static final int BACKUP_STATE_EXISTS = 3;
	public boolean fHasServices = false;
	public String fIconPath;
	public boolean fIsBackuped;
	
	/**
	 * The numeric order matters: AppList's App2SD sort is descending, so movable apps come first.
	 */
	public static final int APP2SD_NONE = 1, APP2SD_ONSD = 2, APP2SD_CAN = 3;

	public DataApp(PackageInfo pack_info, PackageManager fPackManager, Context context) {
		DateFormat dateformater = DateFormat.getDateInstance();
		this.fLabel = pack_info.applicationInfo.loadLabel(fPackManager);
    	this.fPackageName = pack_info.packageName;
    	this.fIcon = pack_info.applicationInfo.loadIcon(fPackManager);
    	this.fIcon = new ScaleDrawable(this.fIcon, 0, 40.0f, 40.0f).getDrawable();
    	this.fFilePath = pack_info.applicationInfo.publicSourceDir.equals(pack_info.applicationInfo.sourceDir) ?
				        	pack_info.applicationInfo.publicSourceDir : pack_info.applicationInfo.sourceDir;
		this.fVersionCode = pack_info.versionCode;
		this.fVersionName = pack_info.versionName;
		// When services is null, fHasServices keeps its false default.
		if (pack_info.services != null)
			this.fHasServices = pack_info.services.length > 0;
		File tmpFile = new File(this.fFilePath);
		this.fLastModDate = tmpFile.lastModified();
		this.fLastModDateStr = dateformater.format(this.fLastModDate);
		if (!tmpFile.canRead())
    		this.fProtected = true;
    	else if (!this.fFilePath.toLowerCase().endsWith(".apk"))
    		this.fProtected = true;
     	else
     		this.fProtected = false;
		// Size is the APK plus the dalvik-cache dex file plus the data directory. File.length
		// gives 0 for a missing or unreadable file, so such parts add nothing. A 4 MB APK with a 1
		// MB dex file counts as 5 MB plus whatever getDirSize reports.
		long appSize = 0;
		File file;
		// apk
		appSize += tmpFile.length();
		// cache
		file = new File("/data/dalvik-cache/data@app@"+this.fPackageName+".apk@classes.dex");
		appSize += file.length();
		// data
		file = new File("/data/data/" + this.fPackageName);
		appSize += FileUtils.getDirSize(file);
		this.fSize = appSize;
		this.fSizeText = FileUtils.formatSize(this.fSize);
		try {
			ApplicationInfo app_info = fPackManager.getApplicationInfo(this.fPackageName, PackageManager.GET_META_DATA);
			Bundle md = app_info.metaData;
			if (md != null) {
				// An app counts as carrying ads if its manifest meta-data has ADMOB_PUBLISHER_ID
				// or, failing that, if it declares the ad activity checked below.
				this.fAdMob = md.containsKey("ADMOB_PUBLISHER_ID");
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (!this.fAdMob) {
			try {
				PackageInfo pack = fPackManager.getPackageInfo(this.fPackageName, PackageManager.GET_ACTIVITIES);
				// Any failure here, including a package with no activities, is swallowed and
				// leaves fAdMob false.
				for (ActivityInfo info : pack.activities) {
					if (info.name.equalsIgnoreCase("com.google.ads.AdActivity")) {
						this.fAdMob = true;
						break;
					}
				}
			} catch (Exception e) {
			}
		}
		
		// Below API 8, fApp2SD stays APP2SD_NONE.
		if (android.os.Build.VERSION.SDK_INT >= 8) {
			this.fApp2SD = Common.canBeMoved(context, this.fPackageName);
		}
		
		Intent i = new Intent(Intent.ACTION_MAIN, null);
		i.addCategory(Intent.CATEGORY_LAUNCHER);
		// Scans every launcher activity on the device for this package's first one; fClassName
		// stays null for apps without one.
		List<ResolveInfo> resolveList = fPackManager.queryIntentActivities(i, 0);
		for(ResolveInfo resolve_info : resolveList){
			if (this.fPackageName.equalsIgnoreCase(resolve_info.activityInfo.applicationInfo.packageName)) {
				this.fClassName = resolve_info.activityInfo.name;
				// When the app label is just the package name, the launcher activity's label is
				// used instead.
				if (this.fLabel.equals(this.fPackageName)) {
					this.fLabel = resolve_info.loadLabel(fPackManager);
				}
				break;
			}
		}
	}

	public DataApp() {
	}
	
	public boolean backup(Context context) {
		// Starts as failed, so any early return leaves BACKUP_STATE_FAILED.
		this.fTmpBackupState = DataApp.BACKUP_STATE_FAILED;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean cleanUp = prefs.getBoolean("pref_cleanup_versions", false);
		boolean osBackup = prefs.getBoolean("pref_os_backup", false);
		
		// Free builds keep two versions. Otherwise the preference is parsed with 0 as the default,
		// and Integer.valueOf throws on a non-numeric value.
		int maxVer = Common.weOnFree(context) ? 2 : Integer.valueOf(prefs.getString("pref_max_versions", "0"));
		
		String iconPath = StorageOptions.getIconPathForAppBackup(context, this),
			   apkPath = null,
			   jsonPath = StorageOptions.getJSONPathForAppBackup(context, this);
		if (!this.fProtected) {
			apkPath = StorageOptions.getAPKPathForAppVersionBackup(context, this);

			File destFile = new File(apkPath);
			// mkdirs returns false when the folder already exists, so this fails only if the
			// folder still doesn't exist afterwards.
			if (!destFile.getParentFile().mkdirs() && !destFile.getParentFile().exists()) {
				this.fTmpBackupState = DataApp.BACKUP_STATE_FAILED;
				return false;
			}
			// An existing versioned APK is not copied again; setBackupExists records that without
			// lowering a DONE state.
			if (!destFile.exists()) {
				if (!FileUtils.backupApp(this, destFile, cleanUp, maxVer)) {
					this.fTmpBackupState = DataApp.BACKUP_STATE_FAILED;
					return false;
				}
				else
					this.fTmpBackupState = DataApp.BACKUP_STATE_DONE;
			}
			else
				this.setBackupExists();
			// The optional second copy goes to getOSAPKPathForAppVersionBackup and follows the
			// same exists-or-copy rule.
			if (osBackup) {
				String osAPKPath = StorageOptions.getOSAPKPathForAppVersionBackup(context, this);
				File fileToSave = new File(osAPKPath);
				if (!fileToSave.exists()) {
					if (!FileUtils.copyFile(new File(this.fFilePath), fileToSave)) {
						this.fTmpBackupState = DataApp.BACKUP_STATE_FAILED;
						return false;
					}	
					else
						this.fTmpBackupState = DataApp.BACKUP_STATE_DONE;
				}
				else
					this.setBackupExists();
			}
		}
		// Icon and JSON are written for protected apps too, so a market-only archive still has
		// them.
		boolean res = this.backupIcon(iconPath);
		if (!res) {
			this.fTmpBackupState = DataApp.BACKUP_STATE_FAILED;
			return false;
		}
		res = this.backupInfoToJSON(jsonPath);
		if (!res) {
			this.fTmpBackupState = DataApp.BACKUP_STATE_FAILED;
			return false;
		}
		MonsterStorage cache = new MonsterStorage(context);
		DataArchive arch = new DataArchive();
		arch.fPackageName = this.fPackageName;
		// Null for protected apps, since no APK was copied.
		arch.fPath = apkPath;
		arch.fLabel = this.fLabel.toString();
		arch.fURLString = Common.getMarketLinkForApp(this.fPackageName);
		arch.fDate = System.currentTimeMillis();
		arch.fIconPath = iconPath;
		arch.fIsInstalled = true;
		arch.fOnlyMarket = this.fProtected;
	
		arch.fVersions = arch.calcVersions(context);
		res = cache.cacheArchive(arch);
		cache.close();
		if (!res)
			this.fTmpBackupState = DataApp.BACKUP_STATE_FAILED;
		// Trace: a new APK sets DONE, and an existing icon and JSON then keep it DONE; if every
		// file already existed, the state moves from FAILED to EXISTS.
		return res;
	}

	/**
	 * Never overwrites DONE, so one newly written file keeps the whole run reported as DONE.
	 */
	private void setBackupExists() {
		if (this.fTmpBackupState != DataApp.BACKUP_STATE_DONE)
			this.fTmpBackupState = DataApp.BACKUP_STATE_EXISTS;
	}

	public boolean backupInfoToJSON(String fullPath) {
		boolean result = false;
		File jsonFile = new File(fullPath);
		// An existing info file is left as it is and counts as success.
		if (jsonFile.exists()) {
			this.setBackupExists();
			return true;
		}
		JSONObject appObj = new JSONObject();
		try {
			appObj.put("PARAM_APP_LABEL", this.fLabel);
			appObj.put("PARAM_URL", Common.getMarketLinkForApp(this.fPackageName));
			appObj.put("PARAM_DATE", System.currentTimeMillis());
			appObj.put("PARAM_ONLY_MARKET", this.fProtected);
	
			Writer jsonout = null;
	        try
	        {
	            jsonout = new OutputStreamWriter(new FileOutputStream(fullPath));
	            // toString(1) indents nested JSON by one space per level.
	            jsonout.write(appObj.toString(1));			
	            result = true;
	        }
	        catch (Exception e)
	        {
	            e.printStackTrace();
	        }
	        finally
	        {
	            if (jsonout != null)
	            {
	                try
	                {
	                    jsonout.flush();
	                    jsonout.close();	
	                }
	                catch (IOException e)
	                {
	                    e.printStackTrace();
	                }
	            }
	        }
			
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
		if (result)
			this.fTmpBackupState = DataApp.BACKUP_STATE_DONE;
		return result;
	}


	public boolean backupIcon(String iconFileName) {
		File iconFile = new File(iconFileName);
		if (!iconFile.getParentFile().mkdirs() && !iconFile.getParentFile().exists()) {
			return false;
		}
		else if (iconFile.exists()) {
			this.setBackupExists();
			return true;
		}
		boolean result = false;
		try {
			FileOutputStream out = new FileOutputStream(iconFile);
			// A BitmapDrawable is saved straight from its bitmap; any other drawable is first
			// drawn onto a new ARGB_8888 bitmap of its intrinsic size. PNG is lossless, so the
			// quality value 100 has no effect.
			if (this.fIcon instanceof BitmapDrawable)
				((BitmapDrawable)this.fIcon).getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
			else {
				Bitmap bitmap = Bitmap.createBitmap(this.fIcon.getIntrinsicWidth(), 
						this.fIcon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		        Canvas canvas = new Canvas(bitmap); 
		        this.fIcon.draw(canvas);
		        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		    try {
				out.flush();
				out.close();
		    	result = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		if (result)
			this.fTmpBackupState = DataApp.BACKUP_STATE_DONE;
		return result;
	}

	public Intent getDetailsIntent() {
		final int apiLevel = Build.VERSION.SDK_INT;
		Intent details = null;
		// Each API range uses the settings entry point it supports: an InstalledAppDetails extra
		// named com.android.settings.ApplicationPkgName below 8, the extra pkg at 8, and from 9 on
		// the public ACTION_APPLICATION_DETAILS_SETTINGS with a package: URI.
		if(apiLevel < 8) {
		    details = new Intent(Intent.ACTION_VIEW, Uri.parse(fPackageName));
		    details.putExtra("com.android.settings.ApplicationPkgName", fPackageName);
		    ComponentName c2 = new ComponentName("com.android.settings","com.android.settings.InstalledAppDetails");
		    details.setComponent(c2);
		}
		else if(apiLevel >= 8 && apiLevel < 9) {
		    details = new Intent(Intent.ACTION_VIEW, Uri.parse(fPackageName));
		    details.putExtra("pkg", fPackageName);
		    ComponentName c2 = new ComponentName("com.android.settings","com.android.settings.InstalledAppDetails");
		    details.setComponent(c2);
		}
		else if (apiLevel >= 9) {  // 2.3 and above
		    details = new Intent();
		    details.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		    details.setData(Uri.fromParts("package", fPackageName, null));
		}
		return details;
	}

	public boolean hasBackups(Context context) {
		File folder = new File(StorageOptions.getVersionsPathForBackup(context, this.fPackageName));
		// Only the folder's existence is checked, so an empty versions folder still counts as
		// having backups.
		return folder.exists();
	}

}
