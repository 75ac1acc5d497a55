/*
 * Runs the OAuth sign-in with Twitter through signpost: onCreate builds a consumer and provider
 * from the key, secret and endpoint URLs in GlobalUtil, then starts OAuthRequestTokenTask with
 * them. The browser callback comes back through onNewIntent, which saves the consumer's current
 * token and hands the callback URI to RetrieveAccessTokenTask before closing the screen. That task
 * swaps the verifier for an access token and stores token and secret in the shared preferences
 * that TwitterUtils reads. It then either asks for a login session or posts the credentials, as
 * the "login" extra chose. onNewIntent reuses the consumer and provider fields set in onCreate, so
 * it relies on this same activity instance getting the callback.
 */
package com.twitter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.evverel.Evverel;
import com.evverel.R;
import com.util.GlobalUtil;
import com.util.LoginUtil;
import com.util.NetworkUtil;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;

public class PrepareRequestTokenActivity extends Activity {
  final String TAG = getClass().getName();
  private Evverel mApplication;
  /**
   * Read from the "login" extra, false when absent; after the token exchange it picks session
   * login (true) or credential post (false).
   */
  private boolean loginWithTwitter;

  /**
   * Shared with both tasks, so the request token held here carries into the access-token step.
   */
  private OAuthConsumer consumer;
  private OAuthProvider provider;

  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    Intent i = getIntent();
    loginWithTwitter = i.getBooleanExtra("login", false);
    
    mApplication = (Evverel)getApplication();

    // A failure here is only logged, and the task below still starts with whatever the fields
    // hold.
    try {
      consumer = new CommonsHttpOAuthConsumer(GlobalUtil.CONSUMER_KEY, GlobalUtil.CONSUMER_SECRET);
      provider = new CommonsHttpOAuthProvider(GlobalUtil.TWITTER_REQUEST_TOKEN_URL,
          GlobalUtil.TWITTER_ACCESS_TOKEN_URL,
          GlobalUtil.TWITTER_AUTHORIZE_URL);
    } catch (Exception e) {
      Log.e(TAG, "Error creating consumer / provider",e);
    }

    Log.i(TAG, "Starting task to retrieve request token.");
    new OAuthRequestTokenTask(this,consumer,provider).execute();
  }

  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    SharedPreferences prefs = GlobalUtil.getSharedPreferences();
    Uri uri = intent.getData();
    // Only a URI with the custom callback scheme is handled; an intent without data, or with
    // another scheme, is ignored and the screen stays open.
    if (uri != null && uri.getScheme().equals("x-evverel-oauth-twitter")) {
      Log.i(TAG, "Callback received");
      Log.i(TAG, "Retrieving Access Token");
      SharedPreferences.Editor edit = prefs.edit();
      // This stores the request token; the task later overwrites the same key with the access
      // token.
      edit.putString("oauth_token", consumer.getToken());
      edit.commit();
      // The task is asynchronous, so finish() runs before the exchange ends; failure is shown
      // through the application context, not this activity.
      new RetrieveAccessTokenTask(this,consumer,provider,prefs).execute(uri);
      finish();
    }
  }
  
  public class RetrieveAccessTokenTask extends AsyncTask<Uri,Void,Boolean> {
    private SharedPreferences prefs;
    private OAuthProvider provider;
    private OAuthConsumer consumer;

    public RetrieveAccessTokenTask(Context context, OAuthConsumer consumer, OAuthProvider provider, SharedPreferences prefs) {
      this.consumer = consumer;
      this.provider = provider;
      this.prefs = prefs;
    }

    @Override
    protected Boolean doInBackground(Uri... params) {
      final Uri uri = params[0];
      // If the callback has no verifier parameter, null is passed to the provider.
      final String oauth_verifier = uri.getQueryParameter("oauth_verifier");
      try {
        provider.retrieveAccessToken(consumer, oauth_verifier);
        final SharedPreferences.Editor edit = prefs.edit();
        edit.putString("oauth_token", consumer.getToken());
        edit.putString("oauth_token_secret", consumer.getTokenSecret());
        edit.commit();
        // Reads the values back from preferences and sets them on the consumer, so consumer and
        // stored credentials match.
        String token = prefs.getString("oauth_token", "");
        String secret = prefs.getString("oauth_token_secret", "");
        consumer.setTokenWithSecret(token, secret);
        // Runs on the background thread; its own exceptions are caught inside it and don't make
        // the result false.
        executeAfterAccessTokenRetrieval();
        Log.i(TAG, "OAuth - Access Token Retrieved");
      } catch (Exception e) {
        Log.e(TAG, "OAuth - Access Token Retrieval Error", e);
        return false;
      }
      return true;
    }

    @Override
    protected void onPostExecute(Boolean retrieved) {
      // this screen has closed already: the user learns of the failure here
      if (!retrieved) {
        Toast.makeText(mApplication, R.string.networkErrorOccurred, Toast.LENGTH_LONG).show();
      }
    }

    /**
     * Marks Twitter as authorised globally before the follow-up call, and that flag stays set even
     * if the follow-up throws.
     */
    private void executeAfterAccessTokenRetrieval() {
      try {
        GlobalUtil.twitterAuthed = true;
        if(loginWithTwitter) {
          LoginUtil.requestSessionID(GlobalUtil.forTwitterActivity,null,PrepareRequestTokenActivity.this.mApplication,consumer.getToken(),consumer.getTokenSecret());
        }
        else {
          NetworkUtil.executeHTTPPost_twitter(consumer.getToken(),consumer.getTokenSecret());
        }
      }
      catch(Exception e) {
        e.printStackTrace();
      }
    }
  }

}
