/*
 * Shows a titleless search dialog from a caller-given layout, which must contain et_search and
 * iv_search.
 */
package com.wellanix.libs.appmonster.utils;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.wellanix.libs.appmonster.R;

/**
 * Small pieces of UI shared by the list screens.
 */
public class UIParts {

	/**
	 * Shows the search popup; a tap on its search icon hands the typed text to the searcher and
	 * closes it.
	 */
	public static void showSearchPopup(Activity activity, int layout, final IPopupSearcher searcher) {
		final Dialog popup = new Dialog(activity);
		popup.requestWindowFeature(Window.FEATURE_NO_TITLE);
		popup.setContentView(layout);
		// A tap outside closes the popup without calling the searcher.
		popup.setCanceledOnTouchOutside(true);
		final EditText text = (EditText) popup.findViewById(R.id.et_search);
		popup.findViewById(R.id.iv_search).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Dismissed first, so the popup is gone before the searcher changes the list.
				popup.dismiss();
				searcher.search(text.getText().toString());
			}
		});
		popup.show();
	}
}
