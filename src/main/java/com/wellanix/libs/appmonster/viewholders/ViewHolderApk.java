/*
 * Holds a row's icon and its name and path texts, looked up once per row.
 */
package com.wellanix.libs.appmonster.viewholders;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Views of one list row, kept as the row's tag.
 */
public class ViewHolderApk {
	public ImageView icon;
	public TextView name, path;
}
