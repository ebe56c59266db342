/*
 * Forwards session starts, session ends and named events to the Flurry analytics agent, and each
 * call is guarded by the static mIsFlurryOn switch. That switch starts false and nothing in this
 * class sets it, so every method returns without calling the agent. start and end bracket one
 * session for a given context.
 */
package com.wellanix.libs.appmonster.utils;

import android.content.Context;

import com.flurry.android.FlurryAgent;
import com.wellanix.libs.appmonster.MonsterApplication;

import java.util.HashMap;

public class Statistic {
	private static boolean mIsFlurryOn = false;
	
	/**
	 * Picks the agent key by the running package name, one per edition; any other package name
	 * keeps the initial value.
	 */
	public static void start(Context ctx) {
		if(mIsFlurryOn == true) {
			String flurryKey = "";
			if(MonsterApplication.getAppContext().getPackageName().equals("com.wellanix.appmanagerpro")) {
				flurryKey = "YOUR_FLURRY_KEY_PRO";
			} else if(MonsterApplication.getAppContext().getPackageName().equals("com.wellanix.appmanagerpro.trial")) {
				flurryKey = "YOUR_FLURRY_KEY_TRIAL";
			} else if(MonsterApplication.getAppContext().getPackageName().equals("de.android_telefonie.appmanager")) {
				flurryKey = "YOUR_FLURRY_KEY_FREE";
			}
			FlurryAgent.onStartSession(ctx, flurryKey);
		}
	}
	
	public static void end(Context ctx) {
		if(mIsFlurryOn == true) {
			FlurryAgent.onEndSession(ctx);
		}
	}
	
	public static void log(String main) {
		if(mIsFlurryOn == true) {
			FlurryAgent.logEvent(main);
		}
	}
	
	/**
	 * Wraps sub in a one-entry map under the key "param" before logging the event.
	 */
	public static void log(String main, String sub) {
		if(mIsFlurryOn == true) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("param", sub);
			FlurryAgent.logEvent(main, map);
		}
	}
	
	public static void log(String main, HashMap<String, String> params) {
		if(mIsFlurryOn == true) {
			FlurryAgent.logEvent(main, params);
		}
	}
}
