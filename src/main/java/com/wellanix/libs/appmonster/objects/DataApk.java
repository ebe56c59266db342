/*
 * Bare public-field holder pairing a file path and name with an icon.
 */
package com.wellanix.libs.appmonster.objects;

import android.graphics.drawable.Drawable;

public class DataApk {
	public String fPath;
	public String fName;
	public Drawable fIcon;
}
