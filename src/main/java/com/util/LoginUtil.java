/*
 * Runs the app's login, session and logout flows. The public requestSessionID overloads ping the
 * Signup or Login screen's handler when the activity is one of them, then call the private
 * requestSessionID with a method code that picks a NetworkUtil request. A session id parsed from
 * the reply goes to GlobalUtil, profile and favourite teams are fetched, and onLoginSuccess marks
 * the app logged in and closes the screen. The Facebook token lives in its own preferences file,
 * opened by the singleton constructor, while session id, name and image live in GlobalUtil's
 * preferences. getSingletonObject must run first, because facebookPreferences stays null until
 * then.
 */
package com.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.facebook.SessionEvents;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.flurry.android.FlurryAgent;
import com.evverel.FacebookAuth;
import com.evverel.FindFriends;
import com.evverel.Evverel;
import com.evverel.ItemDetailView;
import com.evverel.Login;
import com.evverel.Main;
import com.evverel.NewsFeed;
import com.evverel.R;
import com.evverel.Report;
import com.evverel.ShareApp;
import com.evverel.Signup;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Hashtable;

import org.json.JSONException;

public class LoginUtil {
	/**
	 * LOGIN METHODS - log in or sign up action events will 
	 * send a code that will be handled here to redirect to the required task
	 */
	public static final int FACEBOOK = 1, GMAIL = 2;
	/**
	 * Only FACEBOOK and GMAIL are visible outside; the other codes are used only through the
	 * matching requestSessionID overloads below.
	 */
	private static final int EMAIL = 3, TWITTER = 4, CREATE_EMAIL = 5;
	private static final String LOG_TAG = "LOGIN";

	private static LoginUtil LoginUtilObject = null;

	private static String userName;
	/**
	 * Holds this default until loggedIn gets a response with a name, which replaces it with that
	 * response's uid.
	 */
	public static String facebookId = "100000000000000";
	public static volatile boolean loginComplete = false;
	/**
	 * The constructor assigns the static facebookPreferences field, so the preferences come from
	 * whichever application object reached getSingletonObject first.
	 */
	private LoginUtil(Evverel application) {
		facebookPreferences = application.getSharedPreferences(FB_PREFS_NAME,	Context.MODE_PRIVATE);
	}

	/**
	 * Synchronized so two threads can't both build an instance; once it exists, the application
	 * argument of later calls is ignored.
	 */
	public static synchronized LoginUtil getSingletonObject(
			Evverel application) {
		if (LoginUtilObject == null) {
			LoginUtilObject = new LoginUtil(application);
		}
		return LoginUtilObject;
	}

	/*
	 * Disallow clone from duplicating instance
	 */
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	/**
	 * Read by fbCredentialsFound, getFBCredentials and clearFBCredentials, and written by
	 * LoginDialogListener.onComplete, so all of these need the singleton to exist already.
	 */
	private static SharedPreferences facebookPreferences;

	public static final String FB_PREFS_NAME = "facebook-session";
	/**
	 * An empty string counts as no session; clearSessionID stores "" rather than removing the key,
	 * so after logout this returns false.
	 */
	public static boolean sessionIDFound() {
		String sessionID = GlobalUtil.getSharedPreferences().getString("session_id",	null);
		if (sessionID != null && sessionID.length() > 0) {
			return true;
		}
		return false;
	}

	public static void storeSessionID(String sessionID) {
		SharedPreferences.Editor ed = GlobalUtil.getSharedPreferences().edit();
		ed.putString("session_id", sessionID);
		ed.commit();
	}

	public static boolean fbCredentialsFound() {
		String facebookSession = facebookPreferences.getString("access_token",null);
		if (facebookSession != null && facebookSession.length() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Makes a blocking Facebook "me" request on the caller's thread to refresh userName and
	 * facebookId, but the return value does not depend on that request. It is true when a session
	 * id is stored and, for Facebook logins, an access token is stored too. A
	 * MalformedURLException or IOException is only printed, and the checks still run.
	 */
	public static boolean loggedIn() {
		try {
			Hashtable<String, String> myData = JSONUtil
					.myUserInfoHashtable(GlobalUtil.mFacebook
							.request("me"));
			String uName = myData.get("name");
			String id = myData.get("uid");
			if (uName == null) {
				userName = "";
			} else {
				userName = uName;
				facebookId = id;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (sessionIDFound()) {
			// userId may still be null here if neither setUserData nor setUserId has run.
			FlurryAgent.setUserId(userId);
			if (GlobalUtil.isFacebookLogin()) {
				if (!fbCredentialsFound()) {
					return false;
				}
			}
			return true;
		} else {
			return false;
		}
	}

	private static String userId = null;

	/**
	 * Name and image are persisted, but the id is kept only in memory and is lost when the process
	 * ends.
	 */
	public static void setUserData(String name, String id, String img) {
		userName = name;
		userId = id;
		SharedPreferences.Editor editor = GlobalUtil.getSharedPreferences().edit();
		editor.putString("userName", name);
		editor.putString("userImage", img);
		editor.commit();
	}

	public static String getUserImage() {
		return GlobalUtil.getSharedPreferences().getString("userImage", "");
	}

	/**
	 * Lookup order is the saved preference, then the in-memory name, then a blocking "me" request.
	 * A response without a name returns null, and any exception returns the in-memory value, which
	 * is null or "" at that point.
	 */
	public static String getUserName() {
		String fromPreferences = GlobalUtil.getSharedPreferences().getString("userName",	"");
		if (fromPreferences.equals("")) {
			if(userName == null || userName.equals("")) {
				try {
					String uName = null;
					Hashtable<String, String> myData = JSONUtil
							.myUserInfoHashtable(GlobalUtil.mFacebook
									.request("me"));
					uName = myData.get("name");
					if (uName == null) {
						return uName;
					} else {
						userName = uName;
						return userName;
					}
				} catch (Exception e) {
					return userName;
				}
			} else {
				return userName;
			}
		} else 
		return fromPreferences;
	}

	public static void setUserId(String id) {
		userId = id;
	}

	public static String getUserId() {
		return userId;
	}

	public static String getFBCredentials() {
		String facebookSession = facebookPreferences.getString("access_token",	null);
		return facebookSession;
	}

	/**
	 * Clears the whole Facebook preferences file, not only the access_token key.
	 */
	public static boolean clearFBCredentials() {
		SharedPreferences.Editor editor = facebookPreferences.edit();
		editor.clear();
		return editor.commit();
	}

	/**
	 * Clears the session id, user name and user image from shared preferences
	 * @return true if the changes were successfully committed
	 */
	public static boolean clearSessionID() {
		SharedPreferences.Editor appEditor = GlobalUtil.getSharedPreferences().edit();
		appEditor.putString("session_id", "");
		appEditor.putString("userName", "");
		appEditor.putString("userImage", "");
		return appEditor.commit();
	}

	public static boolean clearSessionAndFBData() {
		// Uses the non-short-circuit & so the session data is cleared even when the Facebook
		// commit fails; true only if both commits succeed.
		return clearFBCredentials() & clearSessionID();
	}

	/**
	 * The parameters are reused across methods: for TWITTER, email carries the token and name
	 * carries the secret, so requestSessionID(activity, dialog, app, "tok", "sec") reaches
	 * executeHTTPPost_loginTwitter("tok", "sec"). The facebook flag is passed on to
	 * GlobalUtil.setSessionID. Any exception, including one from the later profile fetch, returns
	 * false.
	 */
	private static boolean requestSessionID(final Evverel application,int method, String email, String name, String password) {
		String result = "";
		boolean facebook = false;
		try {
			switch(method)
			{
			case FACEBOOK:
				facebook = true;
				result = NetworkUtil.executeHTTPGet_login(application, null);
				break;
			case GMAIL:
				facebook = false;
				result = NetworkUtil.executeHTTPGet_login_google(email, null);
				break;
			case EMAIL:
				facebook = false;
				result = NetworkUtil.executeHTTPPost_loginEmail(email, password);
				break;
			case TWITTER:
				facebook = false;
				result = NetworkUtil.executeHTTPPost_loginTwitter(email, name);
				break;
			case CREATE_EMAIL:
				facebook = false;
				result = NetworkUtil.executeHTTPPost_createEmail(email, password, name);				
				break;
			}

			if (result == null)
				return false;
			String session_id = null;
			// If parsing fails, session_id stays null but is still passed to setSessionID, so the
			// check below sees no session and returns false.
			try {
				session_id = JSONUtil.sessionIDData(result);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			GlobalUtil.setSessionID(session_id, facebook);
			boolean hasSession = false;
			// The session is read back through GlobalUtil rather than from session_id, so success
			// depends on what setSessionID stored.
			if (GlobalUtil.returnSessionID() != null
					&& GlobalUtil.returnSessionID().length() > 0) {
				hasSession = true;
				// Profile and favourite teams are fetched only once a session exists, on the
				// caller's thread, before onLoginSuccess runs.
				String profileData = NetworkUtil.executeHTTPGet_profile(null);
				JSONUtil.myprofile(profileData);
				JSONUtil.parseFavTeams(NetworkUtil.executeHTTPGet_favTeams(null));
				new GlobalUtil.postApid().execute();
			}
			return hasSession;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * The Facebook overload; only this one sets facebookAuthed, and only after the server accepts
	 * the login.
	 */
	public static void requestSessionID(final Activity activity,
			final Evverel application,final Dialog loginDialog) {
		if(activity instanceof Signup)
			((Signup)activity).handler.sendEmptyMessage(1);
		else if(activity instanceof Login)
			((Login)activity).handler.sendEmptyMessage(1);
		if(LoginUtil.requestSessionID(application,FACEBOOK,"", "", ""))
		{
			GlobalUtil.facebookAuthed = true;
			onLoginSuccess(activity,loginDialog);
		}
	}
	/**
	 * Google login: account is passed as the email argument, and no password is used.
	 */
	public static void requestSessionID(final Activity activity,
			final Evverel application, String account,final Dialog loginDialog) {
		if(activity instanceof Signup)
			((Signup)activity).handler.sendEmptyMessage(1);
		else if(activity instanceof Login)
			((Login)activity).handler.sendEmptyMessage(1);
		if(LoginUtil.requestSessionID(application,GMAIL,account, "", ""))
		{
			onLoginSuccess(activity,loginDialog);
		}
	}
	/**
	 * Twitter login: token and secret travel in the email and name slots of the private method.
	 */
	public static void requestSessionID(Activity activity, Dialog loginDialog,
			Evverel application, String token, String secret) {
		if(activity instanceof Signup)
			((Signup)activity).handler.sendEmptyMessage(1);
		else if(activity instanceof Login)
			((Login)activity).handler.sendEmptyMessage(1);
		if(LoginUtil.requestSessionID(application,TWITTER,token, secret, ""))
		{
			onLoginSuccess(activity,loginDialog);
		}
	}
	/**
	 * Email login notifies only a Login screen and returns the result so the caller can react to
	 * failure; there is no dialog to dismiss.
	 */
	public static boolean requestSessionID(final Activity activity,
			final Evverel application,String account,String password) {
		if(activity instanceof Login)
			((Login)activity).handler.sendEmptyMessage(1);
		if(LoginUtil.requestSessionID(application,EMAIL,account, "", password)){
			onLoginSuccess(activity,null);
			return true;
		}
		return false;
	}
	/**
	 * Account creation notifies only a Signup screen, passing name and password through to
	 * executeHTTPPost_createEmail.
	 */
	public static boolean requestSessionID(final Activity activity,
			final Evverel application,String account,String name,String password) {
		if(activity instanceof Signup)
			((Signup)activity).handler.sendEmptyMessage(1);
		if(LoginUtil.requestSessionID(application,CREATE_EMAIL,account, name, password)){
			onLoginSuccess(activity,null);
			return true;
		}
		return false;
	}

	/**
	 * Starts Facebook authorization with the requested permissions; the outcome arrives in
	 * LoginDialogListener.
	 */
	public static final class LoginClickListener implements View.OnClickListener {
		private Activity mActivity;
		private Dialog mLoginDialog;

		public LoginClickListener(Activity activity, Dialog loginDialog) {
			mActivity = activity;
			mLoginDialog = loginDialog;
		}

		public void action() {
			GlobalUtil.mFacebook.authorize(mActivity, GlobalUtil.PERMISSIONS,
					new LoginDialogListener(mActivity, mLoginDialog));
		}

		public void onClick(View view) {
			action();
		}
	}


	private static final class LoginDialogListener implements
	Facebook.DialogListener {
		private Evverel mApplication;
		private Activity mActivity = null;
		private Dialog mLoginDialog;

		public LoginDialogListener(Activity activity, Dialog loginDialog) {
			mApplication = (Evverel) activity.getApplication();
			mActivity = activity;
			mLoginDialog = loginDialog;
		}

		/**
		 * The token is saved before branching, so fbCredentialsFound is true in every branch.
		 * Report links the token whatever the login state; the other named screens link it only
		 * when GlobalUtil.loggedIn is set. Any other case, such as a NewsFeed while logged out,
		 * falls through to a full Facebook login.
		 */
		public void onComplete(Bundle values) {
			// Save the access token
			SharedPreferences.Editor savedSessionEditor = facebookPreferences.edit();
			String accessToken = values
					.getString("access_token");
			savedSessionEditor.putString("access_token", accessToken);
			savedSessionEditor.commit();

			if(Report.class.isInstance(mActivity)){
				try {
					NetworkUtil.executeHTTPPost_facebook(accessToken);
					GlobalUtil.facebookAuthed = true;
					((Report)mActivity).connectSuccess();
				} catch (Exception e) {
					Toast.makeText(mActivity, mActivity.getString(R.string.networkErrorOccurred), Toast.LENGTH_LONG).show();
				}
			} else if(NewsFeed.class.isInstance(mActivity) && GlobalUtil.loggedIn){
				try {
					NetworkUtil.executeHTTPPost_facebook(accessToken);
					GlobalUtil.facebookAuthed = true;
					((NewsFeed)mActivity).connectSuccess();
				} catch (Exception e) {
					Toast.makeText(mActivity, mActivity.getString(R.string.networkErrorOccurred), Toast.LENGTH_LONG).show();
				}
			} else if(FacebookAuth.class.isInstance(mActivity) && GlobalUtil.loggedIn){
				try {
					NetworkUtil.executeHTTPPost_facebook(accessToken);
					GlobalUtil.facebookAuthed = true;
					((FacebookAuth)mActivity).setResult();
				} catch (Exception e) {
					Toast.makeText(mActivity, mActivity.getString(R.string.networkErrorOccurred), Toast.LENGTH_LONG).show();
				}
			} else if(ShareApp.class.isInstance(mActivity) && GlobalUtil.loggedIn){
				try {
					NetworkUtil.executeHTTPPost_facebook(accessToken);
					GlobalUtil.facebookAuthed = true;
					((ShareApp)mActivity).connectSuccess();
				} catch (Exception e) {
					Toast.makeText(mActivity, mActivity.getString(R.string.networkErrorOccurred), Toast.LENGTH_LONG).show();
				}
			} else if(FindFriends.class.isInstance(mActivity) && GlobalUtil.loggedIn){
				try {
					NetworkUtil.executeHTTPPost_facebook(accessToken);
					GlobalUtil.facebookAuthed = true;
					((FindFriends)mActivity).connectSuccess();
				} catch (Exception e) {
					Toast.makeText(mActivity, mActivity.getString(R.string.networkErrorOccurred), Toast.LENGTH_LONG).show();
				}
			} else if(ItemDetailView.class.isInstance(mActivity) && GlobalUtil.loggedIn){
				try {
					NetworkUtil.executeHTTPPost_facebook(accessToken);
					GlobalUtil.facebookAuthed = true;
					((ItemDetailView)mActivity).connectSuccess();
				} catch (Exception e) {
					Toast.makeText(mActivity, mActivity.getString(R.string.networkErrorOccurred), Toast.LENGTH_LONG).show();
				}
			} else{

				// Called for its side effect of filling userName and facebookId from the "me"
				// request; its boolean result is ignored.
				LoginUtil.loggedIn();
				LoginUtil.requestSessionID(mActivity, mApplication,mLoginDialog);
			}

		}


		/**
		 * Errors and cancellation are all reported through SessionEvents.onLoginError, with a
		 * fixed message for a cancel.
		 */
		public void onFacebookError(FacebookError error) {
			SessionEvents.onLoginError(error.getMessage());
		}

		public void onError(DialogError error) {
			SessionEvents.onLoginError(error.getMessage());			
		}

		@Override
		public void onCancel() {
			SessionEvents.onLoginError("Action Canceled");				
		}
	}

	/**
	 * On a first login, FindFriends is started before the current screen closes. A FacebookAuth
	 * screen gets setResult instead of finish, and failures while dismissing the dialog are
	 * swallowed.
	 */
	private static void onLoginSuccess(Activity activity,Dialog loginDialog) {
		GlobalUtil.loggedIn = true;
		new GlobalUtil.getMyProfile(activity).execute();
		if(GlobalUtil.firstTimeLogin())
		{
			Intent i = new Intent(activity,FindFriends.class);
			activity.startActivity(i);
		}
		if(activity instanceof FacebookAuth)
			((FacebookAuth)activity).setResult();
		else
			activity.finish();
		if(loginDialog != null)
			try{loginDialog.dismiss();}catch(Exception e){}
	}


	/**
	 * A click and a long click both open the same logout confirmation.
	 */
	public static final class LogoutListener implements View.OnLongClickListener, View.OnClickListener {
		private Activity mActivity;

		public LogoutListener(Activity activity) {
			mActivity = activity;
		}
		public boolean onLongClick(View v) {
			action(mActivity);
			return true;
		}

		@Override
		public void onClick(View v) {
			action(mActivity);
		}
		/**
		 * A failing Facebook logout is only printed, so the local logout steps and the return to
		 * Main with the "logout" extra still run.
		 */
		public static void action(final Activity activity) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(activity.getString(R.string.logoutConfirmationTitle))
			.setCancelable(false)
			.setPositiveButton(activity.getString(R.string.logoutConfirm),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int id) {
					try {
						if (GlobalUtil.mFacebook != null)
							GlobalUtil.mFacebook.logout(activity);
					} catch (Exception e) {
						e.printStackTrace();
					}
					logoutSteps();
					Intent intent = new Intent(activity, Main.class);
					intent.putExtra("logout", true);
					activity.startActivity(intent);
					activity.finish();
				}
			})
			.setNegativeButton(activity.getString(R.string.cancelButton),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int id) {
					dialog.cancel();
				}
			});
			final AlertDialog alert = builder.create();
			try{alert.show();}catch(Exception ex){}
		}
		/**
		 * Static, so it is shared across activities: it is set after the first show and reset only
		 * when the user confirms, which keeps repeated session errors from stacking dialogs.
		 */
		static boolean forceLogoutDialogShowing = false;
		public static void forceLogout(final Activity activity){
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setMessage(activity.getString(R.string.errorSomethingWrongWithSession))
					.setCancelable(false)
					.setPositiveButton(activity.getString(R.string.logoutConfirm),
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int id) {
							forceLogoutDialogShowing = false;
							try {
								GlobalUtil.mFacebook.logout(activity);
							} catch (Exception e) {
								e.printStackTrace();
							}
							logoutSteps();
							Intent intent = new Intent(activity, Main.class);
							intent.putExtra("logout", true);
							activity.startActivity(intent);
							activity.finish();
						}
					});
					final AlertDialog alert = builder.create();
					try{
						if(!forceLogoutDialogShowing) 
							alert.show();
						forceLogoutDialogShowing = true;
					}catch(Exception ex){}
				}
			});
		}
		/**
		 * Starts the server logout task, resets the in-memory user and auth flags and favourite
		 * teams, then clears stored session and Facebook data; an exception from any step skips
		 * the steps after it.
		 */
		static void logoutSteps()
		{
			try {
				new GlobalUtil.logout().execute();
				userName = null;
				GlobalUtil.loggedIn = false;
				GlobalUtil.facebookAuthed = false;
				GlobalUtil.twitterAuthed = false;
				JSONUtil.favTeams = null;
				LoginUtil.setUserId("");
				LoginUtil.userName = "";
				LoginUtil.clearSessionAndFBData();
			} catch (Exception e){}
		}
	}
}
