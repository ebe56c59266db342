/*
 * Adapts the library's app list screen to this edition: it supplies the name and icon resources,
 * opens this package's Preferences and Archive screens, and runs the LibraryProvider check in
 * modes "store" and "prepare".
 */
package com.wellanix.appmanagerpro;

import android.content.Intent;

import com.wellanix.appmanagerpro.lib.LibraryProvider;
import com.wellanix.libs.appmonster.AppMonster;

/**
 * The app list of the Pro edition.
 */
public class AppManager extends AppMonster {

	@Override
	protected int getAppNameResId() {
		return R.string.app_name_pro;
	}

	@Override
	protected int getAppIconResId() {
		return R.drawable.icon_pro;
	}

	@Override
	protected void showPreferences() {
		startActivity(new Intent(this, Preferences.class));
	}

	@Override
	protected void startBackupList() {
		startActivity(new Intent(this, Archive.class));
	}

	@Override
	public boolean storeLoad() {
		LibraryInterface library = new LibraryProvider();
		library.showToast(this, "store");
		// The result is true whatever the check did.
		return true;
	}

	@Override
	public void prepareLoad() {
		LibraryInterface library = new LibraryProvider();
		library.showToast(this, "prepare");
	}
}
