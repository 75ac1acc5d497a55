/*
 * Sends the app's HTTP requests, to its own server and to a few outside services, and hands back
 * the raw responses. Most methods follow one pattern. A URL template comes from
 * GlobalUtil.getURLForSection, placeholder words in it are swapped for arguments with
 * replaceFirst, and addSessionId appends the session. A fresh DefaultHttpClient runs the request
 * and a FlurryAgent event is logged. GET calls go through executeHTTPGet, which turns an
 * Unauthorized reply into a forced logout when the user is logged in and an Activity is given.
 * POST methods send form-encoded name/value pairs and signal failure in different ways: null,
 * "Exception", "", false, or a thrown exception. Shared static state is the application object set
 * by getSingletonObject, a cached places token and the last home-list response.
 */
package com.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.evverel.Evverel;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
* Utility class for all Network calls for Evverel Data Feed
**/
public class NetworkUtil {

	// define all instance variables
	private final static String LOG_TAG = "NETWORK";							// 'network' as log
	/**
	 * Created on the first getSingletonObject call and returned unchanged on every later call.
	 */
	private static NetworkUtil NetworkUtilObject;							// Singleton Object
	/**
	 * Static and written only by the constructor. checkNetworkStatus reads it, so
	 * getSingletonObject must have run first or that method throws a NullPointerException.
	 */
	private static Evverel mApplication;									// main application object
	/**
	 * Starts empty so the first executeHTTPGet_placesToken call asks the server. After that the
	 * fetched value is reused for as long as the class stays loaded.
	 */
	private static String placesToken = "";									// token obtained from server needed to request Facebook Nearby Places data.
	/**
	 * Written only by executeHTTPGet_homeDataOld, which stores each response it returns here; it
	 * stays null until that method succeeds.
	 */
	public static String homeData = null;

    /*
     * Return a Singleton object with default configuration.
     * If we have already created such class, we return a reference to the
     * existing object.
     **/
	private NetworkUtil(Evverel app) {
		// The application reference goes into a static field, so the static helpers can use it
		// without holding the instance.
		mApplication = app;
	}
	/**
	 * Synchronized so two threads racing on the first call cannot build two instances. The app
	 * argument only matters on that first call; later calls ignore it and keep the original
	 * application object.
	 */
	public synchronized static NetworkUtil getSingletonObject(Evverel app) {
		if (NetworkUtilObject == null) {
			NetworkUtilObject = new NetworkUtil(app);
		}
		return NetworkUtilObject;
	}

	/*
    * Override clone() to turn this class into a singleton pattern. We don't
    * want to 'copy' this object ....EVER !
    **/
	@Override
	public Object clone() throws CloneNotSupportedException {
		// Instead of returning the copy, we throw
		// CloneNotSupportedException when a caller of this object tries
		// to call clone().
		throw new CloneNotSupportedException();
	}

	/*
     * If we have internet, return true
     **/
	public static boolean checkNetworkStatus()
	{
		// The system ConnectivityManager is fetched through the stored application context.
		ConnectivityManager connMgr = (ConnectivityManager)  mApplication.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		// isAvailable means a connection of that type is possible, not that one is currently up. A
		// type the device lacks yields null from getNetworkInfo and counts as false. For example,
		// a device with no Wi-Fi but available mobile data returns true.
		return (mWifi != null && mWifi.isAvailable()) || (mobile != null && mobile.isAvailable());
	}

   /*
    * execute a GET topic request to  YouTube API
    **/
	public static String getYoutubeList(String[] segs)
	{
		// Builds the feed path by appending each segment followed by a slash. For segs
		// {"Football", "NFL"} the URL becomes
		// .../Sports/Football/NFL/?max-results=50&alt=json&format=1,6. The segments are inserted
		// without URL encoding.
		String currentURL = "https://gdata.youtube.com/feeds/api/videos/-/Sports/";
		for(String s : segs)
			currentURL += s + "/";
		currentURL += "?max-results=50&alt=json&format=1,6";

		// Stays "" if anything in the try fails. That includes a segment that makes the URI
		// invalid, a network error, or a status of 300 or more, which BasicResponseHandler raises
		// as an exception.
		String responseString = "";
		try {
			DefaultHttpClient client = new DefaultHttpClient();
			HttpGet method = new HttpGet();
			method.setURI(new URI(currentURL));
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			responseString = client.execute(method, responseHandler);

			// Reached only after a successful request, so failed URLs are not logged.
			if(GlobalUtil.debugging) Log.i(LOG_TAG, "currentURL: " + currentURL);
		}
		catch(Exception e) { }
		return responseString;
	}


   /*
    * execute a POST request to authenticate with Twitter credentials
    **/
	public static String executeHTTPPost_twitter(String token, String secret) throws Exception
	{
		// A new client is built per call, and its connection manager is shut down at the end of
		// the success path.
		HttpClient httpclient = new DefaultHttpClient();

		String currentURL = GlobalUtil.getURLForSection("twitter_auth");
		// The session id is appended before the POST is built, so it travels in the query string
		// rather than the form body.
		currentURL = addSessionId(currentURL);
		HttpPost httppost = new HttpPost(currentURL);
		List<NameValuePair> nameValuePairs =  new ArrayList<NameValuePair>(2);
		// Returned as is when any step in the try throws. Otherwise it is replaced by the response
		// status line.
		String response = "Exception";
		try {
			nameValuePairs.add(new BasicNameValuePair("token", token));
			nameValuePairs.add(new BasicNameValuePair("secret", secret));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			// Runs with no response handler, so a 4xx or 5xx reply does not throw. Its status
			// line, such as "HTTP/1.1 401 Unauthorized", comes back just like a success.
			HttpResponse httpResponse = httpclient.execute(httppost);
			FlurryAgent.logEvent("twitterAuth");
			response = httpResponse.getStatusLine().toString();
			// Inside the try, so the shutdown is skipped when the request fails.
			httpclient.getConnectionManager().shutdown();
		}
		catch(Exception e) { }
		return response;
	}


   /*
    * execute a POST request to authenticate with a Facebook token
    **/
	public static String executeHTTPPost_facebook(String oauthToken) throws Exception
	{
		// Has no try block: URL, encoding and network failures all propagate to the caller instead
		// of being mapped to a sentinel string.
		HttpClient httpclient = new DefaultHttpClient();
		String currentURL = GlobalUtil.getURLForSection("facebook_auth");
		currentURL = addSessionId(currentURL);
		HttpPost httppost = new HttpPost(currentURL);
		List<NameValuePair> nameValuePairs =  new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("oauth_token", oauthToken));
		httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

		// Without a response handler any HTTP status is returned. The result is the status line
		// text, and the body is not read.
		HttpResponse response = httpclient.execute(httppost);
		FlurryAgent.logEvent("facebookAuth");
		httpclient.getConnectionManager().shutdown();
		return response.getStatusLine().toString();
	}

   /*
    * execute a POST request to upload bitmap data of an image
    **/
	public static String executeHTTPPost_image_upload(String data)
	{
		// Returns the server-assigned image id parsed from the JSON reply, or null on any failure.
		HttpClient httpclient = new DefaultHttpClient();
		String currentURL = GlobalUtil.getURLForSection("post_image_upload");
		currentURL = addSessionId(currentURL);
		HttpPost httppost = new HttpPost(currentURL);
		List<NameValuePair> nameValuePairs =  new ArrayList<NameValuePair>(2);
		String imageId = null;
		// Logs the URL with the session id already appended.
		if(GlobalUtil.debugging) Log.i(LOG_TAG, "currentURL: " + currentURL);
		try {
			// The whole image payload is sent as the single form field "image".
			nameValuePairs.add(new BasicNameValuePair("image", data));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			// BasicResponseHandler returns the body only for statuses below 300; anything else
			// throws and leaves imageId null.
			String response = httpclient.execute(httppost, responseHandler);
			// The cast needs the reply to be a JSON object. An array or bare value throws
			// ClassCastException, which the catch turns into a null result.
			JSONObject obj =  (JSONObject) new JSONTokener(response).nextValue();
			// Logged before the id is read, so the event is recorded even when "image_id" is
			// missing and null is returned.
			FlurryAgent.logEvent("uploadImage");
			imageId = obj.getString("image_id");
		}
		catch(Exception e) { }
		return imageId;
	}


   /*
    * send Evverel invite requests
    **/
	public static String executeHTTPPost_inviteFriends(String friendsList) throws Exception
	{
		// Returns "" when the POST completes with a status below 300 and null on any exception;
		// the response body is not used.
		HttpClient httpclient = new DefaultHttpClient();
		String currentURL = GlobalUtil.getURLForSection("invite_friends");
		currentURL = addSessionId(currentURL);
		HttpPost httppost = new HttpPost(currentURL);
		List<NameValuePair> nameValuePairs =  new ArrayList<NameValuePair>(10);
		String status = null;
		if(GlobalUtil.debugging) Log.i(LOG_TAG, "currentURL: " + currentURL);
		try {
			// A null or empty list sends no "tagged" field, so the request goes out with an empty
			// form body.
			if(friendsList != null && !friendsList.equals(""))
				nameValuePairs.add(new BasicNameValuePair("tagged", friendsList));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			// The body is read only so that BasicResponseHandler raises errors for statuses of 300
			// or more.
			String response = httpclient.execute(httppost, responseHandler);	// try to get info from server
			HashMap<String, String> eventParams = new HashMap<String, String>();
			// The raw list is logged, and it may be null or empty.
			eventParams.put("invited", friendsList);
			FlurryAgent.logEvent("inviteFriends", eventParams);
			status = "";
		}
		catch(Exception e) { }
		return status;
	}


   /*
    * execute a POST request to post a report
    **/
	public static String executeHTTPPost_shareReport(String imageTaggedId, String fbMessage, String twitterMessage,
													 String reportTitle, String reportContent, String reportAnswers, String friendsList,
													 boolean isPoll) throws Exception
	{
		// Sends a report with optional tagging, sharing and poll flags. Returns "" on success and
		// null if any step throws.
		HttpClient httpclient = new DefaultHttpClient();
		String currentURL = GlobalUtil.getURLForSection("post_report");
		currentURL = addSessionId(currentURL);
		HttpPost httppost = new HttpPost(currentURL);
		List<NameValuePair> nameValuePairs =  new ArrayList<NameValuePair>(10);
		String status = null;
		if(GlobalUtil.debugging) Log.i(LOG_TAG, "currentURL: " + currentURL);
		try {
			// "image_id", "title", "description" and "answers" are always added. The tagged,
			// facebook_share, twitter_share and is_poll fields appear only when they have content
			// or are set.
			nameValuePairs.add(new BasicNameValuePair("image_id", imageTaggedId));
			if(friendsList != null && !friendsList.equals(""))
				nameValuePairs.add(new BasicNameValuePair("tagged", friendsList));
			if(fbMessage != null && !fbMessage.equals(""))
				nameValuePairs.add(new BasicNameValuePair("facebook_share", fbMessage));
			if(twitterMessage != null && !twitterMessage.equals(""))
				nameValuePairs.add(new BasicNameValuePair("twitter_share", twitterMessage));
			// The server gets "is_poll=yes" for polls; for other reports the field is left out
			// entirely.
			if(isPoll)
				nameValuePairs.add(new BasicNameValuePair("is_poll", "yes"));

			nameValuePairs.add(new BasicNameValuePair("title", reportTitle));
			nameValuePairs.add(new BasicNameValuePair("description", reportContent));
			nameValuePairs.add(new BasicNameValuePair("answers", reportAnswers));

			// The form entity is built after every optional field is added, so the order of the
			// adds sets the field order in the body.
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			String response = httpclient.execute(httppost, responseHandler);
			HashMap<String, String> eventParams = new HashMap<String, String>();
			eventParams.put("imageId", imageTaggedId);
			eventParams.put("facebookShare", fbMessage);
			eventParams.put("twitterShare", twitterMessage);
			// Keeps the analytics value short. Content longer than 255 characters is cut to its
			// first 254 (the end index is exclusive); exactly 255 characters are kept whole. A
			// 300-character text logs 254 characters. A null reportContent throws here after the
			// POST has completed, so null is returned.
			if(reportContent.length() > 255)
				eventParams.put("description", reportContent.substring(0, 254));
			else
				eventParams.put("description", reportContent);
			eventParams.put("title", reportTitle);
			eventParams.put("answers", reportAnswers);
			FlurryAgent.logEvent("cofirmReport", eventParams);
			// The empty string is the success value; callers can tell it apart from the null left
			// by a failure.
			status = "";
		}
		catch(Exception e) { }
		return status;
	}

   /*
    * execute a POST request to share a shareable
    **/
	public static String executeHTTPPost_sharePost(String teamsTaggedId, String typeOfId, String imageTaggedId, String fbMessage, String twitterMessage,
													 String shareTitle, String shareContent, String friendsList) throws Exception
	{
		// Returns "" on success and null if any step throws, like executeHTTPPost_shareReport.
		HttpClient httpclient = new DefaultHttpClient();
		String currentURL = GlobalUtil.getURLForSection("post_share");
		currentURL = addSessionId(currentURL);
		// Placeholders are replaced after the session id is added, since addSessionId only appends
		// to the end. replaceFirst takes a regex pattern and a replacement in which "$" and "\"
		// are special, so ids must not contain them.
		currentURL = currentURL.replaceFirst("team_game_id", teamsTaggedId);
		currentURL = currentURL.replaceFirst("type_of_id", typeOfId);
		HttpPost httppost = new HttpPost(currentURL);
		List<NameValuePair> nameValuePairs =  new ArrayList<NameValuePair>(10);
		String status = null;
		if(GlobalUtil.debugging) Log.i(LOG_TAG, "currentURL: " + currentURL);
		try {
			// Unlike a report, a shared post sends "title" and "summary" and has no poll fields.
			nameValuePairs.add(new BasicNameValuePair("image_id", imageTaggedId));
			if(friendsList != null && !friendsList.equals(""))
				nameValuePairs.add(new BasicNameValuePair("tagged", friendsList));
			if(fbMessage != null && !fbMessage.equals(""))
				nameValuePairs.add(new BasicNameValuePair("facebook_share", fbMessage));
			if(twitterMessage != null && !twitterMessage.equals(""))
				nameValuePairs.add(new BasicNameValuePair("twitter_share", twitterMessage));
			nameValuePairs.add(new BasicNameValuePair("title", shareTitle));
			nameValuePairs.add(new BasicNameValuePair("summary", shareContent));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			String response = httpclient.execute(httppost, responseHandler);	// try to get info from server
			HashMap<String, String> eventParams = new HashMap<String, String>();
			eventParams.put("teamGameId", teamsTaggedId);
			eventParams.put("typeOfId", typeOfId);
			eventParams.put("imageId", imageTaggedId);
			eventParams.put("facebookShare", fbMessage);
			eventParams.put("twitterShare", twitterMessage);
			// The same 254-character truncation as in reports is applied to the logged text, under
			// the key "sharePost".
			if(shareContent.length() > 255)
				eventParams.put("sharePost", shareContent.substring(0, 254));
			else
				eventParams.put("sharePost", shareContent);
			eventParams.put("shareTitle", shareTitle);
			FlurryAgent.logEvent("cofirmShare", eventParams);
			status = "";
		}
		catch(Exception e) { }
		return status;
	}

   /*
    * execute a POST request to share a poll
    **/
	public static String executeHTTPPost_sharePoll(String teamsTaggedId, String typeOfId, String imageTaggedId, String fbMessage,
												   String twitterMessage, String shareTitle, String shareContent,
												   String friendsList) throws Exception
	{
		// Uses the same "post_share" template and placeholders as executeHTTPPost_sharePost. Only
		// the body fields differ: "question" and "answers" instead of "title" and "summary".
		HttpClient httpclient = new DefaultHttpClient();
		String currentURL = GlobalUtil.getURLForSection("post_share");
		currentURL = addSessionId(currentURL);
		currentURL = currentURL.replaceFirst("team_game_id", teamsTaggedId);
		currentURL = currentURL.replaceFirst("type_of_id", typeOfId);
		HttpPost httppost = new HttpPost(currentURL);
		List<NameValuePair> nameValuePairs =  new ArrayList<NameValuePair>(10);
		String status = null;
		if(GlobalUtil.debugging) Log.i(LOG_TAG, "currentURL: " + currentURL);
		try {
			nameValuePairs.add(new BasicNameValuePair("image_id", imageTaggedId));
			if(friendsList != null && !friendsList.equals(""))
				nameValuePairs.add(new BasicNameValuePair("tagged", friendsList));
			if(fbMessage != null && !fbMessage.equals(""))
				nameValuePairs.add(new BasicNameValuePair("facebook_share", fbMessage));
			if(twitterMessage != null && !twitterMessage.equals(""))
				nameValuePairs.add(new BasicNameValuePair("twitter_share", twitterMessage));
			// shareTitle carries the poll question and shareContent carries the answers string.
			nameValuePairs.add(new BasicNameValuePair("question", shareTitle));
			nameValuePairs.add(new BasicNameValuePair("answers", shareContent));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			String response = httpclient.execute(httppost, responseHandler);	// try to get info from server
			HashMap<String, String> eventParams = new HashMap<String, String>();
			eventParams.put("teamGameId", teamsTaggedId);
			eventParams.put("typeOfId", typeOfId);
			eventParams.put("imageId", imageTaggedId);
			eventParams.put("facebookShare", fbMessage);
			eventParams.put("twitterShare", twitterMessage);
			// Only the logged answers are truncated to 254 characters when over 255; the POST has
			// already sent the full text.
			if(shareContent.length() > 255)
				eventParams.put("answers", shareContent.substring(0, 254));
			else
				eventParams.put("answers", shareContent);
			eventParams.put("question", shareTitle);
			FlurryAgent.logEvent("cofirmSharePoll", eventParams);
			status = "";
		}
		catch(Exception e) { }
		return status;
	}

	/**
	 * Sends the chosen profile image id and display name. Returns "" when the server answers with
	 * a status below 300 and null if anything throws. Both fields are always included, even when
	 * null.
	 */
	public static String executeHTTPPost_confirmProfile(String imageId, String fullName) throws Exception
	{
		HttpClient httpclient = new DefaultHttpClient();
		String currentURL = GlobalUtil.getURLForSection("profile_confirm");
		currentURL = addSessionId(currentURL);
		HttpPost httppost = new HttpPost(currentURL);
		List<NameValuePair> nameValuePairs =  new ArrayList<NameValuePair>(10);
		String status = null;

		// The logged URL includes the appended session id.
		if(GlobalUtil.debugging) Log.i(LOG_TAG, "currentURL: " + currentURL);
		try {
			nameValuePairs.add(new BasicNameValuePair("image_id", imageId));
			nameValuePairs.add(new BasicNameValuePair("full_name", fullName));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			String response = httpclient.execute(httppost, responseHandler);	// try to get info from server
			HashMap<String, String> eventParams = new HashMap<String, String>();
			eventParams.put("displayName", fullName);
			eventParams.put("imageId", imageId);
			FlurryAgent.logEvent("confirmProfile", eventParams);
			status = "";
		}
		catch(Exception e) { }
		return status;
	}

   /*
    * execute a POST request to post a comment to the server
    **/
	public static String executeHTTPPost_comment(String shareableID, String comment, String fbMessage, String twitterMessage) throws Exception
	{
		// The shareable id is placed into the template before the session id is appended.
		String currentURL = GlobalUtil.getURLForSection("shareable_comment_post");
		currentURL = currentURL.replaceFirst("shareableid", shareableID);
		currentURL = addSessionId(currentURL);
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(currentURL);
		// Only "text" is always sent; the two share messages are added only when they are
		// non-empty.
		List<NameValuePair> nameValuePairs =  new ArrayList<NameValuePair>(3);

		nameValuePairs.add(new BasicNameValuePair("text", comment));
		if(fbMessage != null && !fbMessage.equals(""))
			nameValuePairs.add(new BasicNameValuePair("facebook_share", fbMessage));
		if(twitterMessage != null && !twitterMessage.equals(""))
			nameValuePairs.add(new BasicNameValuePair("twitter_share", twitterMessage));
		httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		// No response handler and no try block. Network errors propagate to the caller, while any
		// HTTP status comes back as the status-line string.
		HttpResponse response = httpclient.execute(httppost);
		HashMap<String, String> eventParams = new HashMap<String, String>();
		eventParams.put("shareableId", shareableID);
		// The comment is truncated for the analytics event only: above 255 characters it keeps the
		// first 254.
		if(comment.length() > 255)
			eventParams.put("commentText", comment.substring(0, 254));
		else
			eventParams.put("commentText", comment);
		eventParams.put("facebookShare", fbMessage);
		eventParams.put("twitterShare", twitterMessage);
		FlurryAgent.logEvent("postComment", eventParams);
		// Shutdown comes after logging, and it is reached only when no earlier step threw.
		httpclient.getConnectionManager().shutdown();
		return response.getStatusLine().toString();
	}

   /*
    * execute a POST request to return order to server
    **/
	public static boolean executeHTTPPost_newOrder(String orderParam)
	{
		// Starts true and flips to false only when an exception is thrown. An HTTP error status
		// still reports true, because execute has no response handler.
		boolean status = true;
		try {
			String currentURL = GlobalUtil.getURLForSection("new_order");
			currentURL = addSessionId(currentURL);
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(currentURL);
			List<NameValuePair> nameValuePairs =  new ArrayList<NameValuePair>(1);
			// The whole order is sent as one form field named "order".
			nameValuePairs.add(new BasicNameValuePair("order", orderParam));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			httpclient.execute(httppost);
			// Shutdown sits inside the try, so the client is not shut down when the request fails.
			httpclient.getConnectionManager().shutdown();
			HashMap<String, String> eventParams = new HashMap<String, String>();
			eventParams.put("newOrder", orderParam);
			FlurryAgent.logEvent("newOrder", eventParams);
		}
		catch(Exception e) { status = false; }
		return status;
	}


   /*
    * execute a POST request to send the apid to the server
    **/
	public static boolean executeHTTPPost_apid(String apidParam)
	{
		// Same success rule as executeHTTPPost_newOrder: true unless an exception is thrown,
		// whatever status the server returns.
		boolean status = true;
		try {
			String currentURL = GlobalUtil.getURLForSection("set_apid");
			currentURL = addSessionId(currentURL);
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(currentURL);
			List<NameValuePair> nameValuePairs =  new ArrayList<NameValuePair>(1);
			// The value is sent as the single form field "apid", and the session id in the URL
			// ties it to the current user.
			nameValuePairs.add(new BasicNameValuePair("apid", apidParam));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			httpclient.execute(httppost);
			httpclient.getConnectionManager().shutdown();
			FlurryAgent.logEvent("setApid");
		}
		catch(Exception e) { status = false; }
		return status;
	}

	/*
	 * login with email/password
	 **/
	public static String executeHTTPPost_loginEmail(String email, String password) throws Exception
	{
		// No session id is appended to the URL for this request.
		HttpClient httpclient = new DefaultHttpClient();
		String currentURL = GlobalUtil.getURLForSection("login_email");
		HttpPost httppost = new HttpPost(currentURL);
		List<NameValuePair> nameValuePairs =  new ArrayList<NameValuePair>(2);
		// Ends up holding either the server's reply body or the literal "Exception". Callers
		// compare against that string to detect failure.
		String response;
		try {
			nameValuePairs.add(new BasicNameValuePair("email", email));
			nameValuePairs.add(new BasicNameValuePair("password", password));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			// A status of 300 or more throws inside the handler and takes the "Exception" path.
			response = httpclient.execute(httppost, responseHandler);
			FlurryAgent.logEvent("loginEmail");
		}
		catch(Exception e) { response = "Exception"; }
		return response;
	}

	/*
	 * login with twitter credentials
	 **/
	public static String executeHTTPPost_loginTwitter(String twitterToken, String tokenSecret) throws Exception
	{
		// Posts the Twitter token and secret to the login endpoint without a session id. Returns
		// the body, or "Exception" on any failure.
		HttpClient httpclient = new DefaultHttpClient();
		String currentURL = GlobalUtil.getURLForSection("login_twitter");
		HttpPost httppost = new HttpPost(currentURL);
		List<NameValuePair> nameValuePairs =  new ArrayList<NameValuePair>(2);
		String response;
		try {
			nameValuePairs.add(new BasicNameValuePair("token", twitterToken));
			nameValuePairs.add(new BasicNameValuePair("secret", tokenSecret));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			response = httpclient.execute(httppost, responseHandler);
			FlurryAgent.logEvent("twitterLogin");
		}
		catch(Exception e) { response = "Exception"; }
		return response;
	}


	/*
	 * create an account with email/password
	 **/
	public static String executeHTTPPost_createEmail(String email, String password, String name) throws Exception
	{
		// Sends "email", "password" and "name"; the ArrayList grows past its initial capacity of 2
		// as needed.
		HttpClient httpclient = new DefaultHttpClient();
		String currentURL = GlobalUtil.getURLForSection("create_email");
		HttpPost httppost = new HttpPost(currentURL);
		List<NameValuePair> nameValuePairs =  new ArrayList<NameValuePair>(2);
		String response;
		try {
			nameValuePairs.add(new BasicNameValuePair("email", email));
			nameValuePairs.add(new BasicNameValuePair("password", password));
			nameValuePairs.add(new BasicNameValuePair("name", name));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			// The reply body is returned unparsed; a failure returns "Exception" instead.
			response = httpclient.execute(httppost, responseHandler);
			FlurryAgent.logEvent("createEmail");
		}
		catch(Exception e) { response = "Exception"; }
		return response;
	}

	/*
	 * check if email address is in use
	 **/
	public static String executeHTTPPost_checkEmail(String email) throws Exception
	{
		// The email is sent in the POST body, and no session id is added.
		HttpClient httpclient = new DefaultHttpClient();
		String currentURL = GlobalUtil.getURLForSection("check_email");
		HttpPost httppost = new HttpPost(currentURL);
		List<NameValuePair> nameValuePairs =  new ArrayList<NameValuePair>(2);
		String response;
		try {
			nameValuePairs.add(new BasicNameValuePair("email", email));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			response = httpclient.execute(httppost, responseHandler);
			// The "?email=" suffix exists only in the log text. The real request carries the email
			// as a form field.
			if(GlobalUtil.debugging) Log.i(LOG_TAG, "currentURL: " + currentURL + "?email=" + email);
			HashMap<String, String> eventParams = new HashMap<String, String>();
			eventParams.put("email", email);
			FlurryAgent.logEvent("checkEmail", eventParams);
		}
		catch(Exception e) { response = "Exception"; }
		return response;
	}

	/*
	 * check if name is in use
	 **/
	public static String executeHTTPPost_checkName(String name) throws Exception
	{
		// Posts to the same "check_email" section as executeHTTPPost_checkEmail. The only
		// difference is the posted field name, "name" instead of "email".
		HttpClient httpclient = new DefaultHttpClient();
		String currentURL = GlobalUtil.getURLForSection("check_email");
		HttpPost httppost = new HttpPost(currentURL);
		List<NameValuePair> nameValuePairs =  new ArrayList<NameValuePair>(2);
		String response;
		try {
			nameValuePairs.add(new BasicNameValuePair("name", name));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			response = httpclient.execute(httppost, responseHandler);
			// As with the email check, the query-style suffix appears only in the log line.
			if(GlobalUtil.debugging) Log.i(LOG_TAG, "currentURL: " + currentURL + "?name=" + name);
			HashMap<String, String> eventParams = new HashMap<String, String>();
			eventParams.put("name", name);
			FlurryAgent.logEvent("checkName", eventParams);
		}
		catch(Exception e) { response = "Exception"; }
		return response;
	}


	/*
	 * share the Evverel app
	 **/
	public static boolean executeHTTPPost_shareApp(String service) throws Exception
	{
		// Returns true only after a request that gets a status below 300 and is logged to
		// analytics; any exception makes it fall through to false.
		HttpClient httpclient = new DefaultHttpClient();
		String currentURL = GlobalUtil.getURLForSection("app_share_url");
		currentURL = addSessionId(currentURL);
		HttpPost httppost = new HttpPost(currentURL);
		List<NameValuePair> nameValuePairs =  new ArrayList<NameValuePair>(2);
		try {
			// The field name is built from the service argument, so "twitter" posts
			// twitter_share=true. The service string must match a field the server expects.
			nameValuePairs.add(new BasicNameValuePair(service + "_share", "true"));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			httpclient.execute(httppost, new BasicResponseHandler());
			if(GlobalUtil.debugging) Log.i(LOG_TAG, "currentURL: " + currentURL);
			HashMap<String, String> eventParams = new HashMap<String, String>();
			eventParams.put("shareTo", service);
			FlurryAgent.logEvent("shareApp", eventParams);
			return true;
		}
		catch(Exception e) { }
		return false;
	}

    /*
     * execute a GET request to obtain data from server
     **/
	private static String executeHTTPGet(String currentURL, Activity act) throws Exception
	{
        // Every server GET passes through here, so each one picks up the session id. Outside URLs
        // are left unchanged unless they begin with BASE_URL.
        currentURL = addSessionId(currentURL);
		if(GlobalUtil.debugging) Log.i(LOG_TAG, "currentURL: " + currentURL);
        DefaultHttpClient client = new DefaultHttpClient();
		HttpGet method = new HttpGet();
        // new URI throws URISyntaxException for characters such as spaces or "|". That happens
        // outside the try and goes straight to the caller.
        method.setURI(new URI(currentURL));
        ResponseHandler<String> responseHandler = new BasicResponseHandler();
        String responseString = "";
        try {
			 // BasicResponseHandler throws HttpResponseException, a ClientProtocolException, for
			 // statuses of 300 or more. Its message is the status reason phrase.
			 responseString = client.execute(method, responseHandler);
		}
        catch(ClientProtocolException cpe) {
			String err = cpe.getMessage();
			// A reason phrase ending in "Unauthorized" (HTTP 401) forces a logout only when the
			// user is logged in and an Activity was given. In that case the method returns ""
			// instead of throwing. Other protocol errors become a plain Exception, and the
			// original message is dropped.
			if(GlobalUtil.loggedIn && act != null && err.endsWith("Unauthorized")) {
				LoginUtil.LogoutListener.forceLogout(act);
			}
			else
				throw new Exception();
		}
        catch(Exception e) { throw e; }
        // Holds the response body, or "" when a forced logout took the place of an error.
        return responseString;
	}

    /*
     * appends session_id to URL
     **/
	private static String addSessionId(String currentURL)
	{
		// check if we have session id to pass to server. If so append it to any request to the Evverel server
		String sessionID = GlobalUtil.returnSessionID();
		// The session id is added only when one exists and the URL targets BASE_URL, so
		// third-party hosts do not receive it. It is joined with "&", which expects the URL to
		// already have a query string. For example, BASE_URL + "x/?a=1" becomes BASE_URL +
		// "x/?a=1&session_id=abc".
		if(sessionID != null && !sessionID.equals("") && currentURL.startsWith(GlobalUtil.BASE_URL)) {
			currentURL += ("&" + "session_id=" + sessionID);
		}
		return currentURL;
	}

	/*
	 * Make a HTTP GET request to alert the server that we wish to logout
	 */
	public static String executeHTTPGet_logout() throws Exception
	{
		// The GET is called with a null Activity, so an Unauthorized reply is thrown rather than
		// triggering a forced logout.
		String currentURL = GlobalUtil.getURLForSection("url_logout");
		String responseString = executeHTTPGet(currentURL, null);
		FlurryAgent.logEvent("logout");
		return responseString;
	}

    /*
     * Make a HTTP GET request to log in to the server with the stored Facebook credentials
     **/
	public static String executeHTTPGet_login(Evverel app, Activity act) throws Exception
	{
	    // Attempts to retrieve the access token
	    SharedPreferences prefsMain = app.getSharedPreferences(LoginUtil.FB_PREFS_NAME, Context.MODE_PRIVATE);
    	// "NONE" is the default for a missing preference and marks that no Facebook token was ever
    	// stored.
    	String access_token = prefsMain.getString("access_token", "NONE");
    	String facebookID = LoginUtil.facebookId;
		// Compared case-insensitively, so a stored "none" also aborts the login and returns null
		// without a request.
		if(access_token.equalsIgnoreCase("NONE")) {
			Log.i(LOG_TAG, "Could not find access token so app startup was aborted");
			return null;
		}
		else {
			String currentURL = GlobalUtil.getURLForSection("login_url");
			// The Facebook id and token replace the "facebookID" and "access_token" placeholders.
			// Both are substituted as regex replacements.
			currentURL = currentURL.replaceFirst("facebookID", facebookID);
			currentURL = currentURL.replaceFirst("access_token", access_token);
			// "|" is illegal in java.net.URI, and executeHTTPGet would reject the URL.
			// Percent-encoding it as %7C lets tokens containing "|" through.
			currentURL = currentURL.replace("|", "%7C");
			String responseString = executeHTTPGet(currentURL, act);
			FlurryAgent.logEvent("facebookLogin");
			return responseString;
		}
	}

	/**
	 * Logs in with a Google account email placed into the "email_address" placeholder, with no
	 * further encoding. The reply body is returned, and errors propagate from executeHTTPGet.
	 */
	public static String executeHTTPGet_login_google(String email, Activity act) throws Exception
	{
		String currentURL = GlobalUtil.getURLForSection("login_url_google");
		currentURL = currentURL.replaceFirst("email_address", email);
		String responseString = executeHTTPGet(currentURL, act);
		FlurryAgent.logEvent("googleLogin");
		return responseString;
	}

    /*
     * Make a HTTP GET request to obtain version and check for update
     **/
	public static String executeHTTPGet_version(Activity act) throws Exception
	{
		// Returns the server's version reply unparsed; the update check itself is left to the
		// caller.
		String currentURL = GlobalUtil.getURLForSection("version_check");
		String responseString = executeHTTPGet(currentURL, act);
		FlurryAgent.logEvent("versionCheck");
		return responseString;
	}

    /*
     * Make a HTTP GET request to obtain data for the Profile Tab
     **/
	public static String executeHTTPGet_profile(Activity act) throws Exception
	{
		// Returns the raw profile data and logs no analytics event.
		String currentURL = GlobalUtil.getURLForSection("profile");
		String responseString = executeHTTPGet(currentURL, act);
		return responseString;
    }

    /*
     * Make a HTTP GET request to flag this content
     **/
	public static void executeHTTPGet_flagContent(String id, Activity act) throws Exception
	{
		// The reply body is discarded. Success is signaled only by the absence of an exception,
		// and the event is logged only after the GET succeeds.
		String currentURL = GlobalUtil.getURLForSection("flag_shareable");
		currentURL = currentURL.replaceFirst("some_id", id);
		executeHTTPGet(currentURL, act);
		HashMap<String, String> eventParams = new HashMap<String, String>();
		eventParams.put("id", id);
		FlurryAgent.logEvent("flagContent", eventParams);
	}


   /*
    * Make a HTTP GET request to obtain images for team/league
    **/
	public static String executeHTTPGet_images(String type, String id, Activity act) throws Exception
	{
		// Each replaceFirst rewrites the first match anywhere in the URL built so far. The value
		// put in for "type" is therefore itself searched when "id" is replaced, so a type
		// containing "id" would be altered.
		String currentURL = GlobalUtil.getURLForSection("get_images");
		currentURL = currentURL.replaceFirst("type", type);
		currentURL = currentURL.replaceFirst("id", id);
		String responseString = executeHTTPGet(currentURL, act);
		HashMap<String, String> eventParams = new HashMap<String, String>();
		eventParams.put("type", type);
		eventParams.put("id", id);
		FlurryAgent.logEvent("getImages", eventParams);
		return responseString;
    }


   /*
    * Make a HTTP GET request to obtain bitmap for team/league
    **/
	public static String executeHTTPGet_teamImage(String type, String id, Activity act)  throws Exception
	{
		String currentURL = GlobalUtil.getURLForSection("get_team_image");
		// The order here is "id" first and then "type", the reverse of executeHTTPGet_images. An
		// id value containing "type" would be hit by the second replacement.
		currentURL = currentURL.replaceFirst("id", id);
		currentURL = currentURL.replaceFirst("type", type);
		String responseString = executeHTTPGet(currentURL, act);
		HashMap<String, String> eventParams = new HashMap<String, String>();
		eventParams.put("id", id);
		eventParams.put("type", type);
		FlurryAgent.logEvent("getTeamLeagueImage", eventParams);
		return responseString;
	}

   /*
    * Make a HTTP GET request to obtain the default image
    **/
	public static String executeHTTPGet_defaultImage(Activity act)  throws Exception
	{
		// A fixed URL with no placeholders; the reply is returned unparsed.
		String currentURL = GlobalUtil.getURLForSection("get_default_image");
		String responseString = executeHTTPGet(currentURL, act);
		return responseString;
	}

   /*
    * Make a HTTP GET request to obtain the default images
    **/
	public static String executeHTTPGet_defaultImages(Activity act)  throws Exception
	{
		// Same as executeHTTPGet_defaultImage but for the "get_images_default" section.
		String currentURL = GlobalUtil.getURLForSection("get_images_default");
		String responseString = executeHTTPGet(currentURL, act);
		return responseString;
	}

   /*
    * execute a GET request to obtain details for an Image object
    **/
	public static String executeHTTPGet_imageDetails(String id, Activity act) throws Exception
	{
		// The id replaces the first "image_id" text in the template.
		String currentURL = GlobalUtil.getURLForSection("get_image_details");
		currentURL = currentURL.replaceFirst("image_id", id);
		String responseString = executeHTTPGet(currentURL, act);
		return responseString;
	}


	/*
	 * Make a HTTP GET request to obtain favorite teams data (if there are any)
	 * */
	public static String executeHTTPGet_favTeams(Activity act) throws Exception
	{
		// Returns whatever the server sends, including an empty list when no favorites exist.
		String currentURL = GlobalUtil.getURLForSection("get_favorite_teams_url");
		String responseString = executeHTTPGet(currentURL, act);
		return responseString;
	}


	/*
	 * Make a HTTP GET request to obtain left menu info
	 */
	public static String executeHTTPGet_leftMenu(Activity act) throws Exception
	{
		// Returns the raw left-menu data and logs no analytics event.
		String currentURL = GlobalUtil.getURLForSection("get_left_menu_url");
		String responseString = executeHTTPGet(currentURL, act);
		return responseString;
	}


	/*
	 * Make a HTTP GET request to follow an object
	 */
	public static boolean executeHTTPGet_follow(String type, String id, Activity act) throws Exception
	{
		// Returns true whenever the GET does not throw. A failure throws, so callers never see
		// false.
		String currentURL = GlobalUtil.getURLForSection("follow_url");
		currentURL = currentURL.replaceFirst("type_of_item", type);
		currentURL = currentURL.replaceFirst("the_id_of_the_type", id);
		executeHTTPGet(currentURL, act);
		HashMap<String, String> eventParams = new HashMap<String, String>();
		eventParams.put("type", type);
		eventParams.put("id", id);
		FlurryAgent.logEvent("follow", eventParams);
		return true;
	}


	/*
	 * Make a HTTP GET request to unfollow an object
	 */
	public static boolean executeHTTPGet_unfollow(String type, String id, Activity act) throws Exception
	{
		// Mirrors executeHTTPGet_follow with the "unfollow_url" template and the same
		// placeholders.
		String currentURL = GlobalUtil.getURLForSection("unfollow_url");
		currentURL = currentURL.replaceFirst("type_of_item", type);
		currentURL = currentURL.replaceFirst("the_id_of_the_type", id);
		executeHTTPGet(currentURL, act);
		HashMap<String, String> eventParams = new HashMap<String, String>();
		eventParams.put("type", type);
		eventParams.put("id", id);
		FlurryAgent.logEvent("unfollow", eventParams);
		return true;
	}

	/**
	 * POSTs to the short-URL endpoint and returns the reply body. It bypasses executeHTTPGet, so a
	 * 401 throws an HttpResponseException instead of forcing a logout. The Activity parameter is
	 * not read.
	 */
	public static String executeHTTPPost_shortUrl(String shareableId, String imageId, Activity act)
			throws Exception
	{
		String currentURL = GlobalUtil.getURLForSection("short_url");
		currentURL =  currentURL.replaceFirst("shareableid", shareableId);
		currentURL = addSessionId(currentURL);
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(currentURL);
		List<NameValuePair> nameValuePairs =  new ArrayList<NameValuePair>(2);
		// A null image id leaves the form body empty, so only the shareable in the URL is sent.
		if(imageId != null)
			nameValuePairs.add(new BasicNameValuePair("image_id", imageId));
		httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		ResponseHandler<String> responseHandler = new BasicResponseHandler();
		String response = httpclient.execute(httppost, responseHandler);
		HashMap<String, String> eventParams = new HashMap<String, String>();
		eventParams.put("shareableId", shareableId);
		FlurryAgent.logEvent("getShortUrl", eventParams);
		return response;
	}


	/*
	 * make a HTTP GET request to obtain tickerItem API
	 **/
	public static String executeHTTPGet_tickerItem(Activity act) throws Exception
	{
		// Returns the raw ticker reply and logs "tickerItem" after the GET succeeds.
		String currentURL = GlobalUtil.getURLForSection("ticker_item");
		String responseString = executeHTTPGet(currentURL, act);
		FlurryAgent.logEvent("tickerItem");
		return responseString;
	}


	/*
	 * Autocomplete query to server
	 */
	public static String executeHTTPGet_results(String query, String[] responseType, String includePlayers, Activity act) throws Exception
	{
		String currentURL = GlobalUtil.getURLForSection("global_autocomplete");
		// The query is inserted without URL encoding, so a term with spaces makes the URI invalid
		// and the call throws.
		currentURL = currentURL.replaceFirst("search_term", query);
		if(responseType != null && responseType.length > 0) {
			// Each requested type becomes a flag. {"teams", "leagues"} appends
			// "&teams=true&leagues=true".
			for(String item : responseType)
				currentURL += ("&" + item + "=true");
		}
		// Any non-empty includePlayers value adds include_both=true; the value itself is not sent.
		// A null here throws NullPointerException.
		if(!includePlayers.equals(""))
			currentURL += ("&include_both=true");

		String responseString = executeHTTPGet(currentURL, act);
		HashMap<String, String> eventParams = new HashMap<String, String>();
		eventParams.put("query", query);
		FlurryAgent.logEvent("globalAutocomplete", eventParams);
		return responseString;
	}

	/*
	 * Autocomplete query to server
	 */
	public static String executeHTTPGet_results(String query, String[] responseType, Activity act) throws Exception
	{
		// Passes "" for includePlayers, so "include_both" is never added.
		return executeHTTPGet_results(query, responseType, "", act);
	}



	/*
	 * Get remote notifications data from server
	 */
	public static String executeHTTPGet_preferences(Activity act) throws Exception
	{
		// Fetches the notification preference list and logs "getPreferences" after the GET
		// succeeds.
		String currentURL = GlobalUtil.getURLForSection("get_preferences_data");
		String responseString = executeHTTPGet(currentURL, act);
		FlurryAgent.logEvent("getPreferences");
		return responseString;
	}


	/*
	 * Set remote notifications preference on server
	 */
	public static String executeHTTPGet_setPreference(String id, boolean newValue, Activity act) throws Exception
	{
		String value;
		// The boolean is mapped to the server's "on"/"off" words before it goes into the URL.
		if(newValue)
			value = "on";
		else
			value = "off";
		String currentURL = GlobalUtil.getURLForSection("set_preference");
		currentURL = currentURL.replaceFirst("some_id", id);
		// Replaces the first "value" in the URL. Because "some_id" was replaced first, an id
		// containing "value" would be rewritten here.
		currentURL = currentURL.replaceFirst("value", value);
		String responseString = executeHTTPGet(currentURL, act);
		HashMap<String, String> eventParams = new HashMap<String, String>();
		eventParams.put("value", value);
		eventParams.put("id", id);
		FlurryAgent.logEvent("setPreference", eventParams);
		return responseString;
	}

	/*
	 * Get most recent data
	 */
	public static String executeHTTPGet_recent(Activity act) throws Exception
	{
		// Returns the raw "global_recent" reply without analytics.
		String currentURL = GlobalUtil.getURLForSection("global_recent");
		String responseString = executeHTTPGet(currentURL, act);
		return responseString;
	}

	/*
	 * Get trending data
	 */
	public static String executeHTTPGet_trending(Activity act) throws Exception
	{
		// Returns the raw "global_trending" reply without analytics.
		String currentURL = GlobalUtil.getURLForSection("global_trending");
		String responseString = executeHTTPGet(currentURL, act);
		return responseString;
	}

	/*
	 * Make a HTTP GET request to obtain data from Facebook nearby places
	 */
	public static String getNearbyPlaces(String query, Activity act) throws Exception
	{
		String currentURL;
		// A search term widens the radius to 2000 and is encoded with Uri.encode. With no term,
		// every place within 1000 is listed.
		if(query != null && !query.equals(""))
			currentURL = "https://graph.facebook.com/search?q=" + Uri.encode(query) + "&type=place&center=lat,long&distance=2000";
		else
			currentURL = "https://graph.facebook.com/search?type=place&center=lat,long&distance=1000";

		// String.replace is literal, unlike replaceFirst. The "lat,long" markers become
		// coordinates: a position of 40.7 and -74.0 gives "center=40.7,-74.0&".
		currentURL = currentURL.replace("=lat,", "=" + GlobalUtil.userLat() + ",");
		currentURL = currentURL.replace(",long&", "," + GlobalUtil.userLng() + "&");

		// get the Facebook access token. First try to get this from LoginUtil, if not available ask server
		String token = LoginUtil.getFBCredentials();
		// The user's own Facebook credentials are preferred. The server-issued places token is
		// fetched, or taken from cache, only when there are none.
		if(token == null || token.equals(""))
			token = executeHTTPGet_placesToken(act);
		// The token is encoded so that characters such as "|" survive both the query string and
		// the URI constructor.
		token = Uri.encode(token);
		String responseString = executeHTTPGet(currentURL + "&access_token=" + token, act);
		HashMap<String, String> eventParams = new HashMap<String, String>();
		eventParams.put("searchTerm", query);
		FlurryAgent.logEvent("getNearbyPlaces", eventParams);
		return responseString;
	}


	/*
	 * Make a HTTP GET request to obtain data from Facebook friends
	 */
	public static String getFacebookFriends(Activity act) throws Exception
	{
		// Queries Facebook directly with the user's token. With no token it returns "" and sends
		// no request.
		String currentURL = GlobalUtil.FACEBOOK_FRIENDS_URL;
		String token = LoginUtil.getFBCredentials();
		if(token == null || token.equals(""))
			return "";
		token = Uri.encode(token);
		// The base URL is expected to have no query string yet, since "?" starts the access_token
		// parameter.
		String responseString = executeHTTPGet(currentURL  + "?access_token=" + token, act);
		FlurryAgent.logEvent("getFacebookFriends");
		return responseString;
	}


	/*
	 * Make a HTTP GET request to obtain Evverel friends data
	 */
	public static String executeHTTPGet_evverelFriends(Activity act) throws Exception
	{
		// Returns the list of people the user follows, as named by the "following_list_url"
		// section.
		String currentURL = GlobalUtil.getURLForSection("following_list_url");
		String responseString = executeHTTPGet(currentURL, act);
		FlurryAgent.logEvent("getEvverelFriends");
		return responseString;
	}

	/*
	 * Make a HTTP GET request to obtain Facebook friends data
	 */
	public static String executeHTTPGet_facebookFriends(Activity act) throws Exception
	{
		// Uses the app server's "find_friends_facebook" section. It logs the same
		// "getFacebookFriends" event name as getFacebookFriends, which queries Facebook directly.
		String currentURL = GlobalUtil.getURLForSection("find_friends_facebook");
		String responseString = executeHTTPGet(currentURL, act);
		FlurryAgent.logEvent("getFacebookFriends");
		return responseString;
	}

	/*
	 * Make a HTTP GET request to obtain Twitter friends data
	 */
	public static String executeHTTPGet_twitterFriends(Activity act) throws Exception
	{
		// Returns the server's Twitter friend suggestions unparsed.
		String currentURL = GlobalUtil.getURLForSection("find_friends_twitter");
		String responseString = executeHTTPGet(currentURL, act);
		FlurryAgent.logEvent("getTwitterFriends");
		return responseString;
	}



	/*
	 * Make a HTTP GET request to server to get a Facebook token to request Facebook data
	 */
	private static String executeHTTPGet_placesToken(Activity act) throws Exception
	{
		String token;
		// A cached token skips the network call. Both null and "" count as missing.
		if(placesToken == null || placesToken.equals("")) {
			String currentURL = GlobalUtil.getURLForSection("places_token");
			String responseString  = executeHTTPGet(currentURL, act);
			// The reply must be a JSON object with a "places_token" string. If executeHTTPGet
			// returned "" after a forced logout, parsing throws and nothing is cached.
			JSONObject mainObject = (JSONObject) new JSONTokener(responseString).nextValue();
			token = mainObject.getString("places_token");
			// Cached only after a successful parse, so a failed request is retried on the next
			// call.
			placesToken = token;	// store so we don't have to constantly ask server
			FlurryAgent.logEvent("getPlacesToken");
		}
		else
			token = placesToken;
		return token;
	}


	/*
	 * Make a HTTP GET request to obtain update data for a game
	 */
	public static String executeHTTPGet_GameUpdate(String gameID, Activity act) throws Exception
	{
		String currentURL = GlobalUtil.getURLForSection("game_update_url");
		// The game id replaces the first "game_id" in the template.
		currentURL = currentURL.replaceFirst("game_id", gameID);
		String responseString = executeHTTPGet(currentURL, act);
		HashMap<String, String> eventParams = new HashMap<String, String>();
		eventParams.put("id", gameID);
		FlurryAgent.logEvent("gameUpdate", eventParams);
		return responseString;
	}


	/*
	 * Make a HTTP GET request to obtain photo data for the image gallery
	 */
	public static String executeHTTPGet_PhotoData(String id, String type, Activity act) throws Exception
	{
		// Defaults to a page of 20 items with no cursor, which asks for the first page.
		return executeHTTPGet_PhotoData(id, type, 20, null, act);
	}

	/*
	 * Make a HTTP GET request to obtain photo data for the image gallery
     */
	public static String executeHTTPGet_PhotoData(String id, String type, int limit, String cursor, Activity act) throws Exception
	{
		// The section name is derived from the type: "team" reads "team_photo_feed_url" and swaps
		// the "teamid" placeholder.
		String currentURL = GlobalUtil.getURLForSection(type + "_photo_feed_url");
		currentURL = currentURL.replaceFirst(type + "id", id);
		// The limit and an optional cursor are appended as extra parameters. The cursor is not
		// encoded.
		currentURL = currentURL + "&limit=" + limit;
		if(cursor != null)
			currentURL = currentURL + "&cursor=" + cursor;

		String responseString = executeHTTPGet(currentURL, act);
		HashMap<String, String> eventParams = new HashMap<String, String>();
		eventParams.put("type", type);
		eventParams.put("id", id);
		FlurryAgent.logEvent("getPhotoData", eventParams);
		return responseString;
	}


	/*
	 * Make a HTTP GET request to obtain photo data for the game feed section
	 */
	public static String executeHTTPGet_GameData(String id, String addon, Activity act) throws Exception
	{
		String currentURL;
		// A non-empty id picks the template that carries a league placeholder; null or "" picks
		// the general feed.
		if(id != null && !id.equals(""))
			currentURL = GlobalUtil.getURLForSection("league_feed_url_withid");
		else
			currentURL = GlobalUtil.getURLForSection("league_feed_url");

		// The addon fills the "type" placeholder before the league id is handled.
		currentURL = currentURL.replaceFirst("type", addon);
		// Only the with-id template is expected to contain "someleagueid", so the id is inserted
		// just when that text exists.
		if(currentURL.contains("someleagueid"))
			currentURL = currentURL.replaceFirst("someleagueid", id);
		String responseString = executeHTTPGet(currentURL, act);

		HashMap<String, String> eventParams = new HashMap<String, String>();
		eventParams.put("type", addon);
		eventParams.put("id", id);
		FlurryAgent.logEvent("getLeagueFeed", eventParams);
		return responseString;
	}


	/*
	 * Make a HTTP GET request to obtain photo data for the social section
	 */
	public static String executeHTTPGet_PhotoDataSocial(String id, String type, int limit, String cursor, Activity act)
			throws Exception
	{
		String currentURL;
		// Same template choice as executeHTTPGet_GameData: the with-id variant only when id is
		// non-empty.
		if(id != null && !id.equals(""))
			currentURL = GlobalUtil.getURLForSection("social_photo_feed_url_withid");
		else
			currentURL = GlobalUtil.getURLForSection("social_photo_feed_url");

		currentURL = currentURL.replaceFirst("type", type);
		// Checks for any "id" text in the URL, not a dedicated placeholder. The first match is
		// replaced, and an empty id removes it.
		if(currentURL.contains("id"))
			currentURL = currentURL.replaceFirst("id", id);

		// The paging parameters are added after the placeholders, so the limit and cursor values
		// are never rewritten.
		currentURL = currentURL + "&limit=" + limit;
		if(cursor != null)
			currentURL = currentURL + "&cursor=" + cursor;

		String responseString = executeHTTPGet(currentURL, act);
		HashMap<String, String> eventParams = new HashMap<String, String>();
		eventParams.put("type", type);
		eventParams.put("id", id);
		FlurryAgent.logEvent("getPhotoDataSocial", eventParams);
		return responseString;
	}


	/*
	 * Make a HTTP GET request to obtain a list of social friends categories
	 */
	public static String executeHTTPGet_SocialPages(Activity act) throws Exception
	{
		// Returns the social category list unparsed.
		String currentURL = GlobalUtil.getURLForSection("social_pages");
		String responseString = executeHTTPGet(currentURL, act);
		return responseString;
	}

	/*
	 * make a HTTP GET request to obtain a list of the pages in a channel
	 */
	public static String executeHTTPGet_ChannelPages(String addon, Activity act) throws Exception
	{
		String currentURL = GlobalUtil.getURLForSection("channel_pages");
		// The first "addon" in the template is replaced by the channel name.
		currentURL = currentURL.replaceFirst("addon", addon);
		String responseString = executeHTTPGet(currentURL, act);
		return responseString;
	}


	/*
	 * Make a HTTP GET request to obtain the games pages
	 */
	public static String executeHTTPGet_GamesPages(Activity act) throws Exception
	{
		// Returns the games page list unparsed.
		String currentURL = GlobalUtil.getURLForSection("games_pages");
		String responseString = executeHTTPGet(currentURL, act);
		return responseString;
	}

	/*
	 * make a HTTP GET request to obtain common channel data
	 */
	public static String executeHTTPGet_Data(String addon, int limit, String cursor, Activity act) throws Exception
	{
		// Built directly from BASE_URL rather than a section template. With addon "news/team/12"
		// and limit 20, the path becomes "ajax/mobile" + ajaxVersion + "/news/team/12/?&limit=20".
		String currentURL = GlobalUtil.BASE_URL + "ajax/mobile" + GlobalUtil.ajaxVersion + "/";
		currentURL = currentURL + addon + "/?";
		currentURL = currentURL + "&limit=" + limit;
		if(cursor != null)
			currentURL = currentURL + "&cursor=" + cursor;
		String responseString = executeHTTPGet(currentURL, act);
		// The analytics step is wrapped separately, so a failure there cannot lose the response
		// already fetched.
		try {
			HashMap<String, String> eventParams = new HashMap<String, String>();
			String[] split = addon.split("/");
			// Three path parts are logged as channel, type and id, and two parts as channel and
			// type. Any other count logs the event with no parameters.
			if(split.length == 3) {
				eventParams.put("channel", split[0]);
				eventParams.put("type", split[1]);
				eventParams.put("id", split[2]);
			}
			else if(split.length == 2) {
				eventParams.put("channel", split[0]);
				eventParams.put("type", split[1]);
			}
			FlurryAgent.logEvent("getChannelData", eventParams);
		}
		catch(Exception e) {}
		return responseString;
	}


	/**
	 * Asks the server to clear notifications only when a session id exists. Failures are printed
	 * and swallowed, so callers get no signal.
	 */
	public static void executeHTTPClearNotifications(Activity act)
	{
		String sessionID = GlobalUtil.returnSessionID();
		if(sessionID != null && !sessionID.equals("")) {

			String currentURL = GlobalUtil.getURLForSection("notifications_clear");
			try {
				executeHTTPGet(currentURL, act);
				FlurryAgent.logEvent("clearNotifications");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}


	/*
	 * Make a HTTP GET request to obtain notification data
	 */
	public static String executeHTTPGet_Notifications(Activity act) throws Exception
	{
		// Returns "" without any network call when there is no session. That result looks the same
		// as an empty reply.
		String sessionID = GlobalUtil.returnSessionID();
		if(sessionID != null && !sessionID.equals("")) {

			String currentURL = GlobalUtil.getURLForSection("notifications_url");
			String responseString = executeHTTPGet(currentURL, act);
			return responseString;
		}
		return "";
	}

	/**
	 * Same session guard as executeHTTPGet_Notifications, applied to the "notification_url"
	 * section.
	 */
	public static String executeHTTPGet_Notification(Activity act) throws Exception
	{
		String sessionID = GlobalUtil.returnSessionID();
		if(sessionID != null && !sessionID.equals("")) {

			String currentURL = GlobalUtil.getURLForSection("notification_url");
			String responseString = executeHTTPGet(currentURL, act);
			return responseString;
		}
		return "";
	}

	/**
	 * Same session guard, for the "notification_count_url" section. Returns the count reply
	 * unparsed, or "" without a session.
	 */
	public static String executeHTTPGet_NotificationCount(Activity act) throws Exception
	{
		String sessionID = GlobalUtil.returnSessionID();
		if(sessionID != null && !sessionID.equals("")) {

			String currentURL = GlobalUtil.getURLForSection("notification_count_url");
			String responseString = executeHTTPGet(currentURL, act);
			return responseString;
		}
		return "";
	}

	/*
	 * Make a HTTP GET request to obtain the home list data
	 */
	public static String executeHTTPGet_homeDataOld(boolean showMore, Activity act) throws Exception
	{
		String currentURL = GlobalUtil.getURLForSection("home_data_url");
		String lat = GlobalUtil.userLat();
		String lng = GlobalUtil.userLng();
		// Both coordinates must be present to be sent. The non-short-circuit "&" still evaluates
		// both null checks, with the same result.
		if(lat != null & lng != null) {
			currentURL += ("&lat=" + lat);
			currentURL += ("&lng=" + lng);
		}
		if(showMore) {
			// showMore adds "skeleton=1" to the request.
			currentURL = currentURL + "&skeleton=1";
		}
		String responseString = executeHTTPGet(currentURL, act);
		FlurryAgent.logEvent("getHomeList");
		// The response is kept in the static homeData field as well as returned.
		homeData = responseString;
		return responseString;
	}


	/*
	 * Make a HTTP GET request to obtain the home list data
	 */
	public static String executeHTTPGet_homeData(Activity act) throws Exception
	{
		// Same coordinate handling as executeHTTPGet_homeDataOld, but for the "guide_url" section.
		// It does not update homeData.
		String currentURL = GlobalUtil.getURLForSection("guide_url");
		String lat = GlobalUtil.userLat();
		String lng = GlobalUtil.userLng();
		if(lat != null & lng != null) {
			currentURL += ("&lat=" + lat);
			currentURL += ("&lng=" + lng);
		}
		String responseString = executeHTTPGet(currentURL, act);
		FlurryAgent.logEvent("getHomeList");
		return responseString;
	}

	/**
	 * An empty category picks the plain list template; otherwise the typed template is used and
	 * its "type" is replaced. A null category throws NullPointerException. The league id is
	 * substituted last, in either template.
	 */
	public static String executeHTTPGet_leagueListData(String leagueID, String category, Activity act) throws Exception
	{
		String currentURL;
		if(category.equals(""))
			currentURL = GlobalUtil.getURLForSection("league_list_url");
		else {
			currentURL = GlobalUtil.getURLForSection("league_list_url_withtype");
			currentURL = currentURL.replaceFirst("type", category);
		}
		currentURL = currentURL.replaceFirst("league_id", leagueID);
		String responseString = executeHTTPGet(currentURL, act);
		FlurryAgent.logEvent("getLeagueList");
		return responseString;
	}


	/*
	 * Make a HTTP GET request to obtain detail data for a Shareable object
	 */
	public static String executeHTTPGet_DetailData(String shareableId, Activity act) throws Exception
	{
		String currentURL = GlobalUtil.getURLForSection("shareable_detail_url");
		// The shareable id replaces the first "shareableid" in the template.
		currentURL = currentURL.replaceFirst("shareableid", shareableId);
		String responseString = executeHTTPGet(currentURL, act);
		HashMap<String, String> eventParams = new HashMap<String, String>();
		eventParams.put("id", shareableId);
		FlurryAgent.logEvent("getDetailData", eventParams);
		return responseString;
	}


	/*
	* Make a HTTP GET request to obtain game chat data
	*/
	public static String executeHTTPGet_GameChat(String gameID, Activity act) throws Exception
	{
		String currentURL = GlobalUtil.getURLForSection("gamechat_url");
		// The game id replaces the first "id" text anywhere in the URL. The event is logged as
		// "getGameData".
		currentURL = currentURL.replaceFirst("id", gameID);
		String responseString = executeHTTPGet(currentURL, act);
		HashMap<String, String> eventParams = new HashMap<String, String>();
		eventParams.put("id", gameID);
		FlurryAgent.logEvent("getGameData", eventParams);
		return responseString;
	}

	/*
	 * Make a HTTP GET request  to update the like status
	 */
	public static String executeHTTPGet_LikeShareable(String id, boolean like, Activity act) throws Exception
	{
		String currentURL;
		// The flag describes the current state, so true sends an unlike request and false a like
		// request. The matching "unlike" or "like" event is logged.
		if(like)	// if true the user has already liked this post so change status to unlike
			currentURL = GlobalUtil.getURLForSection("shareable_unlike_url");
		else
			currentURL = GlobalUtil.getURLForSection("shareable_like_url");
		currentURL = currentURL.replaceFirst("shareableid", id);
		String responseString = executeHTTPGet(currentURL, act);
		HashMap<String, String> eventParams = new HashMap<String, String>();
		eventParams.put("shareableId", id);
		if(like)
			FlurryAgent.logEvent("unlike", eventParams);
		else
			FlurryAgent.logEvent("like", eventParams);
		return responseString;
	}


	/*
	 * Make HTTP GET request  to obtain fans data
	 */
	public static String executeHTTPGet_Fans(String type, String id, String cursor, int page, Activity act) throws Exception
	{
		String currentURL = GlobalUtil.getURLForSection("get_fans");
		currentURL = currentURL.replaceFirst("type", type);
		currentURL = currentURL.replaceFirst("id", id);
		// A cursor is skipped when null or when it is the literal text "null". It is appended with
		// no separator, so the template must already end with "?" or "&".
		if(cursor != null && !cursor.equals("null"))
			currentURL += ("cursor=" + cursor);
		// The page number is always sent, even when a cursor is present.
		currentURL += "&page=" + page;
		String responseString = executeHTTPGet(currentURL, act);
		HashMap<String, String> eventParams = new HashMap<String, String>();
		eventParams.put("type", type);
		eventParams.put("id", id);
		FlurryAgent.logEvent("get_fans", eventParams);
		return responseString;
	}


	/*
	 * Make a HTTP GET request to inform the server you like/dislike the last message
	 */
	public static String executeHTTPGet_VoteComment(String id, Boolean alreadyVoted, String vote, Activity act) throws Exception
	{
		String currentURL = GlobalUtil.getURLForSection("comment_vote_url");
		currentURL = currentURL.replaceFirst("some_id", id);
		// The Boolean is unboxed here, so a null alreadyVoted throws. True removes an existing
		// vote and false adds one.
		if(alreadyVoted) {
			currentURL = currentURL.replaceFirst("action", "remove");	// user has already voted, so remove the vote
		}
		else
			currentURL = currentURL.replaceFirst("action", "add");	// user has not voted, so add the vote
		// The vote string is inserted as the direction, for example "up" or "down" if those are
		// what callers pass.
		currentURL = currentURL.replaceFirst("direction", vote);
		String responseString = executeHTTPGet(currentURL, act);
		HashMap<String, String> eventParams = new HashMap<String, String>();
		eventParams.put("id", id);
		eventParams.put("direction", vote);
		FlurryAgent.logEvent("vote_comment", eventParams);
		return responseString;
	}



	/*
	 * Make a HTTP GET request to cast vote for a poll
	 */
	public static String executeHTTPGet_pollVote(String id, Activity act) throws Exception
	{
		String currentURL = GlobalUtil.getURLForSection("poll_vote_url");
		// The poll option id replaces "some_id". The vote is cast by this GET alone, and the reply
		// is returned.
		currentURL = currentURL.replaceFirst("some_id", id);
		String responseString = executeHTTPGet(currentURL, act);
		HashMap<String, String> eventParams = new HashMap<String, String>();
		eventParams.put("id", id);
		FlurryAgent.logEvent("poll_vote", eventParams);
		return responseString;
	}


	/*
	 * execute a POST request to share a poll in the comments section
	 **/
	public static String executeHTTPPost_pollShare(String id, String fbMessage, String twitterMessage, Activity act)
			throws Exception
	{
		// The poll id goes into the template before the session id is appended.
		String currentURL = GlobalUtil.getURLForSection("poll_share_url");
		currentURL = currentURL.replaceFirst("some_id", id);
		currentURL = addSessionId(currentURL);
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(currentURL);
		List<NameValuePair> nameValuePairs =  new ArrayList<NameValuePair>(2);
		// Empty or null messages are left out, so a call with neither sends an empty form body.
		if(fbMessage != null && !fbMessage.equals(""))
			nameValuePairs.add(new BasicNameValuePair("facebook_share", fbMessage));
		if(twitterMessage != null && !twitterMessage.equals(""))
			nameValuePairs.add(new BasicNameValuePair("twitter_share", twitterMessage));
		httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		// No response handler and no try. Network errors propagate to the caller, and any HTTP
		// status comes back as the status-line string.
		HttpResponse response = httpclient.execute(httppost);
		HashMap<String, String> eventParams = new HashMap<String, String>();
		eventParams.put("facebookShare", fbMessage);
		eventParams.put("twitterShare", twitterMessage);
		FlurryAgent.logEvent("sharePoll", eventParams);
		httpclient.getConnectionManager().shutdown();
		return response.getStatusLine().toString();
	}

}
