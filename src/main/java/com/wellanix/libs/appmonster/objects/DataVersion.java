/*
 * Describes one stored version of an app and freezes or unfreezes it by renaming its file between
 * the ".apk" and ".r.apk" endings. freeze and unFreeze first look for ".r." anywhere in the path
 * and return true without touching the file when it is already in the wanted state. Otherwise both
 * go through rename, which changes fPath only when the rename succeeds.
 */
package com.wellanix.libs.appmonster.objects;

import com.wellanix.libs.appmonster.utils.FileUtils;

import java.io.File;

public class DataVersion {
	public String fAppLabel;
	public String fName;
	public String fLastModDateStr;
	public String fSizeText;
	public String fPath;
	public Integer fCode;
	public Boolean fKeepMark;
	
	public boolean freeze() {
		if(fPath.contains(".r.")) {
			return true;
		}
		// Example: "a/b.apk" becomes "a/b.r.apk", and unFreeze turns it back into "a/b.apk".
		return rename(this.fPath.replace(".apk", ".r.apk"));
	}
	
	public boolean unFreeze() {
		if(!fPath.contains(".r.")) {
			return true;
		}
		return rename(this.fPath.replace(".r.apk", ".apk"));
	}

	/**
	 * fPath follows the file, so the version can be sent, installed or renamed back later.
	 */
	private boolean rename(String newPath) {
		boolean renamed = FileUtils.renameFile(new File(this.fPath), new File(newPath));
		if (renamed) {
			this.fPath = newPath;
		}
		return renamed;
	}
}
