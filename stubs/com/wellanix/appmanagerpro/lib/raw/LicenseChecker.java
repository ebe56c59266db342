package com.wellanix.appmanagerpro.lib.raw;

import android.content.Context;

/**
 * Stand-in for the licensing library's checker: there is no licence server here, so every check
 * is refused as not licensed (817).
 */
public class LicenseChecker {
	public static final int NOT_LICENSED = 817;

	public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey) {
	}

	public void checkAccess(LicenseCheckerCallback callback) {
		// Refuses at once, ignoring policy and key; the library's checker consults its policy and
		// the licence server instead.
		callback.dontAllow(NOT_LICENSED);
	}
}
