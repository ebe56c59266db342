/*
 * Caches the six text views of one version row.
 */
package com.wellanix.libs.appmonster.viewholders;

import android.widget.TextView;

/**
 * Views of one list row, kept as the row's tag.
 */
public class ViewHolderVersion {
	public TextView name, code, date, size, keepMark, installedMark;
}
