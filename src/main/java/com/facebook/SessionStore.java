/*
 * Restores a saved Facebook access token and its expiry from private shared preferences into the
 * given Facebook object, then reports whether that session is valid.
 */
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.android.Facebook;

/*
 * Loads the saved Facebook session (the "facebook-session" prefs LoginUtil writes)
 */
public class SessionStore {
	private static final String TOKEN = "access_token";
	private static final String EXPIRES = "expires_in";
	private static final String KEY = "facebook-session";

	public static boolean restore(Facebook session, Context context) {
		SharedPreferences savedSession = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
		// Absent keys fall back to a null token and a zero expiry.
		session.setAccessToken(savedSession.getString(TOKEN, null));
		session.setAccessExpires(savedSession.getLong(EXPIRES, 0));
		return session.isSessionValid();
	}
}
