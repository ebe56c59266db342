/*
 * Caches the icon and nine text views of an app row, so a recycled row needs no findViewById.
 */
package com.wellanix.libs.appmonster.viewholders;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Views of one list row, kept as the row's tag.
 */
public class ViewHolderApp {
	public ImageView icon;
	public TextView name, version, admob, isprotected, backup_state, date, app2sd, size, has_services;
}
