package com.flurry.android;

import android.content.Context;

import java.util.Map;

/**
 * Stand-in for the Flurry analytics agent: it sends nothing. The app's Statistic class keeps
 * every call switched off anyway.
 */
public final class FlurryAgent {
	/**
	 * Empty, unlike the library's agent, which starts a session here.
	 */
	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}

	public static void logEvent(String eventId) {
	}

	public static void logEvent(String eventId, Map<String, String> parameters) {
	}
}
