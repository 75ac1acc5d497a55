package com.twitter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.evverel.R;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;

/*
 * Gets a request token and opens the authorise page in the browser; the page
 * sends the user back to PrepareRequestTokenActivity through CALLBACK_URL
 */
public class OAuthRequestTokenTask extends AsyncTask<Void, Void, Boolean> {
	public static final String CALLBACK_URL = "x-evverel-oauth-twitter://callback";

	final String TAG = getClass().getName();
	private Context context;
	private OAuthProvider provider;
	private OAuthConsumer consumer;

	public OAuthRequestTokenTask(Context context, OAuthConsumer consumer, OAuthProvider provider) {
		this.context = context;
		this.consumer = consumer;
		this.provider = provider;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			Log.i(TAG, "Retrieving request token");
			// This is a network call, so it must stay in doInBackground; the returned URL is the
			// authorise page.
			final String url = provider.retrieveRequestToken(consumer, CALLBACK_URL);
			Log.i(TAG, "Opening the authorise URL: " + url);
			// NO_HISTORY keeps the browser page off the back stack once the user is sent back.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
					| Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_FROM_BACKGROUND);
			context.startActivity(intent);
		} catch (Exception e) {
			// Any failure, network or signing, becomes false instead of an exception.
			Log.e(TAG, "Error retrieving the request token", e);
			return false;
		}
		return true;
	}

	@Override
	protected void onPostExecute(Boolean opened) {
		// without a request token there is no authorise page to come back from
		if (!opened) {
			// The cast below requires the task to be created with an Activity as its context.
			Toast.makeText(context, R.string.networkErrorOccurred, Toast.LENGTH_LONG).show();
			((Activity) context).finish();
		}
	}
}
