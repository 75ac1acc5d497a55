/*
 * Checks whether the token and secret saved in shared preferences still work: it builds a
 * twitter4j client with the app's consumer key and makes one account-settings call. Any
 * TwitterException counts as not authenticated. The call goes over the network and blocks its
 * caller.
 */
package com.twitter;

import android.content.SharedPreferences;

import com.util.GlobalUtil;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.http.AccessToken;

public class TwitterUtils {

  public static boolean isAuthenticated() {
    
    SharedPreferences prefs = GlobalUtil.getSharedPreferences();

    String token = prefs.getString("oauth_token", "");
    String secret = prefs.getString("oauth_token_secret", "");

    AccessToken accessToken = new AccessToken(token, secret);
    Twitter twitter = new TwitterFactory().getInstance();
    twitter.setOAuthConsumer(GlobalUtil.CONSUMER_KEY, GlobalUtil.CONSUMER_SECRET);
    twitter.setOAuthAccessToken(accessToken);
    boolean authed = false;
    try {
      twitter.getAccountSettings();
      authed = true;
    } catch(TwitterException e) {
    }
    return authed;
  }
}
