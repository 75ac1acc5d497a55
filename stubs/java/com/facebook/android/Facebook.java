package com.facebook.android;

import java.io.IOException;
import java.net.MalformedURLException;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/*
 * Stand-in for the Facebook Android SDK's Facebook session (2011 API), no network: authorize()
 * answers as a stand-in user who accepts (an access token is set and the listener's onComplete
 * gets it, on the main thread, as after the real log-in dialog), request("me") returns that
 * user's Graph data while the session is valid, logout() ends the session.
 */
public class Facebook {

	private static final String TOKEN = "access_token";

	// the stand-in Facebook user
	private static final String USER_ID = "100000000000001";
	private static final String USER_FIRST_NAME = "Pat";
	private static final String USER_LAST_NAME = "Jones";

	private String mAppId;
	private String mAccessToken = null;
	private long mAccessExpires = 0;

	public Facebook(String appId) {
		mAppId = appId;
	}

	public void authorize(Activity activity, String[] permissions, final DialogListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				setAccessToken("standin-" + mAppId + "-" + USER_ID);
				setAccessExpires(0);
				Bundle values = new Bundle();
				values.putString(TOKEN, mAccessToken);
				listener.onComplete(values);
			}
		});
	}

	/*
	 * The stand-in answers in authorize() itself, so there is no activity result to handle
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	/*
	 * Graph API request; only "me" is known
	 */
	public String request(String graphPath) throws MalformedURLException, IOException {
		if (!isSessionValid()) {
			return "{\"error\":{\"type\":\"OAuthException\",\"message\":\"An active access token must be used to query information about the current user.\"}}";
		}
		if (!"me".equals(graphPath)) {
			return "{\"error\":{\"type\":\"GraphMethodException\",\"message\":\"Unsupported get request.\"}}";
		}
		return "{\"id\":\"" + USER_ID + "\",\"name\":\"" + USER_FIRST_NAME + " " + USER_LAST_NAME
				+ "\",\"first_name\":\"" + USER_FIRST_NAME + "\",\"last_name\":\"" + USER_LAST_NAME + "\"}";
	}

	public String logout(Context context) throws MalformedURLException, IOException {
		// Unlike the SDK, which also expires the session on Facebook's side and clears the WebView
		// cookies, this only drops the local token.
		setAccessToken(null);
		setAccessExpires(0);
		return "true";
	}

	public boolean isSessionValid() {
		return mAccessToken != null && (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public void setAccessToken(String token) {
		mAccessToken = token;
	}

	public void setAccessExpires(long time) {
		mAccessExpires = time;
	}

	public static interface DialogListener {

		public void onComplete(Bundle values);

		public void onFacebookError(FacebookError e);

		public void onError(DialogError e);

		public void onCancel();
	}
}
