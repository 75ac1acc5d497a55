/*
 * Each call only writes a debug log line, and onStartSession ignores its apiKey.
 */
package com.flurry.android;

import java.util.Map;

import android.content.Context;
import android.util.Log;

/*
 * Stand-in for the Flurry Analytics agent: sessions and events are only logged, nothing is sent
 */
public class FlurryAgent {
	private static final String LOG_TAG = "FlurryAgent";

	public static void onStartSession(Context context, String apiKey) {
		Log.d(LOG_TAG, "start session " + context.getClass().getSimpleName());
	}

	public static void onEndSession(Context context) {
		Log.d(LOG_TAG, "end session " + context.getClass().getSimpleName());
	}

	public static void logEvent(String eventId) {
		Log.d(LOG_TAG, "event " + eventId);
	}

	public static void logEvent(String eventId, Map<String, String> parameters) {
		Log.d(LOG_TAG, "event " + eventId + " " + parameters);
	}

	public static void setUserId(String userId) {
		Log.d(LOG_TAG, "user " + userId);
	}
}
