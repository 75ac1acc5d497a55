package com.facebook;

import android.util.Log;

/*
 * Facebook authentication events; nothing listens to them, so they are only logged
 */
public class SessionEvents {
	private static final String LOG_TAG = "SessionEvents";

	/**
	 * Only logs; string concatenation turns a null error into the text "null".
	 */
	public static void onLoginError(String error) {
		Log.w(LOG_TAG, "Facebook login error: " + error);
	}
}
