/*
 * Plain mutable holder for one package's display, version, size and install details, with no
 * behaviour.
 */
package com.wellanix.libs.appmonster.objects;

import android.graphics.drawable.Drawable;

public class ApkResource {
	public Drawable fIcon;
	public CharSequence fLabel;
	public String fPackageName;
	public int fVersionCode;
	public String fVersionName;
	public String fSizeText;

	public boolean fIsInstalled;
	public int fFileHash;
}
