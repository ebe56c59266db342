/*
 * Caches an archive row's icon, texts and marking checkbox, so recycled rows skip the lookups.
 */
package com.wellanix.libs.appmonster.viewholders;

import android.widget.ImageView;
import android.widget.TextView;
import android.widget.CheckBox;

/**
 * Views of one list row, kept as the row's tag.
 */
public class ViewHolderArchive {
	public ImageView icon;
	public TextView name, date, state, versions;
	public CheckBox mark;
}
