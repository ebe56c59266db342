/*
 * Forwards package broadcasts to the base receiver: it sets the inherited context, the
 * AppManagerPro class and the icon, then passes the package name to handleApp or handleRemovedApp.
 */
package com.wellanix.appmanagerpro;

import android.content.Context;
import android.content.Intent;

import com.wellanix.libs.appmonster.PackageAddedReceiver;

/**
 * The manifest's receiver for installed and removed packages.
 */
public class PackageAdded extends PackageAddedReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		mContext = context;
		mIntent = AppManagerPro.class;
		mIcon = R.drawable.icon_pro;
		String packageName = intent.getData().getEncodedSchemeSpecificPart();
		// A removal flagged EXTRA_REPLACING belongs to an update and is ignored.
		if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
			handleApp(packageName);
		} else if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())
				&& !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
			handleRemovedApp(packageName);
		}
	}
}
