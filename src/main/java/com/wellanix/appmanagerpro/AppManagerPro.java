/*
 * Launcher activity that, after the base onCreate, opens the AppManager list and finishes itself,
 * so Back from the list leaves the app instead of returning here.
 */
package com.wellanix.appmanagerpro;

import android.content.Intent;
import android.os.Bundle;

import com.wellanix.libs.appmonster.MainActivity;

/**
 * The launcher: opens the app list and closes itself.
 */
public class AppManagerPro extends MainActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startAppList();
	}

	@Override
	protected int getAppNameResId() {
		return R.string.app_name_pro;
	}

	@Override
	protected void startAppList() {
		startActivity(new Intent(this, AppManager.class));
		finish();
	}
}
