/*
 * Called by the screens with themselves and a mode, "store" or "prepare".
 */
package com.wellanix.appmanagerpro;

import android.content.Context;

/**
 * The licence check that the app's screens run; LibraryProvider implements it.
 */
public interface LibraryInterface {
	void showToast(Context caller, String mode);
}
