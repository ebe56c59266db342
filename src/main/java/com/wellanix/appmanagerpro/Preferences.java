/*
 * Settings screen built entirely from the preferences XML after the base onCreate; it adds no
 * handling of its own.
 */
package com.wellanix.appmanagerpro;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen; its entries and the screens they open are in res/xml/preferences.xml.
 */
public class Preferences extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
