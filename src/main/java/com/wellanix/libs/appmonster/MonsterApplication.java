/*
 * Keeps the Application instance in a static field once the process starts; getAppContext returns
 * null if called before onCreate has run.
 */
package com.wellanix.libs.appmonster;

import android.app.Application;
import android.content.Context;

/**
 * The manifest's Application; gives code without a Context of its own the application context.
 */
public class MonsterApplication extends Application {
	private static Context sContext;

	@Override
	public void onCreate() {
		super.onCreate();
		sContext = this;
	}

	public static Context getAppContext() {
		return sContext;
	}
}
