package com.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.adapter.DropDownAdapter;
import com.evverel.ChannelPager;
import com.evverel.Evverel;
import com.evverel.HomeSettings;
import com.evverel.IntentReceiver;
import com.evverel.Login;
import com.evverel.R;
import com.evverel.Report;
import com.evverel.SearchActivity;
import com.evverel.Signup;
import com.evverel.YouPager;
import com.facebook.android.Facebook;
import com.markupartist.android.widget.ActionBar;
import com.urbanairship.UAirship;
import com.urbanairship.push.CustomPushNotificationBuilder;
import com.urbanairship.push.PushManager;
import com.viewpagerindicator.TitlePageIndicator;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Global state and helpers of the application: settings, server addresses, session,
 * preference-backed flags, common dialogs and action-bar items, and the small background tasks
 * shared by several screens. Created by Evverel in every process.
 */
public class GlobalUtil {
	private static final String LOG_TAG = "GlobalUtil";

	// ==========================================================================================
	// SETTINGS
	// ==========================================================================================

	public static final boolean debugging = false;

	// the Java system property evverel.url points the app at another server
	private static final String URL_SETTING = System.getProperty("evverel.url");
	public static final String BASE_URL = URL_SETTING == null ? "https://www.evverel.com/"
			: (URL_SETTING.endsWith("/") ? URL_SETTING : URL_SETTING + "/");
	public static final String BASE_URL_NOSLASH = BASE_URL.substring(0, BASE_URL.length() - 1);
	public static final String ajaxVersion = "2";

	// Twitter's OAuth addresses; the server replacement stands in for them when evverel.url is set
	public static final String TWITTER_REQUEST_TOKEN_URL = URL_SETTING == null
			? "https://api.twitter.com/oauth/request_token" : BASE_URL + "oauth/request_token";
	public static final String TWITTER_ACCESS_TOKEN_URL = URL_SETTING == null
			? "https://api.twitter.com/oauth/access_token" : BASE_URL + "oauth/access_token";
	public static final String TWITTER_AUTHORIZE_URL = URL_SETTING == null
			? "https://api.twitter.com/oauth/authorize" : BASE_URL + "oauth/authorize";
	// Facebook's Graph address of the user's friends, the same way
	public static final String FACEBOOK_FRIENDS_URL = URL_SETTING == null
			? "https://graph.facebook.com/me/friends" : BASE_URL + "graph/me/friends";

	// keys of the outside services (placeholders)
	public static final String FLURRY = "EVVEREL_FLURRY_KEY";
	public static final String CONSUMER_KEY = "evverel-consumer-key";
	public static final String CONSUMER_SECRET = "evverel-consumer-secret";
	public static final String FACEBOOK_APP_ID = "100000000000001";
	public static String[] PERMISSIONS = new String[] { "email", "publish_stream", "offline_access" };

	// fetch attempts of the channel and detail screens
	public static final int numRetries = 3;
	public static final long waitBetweenRetries = 1000;

	// notification type of the "connect your fantasy league" nag (JSONUtil.notification makes 0-4)
	public static final int FANTASY_NOTIFICATION = 5;

	// poll votes after which the "rate the app" dialog is shown, once
	private static final int VOTES_BEFORE_RATE_DIALOG = 5;

	// ==========================================================================================
	// STATE
	// ==========================================================================================

	public static boolean loggedIn = false;
	public static boolean facebookAuthed = false;
	public static boolean twitterAuthed = false;
	public static boolean socialFragmentRefresh = false;
	public static boolean pictureAdded = false;
	public static boolean detailViewFromSocial = false;
	/**
	 * Notification thumbnails are requested at half this size, 55 with the default.
	 */
	public static int smallPictureSize = 110;
	public static int displayWidth = 480;
	public static int displayHeight = 800;
	// list row and pager page opened in the detail view, and the counts it hands back
	public static int position = 0;
	public static int pagerPosition = 0;
	public static NewDataObject newDataObject = null;
	public static Activity forTwitterActivity = null;
	public static Facebook mFacebook = null;

	/**
	 * Only the constructor sets this. The preference helpers and urbanAirshipTakeOff need
	 * getSingletonObject to have run first, or they dereference null.
	 */
	private static Evverel mApplication = null;
	private static LocationObject userLocation = null;
	// session id used instead of the stored one by the thread of a logout request
	private static final ThreadLocal<String> sessionIDOfThread = new ThreadLocal<String>();

	private static GlobalUtil GlobalUtilObject = null;

	private GlobalUtil(Evverel application) {
		mApplication = application;
		// Each new instance gets a fresh Facebook object, so a token held by the previous one is
		// dropped.
		mFacebook = new Facebook(FACEBOOK_APP_ID);
		// a user who logged in before starts logged in (Main corrects it if the session is unusable)
		loggedIn = LoginUtil.sessionIDFound();
	}

	public static synchronized GlobalUtil getSingletonObject(Evverel application) {
		// one application per process; a new one (a new test) starts afresh
		if (GlobalUtilObject == null || mApplication != application) {
			// The constructor overwrites mApplication, mFacebook and loggedIn, so replacing the
			// object also resets that shared static state.
			GlobalUtilObject = new GlobalUtil(application);
		}
		return GlobalUtilObject;
	}

	/*
	 * Logs the heap use when debugging
	 */
	public static void logHeap(Class<?> cls, String label) {
		// debugging is a constant false, so nothing is logged until it is changed. Figures are in
		// KB, and used means total minus free.
		if (debugging) {
			Runtime rt = Runtime.getRuntime();
			Log.d(cls.getSimpleName(), label + ": heap " + (rt.totalMemory() - rt.freeMemory()) / 1024
					+ "KB used of " + rt.maxMemory() / 1024 + "KB");
		}
	}

	// ==========================================================================================
	// SERVER ADDRESSES
	// ==========================================================================================

	/*
	 * Each section with its placeholder tokens, in the order NetworkUtil replaces them
	 */
	private static final String[] SECTIONS = {
		"twitter_auth", "facebook_auth", "post_image_upload", "invite_friends", "post_report",
		"post_share team_game_id type_of_id", "profile_confirm", "shareable_comment_post shareableid",
		"new_order", "set_apid", "login_email", "login_twitter", "create_email", "check_email",
		"app_share_url", "url_logout", "login_url facebookID access_token",
		"login_url_google email_address", "version_check", "profile", "flag_shareable some_id",
		"get_images type id", "get_team_image id type", "get_default_image", "get_images_default",
		"get_image_details image_id", "get_favorite_teams_url", "get_left_menu_url",
		"follow_url type_of_item the_id_of_the_type", "unfollow_url type_of_item the_id_of_the_type",
		"short_url shareableid", "ticker_item", "global_autocomplete search_term",
		"get_preferences_data", "set_preference some_id value", "global_recent", "global_trending",
		"following_list_url", "find_friends_facebook", "find_friends_twitter", "places_token",
		"game_update_url game_id",
		"my_photo_feed_url myid", "league_photo_feed_url leagueid", "team_photo_feed_url teamid",
		"region_photo_feed_url regionid", "user_photo_feed_url userid",
		"player_photo_feed_url playerid", "game_photo_feed_url gameid",
		"fantasyteam_photo_feed_url fantasyteamid",
		"league_feed_url_withid type someleagueid", "league_feed_url type",
		"social_photo_feed_url_withid type id", "social_photo_feed_url type", "social_pages",
		"channel_pages addon", "games_pages", "notifications_clear", "notifications_url",
		"notification_url", "notification_count_url", "home_data_url", "guide_url",
		"league_list_url league_id", "league_list_url_withtype type league_id",
		"shareable_detail_url shareableid", "gamechat_url id", "shareable_like_url shareableid",
		"shareable_unlike_url shareableid", "get_fans type id",
		"comment_vote_url some_id action direction", "poll_vote_url some_id", "poll_share_url some_id"
	};
	/**
	 * Built once from SECTIONS. The first word is the key and the rest become path segments:
	 * "post_share team_game_id type_of_id" maps post_share to "team_game_id/type_of_id/", and a
	 * lone name maps to "".
	 */
	private static final HashMap<String, String> SECTION_PATHS = new HashMap<String, String>();
	static {
		for (String entry : SECTIONS) {
			// Splits on single spaces only; a doubled space would add an empty "/" segment.
			String[] parts = entry.split(" ");
			String path = "";
			for (int i = 1; i < parts.length; i++) {
				path += parts[i] + "/";
			}
			// A repeated section name keeps only the path of its last entry.
			SECTION_PATHS.put(parts[0], path);
		}
	}

	/**
	 * Returns the URL template of a server section: BASE_URL + "api/" + its tokens as path
	 * segments + "/?s=" + section. get_fans ends in "&" since NetworkUtil appends "cursor=" to it.
	 * @return the template, or null for an unknown section
	 */
	public static String getURLForSection(String section) {
		// Section names are matched exactly, case included.
		String path = SECTION_PATHS.get(section);
		if (path == null) {
			return null;
		}
		// For example, post_share gives BASE_URL + "api/team_game_id/type_of_id/?s=post_share".
		// The tokens stay literal for NetworkUtil to replace.
		String url = BASE_URL + "api/" + path + "?s=" + section;
		if (section.equals("get_fans")) {
			url += "&";
		}
		return url;
	}

	// ==========================================================================================
	// SESSION
	// ==========================================================================================

	public static SharedPreferences getSharedPreferences() {
		// A private file of its own, separate from the default preferences that facebookDefault
		// and twitterDefault read.
		return mApplication.getSharedPreferences("applicationPreferences", Context.MODE_PRIVATE);
	}

	/**
	 * @return the session id of the logged in user, null or "" when there is none
	 */
	public static String returnSessionID() {
		// Non-null only on the thread of a running logout task, which must still send the old id
		// after the stored one is cleared.
		String sessionID = sessionIDOfThread.get();
		if (sessionID != null) {
			return sessionID;
		}
		// null when never stored, "" after setSessionID(null).
		return getSharedPreferences().getString("session_id", null);
	}

	public static void setSessionID(String sessionID, boolean facebookLogin) {
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		// null is stored as "", so a cleared session reads back as "" rather than null; callers
		// check both.
		editor.putString("session_id", sessionID == null ? "" : sessionID);
		editor.putBoolean("facebookLogin", facebookLogin);
		// commit writes to disk before returning, so the id survives even if the process ends
		// right after.
		editor.commit();
	}

	public static boolean isFacebookLogin() {
		return getSharedPreferences().getBoolean("facebookLogin", false);
	}

	/**
	 * @return the password as the server stores it: its SHA-1 digest in hex
	 */
	public static String encryptedPassword(String password) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-1");
			// UTF-8 bytes, so a non-ASCII password gives the same digest on every device.
			byte[] hash = digest.digest(password.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : hash) {
				// %02x keeps leading zeros and prints a negative byte unsigned, e.g. -1 as "ff";
				// the 20 digest bytes give 40 hex characters.
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			return password;
		}
	}

	/**
	 * @return true the first time a user logs in on this device
	 */
	public static boolean firstTimeLogin() {
		// This consumes the flag: only the first call ever returns true, so callers must ask once
		// and keep the answer.
		return firstTime("loggedInBefore");
	}

	/**
	 * Whether to offer the server's Facebook-connect modal: only to a logged in user, once per
	 * modal version ("0" means there is no modal)
	 */
	public static boolean showAuthFacebook(String modalVersion) {
		// "0" means there is no modal, and a logged out user is never offered it.
		if (modalVersion == null || modalVersion.equals("0") || !LoginUtil.sessionIDFound()) {
			return false;
		}
		SharedPreferences prefs = getSharedPreferences();
		// The stored default "0" never equals a real version, so the first real version is always
		// offered.
		if (modalVersion.equals(prefs.getString("facebookModalVersion", "0"))) {
			return false;
		}
		// Recorded before returning true, so each version is offered at most once, even if showing
		// it fails.
		prefs.edit().putString("facebookModalVersion", modalVersion).commit();
		return true;
	}

	// ==========================================================================================
	// PREFERENCE-BACKED FLAGS
	// ==========================================================================================

	/*
	 * True only the first time it is asked for the given key
	 */
	private static boolean firstTime(String key) {
		SharedPreferences prefs = getSharedPreferences();
		if (prefs.getBoolean(key, false)) {
			return false;
		}
		// Stored before returning true, so every later call returns false, also after a restart.
		prefs.edit().putBoolean(key, true).commit();
		return true;
	}

	private static void setFlag(String key, boolean value) {
		getSharedPreferences().edit().putBoolean(key, value).commit();
	}

	// default sharing settings, kept by the Preferences screen under these keys
	public static boolean facebookDefault() {
		// Reads the default preferences, not applicationPreferences. Both sharing defaults stay on
		// until the user turns them off.
		return PreferenceManager.getDefaultSharedPreferences(mApplication).getBoolean("facebookDefault", true);
	}

	public static boolean twitterDefault() {
		return PreferenceManager.getDefaultSharedPreferences(mApplication).getBoolean("twitterDefault", true);
	}

	// the share toggles last used for a comment
	public static boolean facebookCommentLast() {
		return getSharedPreferences().getBoolean("facebookCommentLast", false);
	}

	public static boolean twitterCommentLast() {
		return getSharedPreferences().getBoolean("twitterCommentLast", false);
	}

	public static void setFacebookCommentLast(boolean on) {
		setFlag("facebookCommentLast", on);
	}

	public static void setTwitterCommentLast(boolean on) {
		setFlag("twitterCommentLast", on);
	}

	public static boolean showShareOverlay() {
		// Stored as "hidden", so a missing key, read as false, means shown; the other show/hide
		// pairs work the same way.
		return !getSharedPreferences().getBoolean("shareOverlayHidden", false);
	}

	public static void hideShareOverlay() {
		setFlag("shareOverlayHidden", true);
	}

	public static boolean showWelcomeScreen() {
		return !getSharedPreferences().getBoolean("welcomeScreenHidden", false);
	}

	public static void hideWelcomeScreen() {
		setFlag("welcomeScreenHidden", true);
	}

	public static boolean showFantasyNag() {
		return !getSharedPreferences().getBoolean("fantasyNagHidden", false);
	}

	public static void hideFantasyNag() {
		setFlag("fantasyNagHidden", true);
	}

	public static boolean showAddTeamNag() {
		return !getSharedPreferences().getBoolean("addTeamNagHidden", false);
	}

	public static void hideAddTeamNag() {
		setFlag("addTeamNagHidden", true);
	}

	public static void incrementTimesVoted() {
		SharedPreferences prefs = getSharedPreferences();
		// A missing count starts at 0; the read and the write are separate steps.
		prefs.edit().putInt("timesVoted", prefs.getInt("timesVoted", 0) + 1).commit();
	}

	/**
	 * @return true once, when the user has voted enough times
	 */
	public static boolean showRateDialog() {
		// && short-circuits, so the one-time flag is consumed only once the fifth vote is reached.
		// After that this returns false for good.
		return getSharedPreferences().getInt("timesVoted", 0) >= VOTES_BEFORE_RATE_DIALOG
				&& firstTime("rateDialogShown");
	}

	public static boolean getOngoingEnabled() {
		// The ongoing notification and vibration both default to on.
		return getSharedPreferences().getBoolean("ongoingNotification", true);
	}

	public static boolean getVibrateEnabled() {
		return getSharedPreferences().getBoolean("vibrateOnNotification", true);
	}

	public static String getNotificationSound() {
		// With no choice stored, the system default notification sound is used.
		return getSharedPreferences().getString("soundOnNotification",
				android.provider.Settings.System.DEFAULT_NOTIFICATION_URI.toString());
	}

	// ==========================================================================================
	// PUSH (URBAN AIRSHIP)
	// ==========================================================================================

	public static void urbanAirshipTakeOff() {
		// Needs mApplication, so getSingletonObject must run first.
		UAirship.takeOff(mApplication);
	}

	/*
	 * Applies the notification settings to the pushes
	 */
	public static void setUrbanCustomNotification() {
		// Vibration and sound are read from the stored settings on each call, so call this again
		// after they change.
		PushManager.shared().getPreferences().setVibrateEnabled(getVibrateEnabled());
		CustomPushNotificationBuilder notification = new CustomPushNotificationBuilder();
		// The builder is replaced on each call, so a new sound takes effect from the next push.
		notification.soundUri = Uri.parse(getNotificationSound());
		PushManager.shared().setNotificationBuilder(notification);
	}

	// ==========================================================================================
	// LOCATION
	// ==========================================================================================

	/*
	 * Starts finding the user's location: the last known one now, a fresh one when it comes
	 */
	public static void getUserLocation(Evverel application) {
		try {
			LocationManager lm = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
			// The network fix is preferred and GPS is the fallback; if both are null, the earlier
			// location is kept.
			Location last = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (last == null) {
				last = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			}
			if (last != null) {
				setUserLocation(last);
			}
			// A null looper means the calling thread's looper receives the update, so the caller's
			// thread needs one; otherwise the exception is caught below.
			lm.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, new LocationListener() {
				public void onLocationChanged(Location location) {
					setUserLocation(location);
				}
				public void onStatusChanged(String provider, int status, Bundle extras) {
				}
				public void onProviderEnabled(String provider) {
				}
				public void onProviderDisabled(String provider) {
				}
			}, null);
		} catch (Exception e) {
			// A missing location permission or provider also ends here, leaving the location
			// unchanged.
			Log.e(LOG_TAG, "location: " + e.getMessage());
		}
	}

	/**
	 * Filled in a new object and published with one assignment, so readers never see a latitude
	 * and longitude from different fixes.
	 */
	private static void setUserLocation(Location location) {
		LocationObject found = new LocationObject();
		found.latitude = location.getLatitude();
		found.longitude = location.getLongitude();
		userLocation = found;
	}

	/**
	 * @return the last location found, or null
	 */
	public static LocationObject getUserLocation() {
		return userLocation;
	}

	public static String userLat() {
		// Read once into a local, so the null check and the value use the same object.
		LocationObject location = userLocation;
		return location == null ? null : Double.toString(location.latitude);
	}

	public static String userLng() {
		LocationObject location = userLocation;
		return location == null ? null : Double.toString(location.longitude);
	}

	// ==========================================================================================
	// DIALOGS AND SMALL UI HELPERS
	// ==========================================================================================

	/*
	 * Asks a logged out user to log in or sign up (both screens offer Google, Facebook and
	 * Twitter; they finish after the log in, back to the screen the user was on)
	 */
	public static void showLogInDialog(final Activity activity) {
		// The which index in onClick follows this order: 0 is log in, 1 is sign up.
		final String[] choices = { activity.getString(R.string.logIn), activity.getString(R.string.signupTitle) };
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(activity.getString(R.string.mustBeLoggedIn))
		.setItems(choices, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					activity.startActivity(new Intent(activity, Login.class));
				} else {
					activity.startActivity(new Intent(activity, Signup.class));
				}
			}
		})
		.setNegativeButton(activity.getString(R.string.cancelButton), null);
		try {
			// show() can fail once the activity's window is gone; the dialog is then simply not
			// shown.
			builder.create().show();
		} catch (Exception e) {
		}
	}

	/*
	 * Tells the user there is no network: retry restarts the screen, quit closes it
	 */
	public static void displayNoNetworkDialog(final Activity activity) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(activity.getString(R.string.errorNoNetwork))
		.setCancelable(false)
		.setPositiveButton(activity.getString(R.string.retryButton), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Taken before finish, so the same intent, extras included, restarts the screen.
				Intent restart = activity.getIntent();
				activity.finish();
				activity.startActivity(restart);
			}
		})
		.setNegativeButton(activity.getString(R.string.quitButton), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				activity.finish();
			}
		});
		try {
			builder.create().show();
		} catch (Exception e) {
		}
	}

	/*
	 * Shows a "+N points" toast
	 */
	public static void showPointToast(Activity activity, int points) {
		View layout = activity.getLayoutInflater().inflate(R.layout.point_toast,
				(ViewGroup) activity.findViewById(R.id.point_toast_root));
		((TextView) layout.findViewById(R.id.points)).setText("+" + points + " points");
		Toast toast = new Toast(activity.getApplicationContext());
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(layout);
		toast.show();
	}

	/*
	 * Removes the underline of the links of the text view; the new spans get the given flags
	 */
	public static void stripUnderlines(TextView textView, int flags) {
		// Works on a copy; the view changes only when the copy is set back.
		Spannable s = new SpannableString(textView.getText());
		for (URLSpan span : s.getSpans(0, s.length(), URLSpan.class)) {
			int start = s.getSpanStart(span);
			int end = s.getSpanEnd(span);
			s.removeSpan(span);
			// The replacement covers the same start and end, so the link's range and target stay
			// the same.
			s.setSpan(new URLSpanNoUnderline(span.getURL()), start, end, flags);
		}
		textView.setText(s);
	}

	private static class URLSpanNoUnderline extends URLSpan {
		public URLSpanNoUnderline(String url) {
			super(url);
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			// Calls super first so the link colour is kept, then turns off only the underline.
			super.updateDrawState(ds);
			ds.setUnderlineText(false);
		}
	}

	/**
	 * @return the address UserInterceptor opens as the profile of the user
	 */
	public static Uri getUserProfileUri(String userId) {
		return Uri.parse("userhitpost://" + userId);
	}

	/**
	 * Follows or unfollows an item in the background; on failure sends 0 to the handler so that
	 * the caller can undo its change
	 * @param currentlyFollowing the state before the toggle
	 */
	public static void toggleFollow(final boolean currentlyFollowing, final String type, final String id,
			final Activity activity, final Handler handler) {
		// Runs the request off the UI thread. Success sends nothing, so the handler hears only
		// about failures.
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					// currentlyFollowing true means this toggle unfollows.
					if (currentlyFollowing) {
						return NetworkUtil.executeHTTPGet_unfollow(type, id, activity);
					}
					return NetworkUtil.executeHTTPGet_follow(type, id, activity);
				} catch (Exception e) {
					// Any exception counts as a failure and triggers the undo message.
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean success) {
				if (!success) {
					handler.sendEmptyMessage(0);
				}
			}
		}.execute();
	}

	// ==========================================================================================
	// ACTION BAR AND NAVIGATION
	// ==========================================================================================

	/**
	 * Installs the navigation drop-down in the action bar, titled displayText; updateLeftMenu
	 * fills it
	 */
	public static DropDownAdapter buildNavigation(ActionBar actionBar, final Activity activity, String displayText) {
		DropDownAdapter.DropDownItem title = new DropDownAdapter.DropDownItem(displayText, "", false, "");
		final DropDownAdapter adapter = new DropDownAdapter(activity,
				new ArrayList<DropDownAdapter.DropDownRow>(), title);
		actionBar.setDropDownAdapter(adapter, new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Checks run in order: items, search and headers work while logged out, and every
				// other row needs a login.
				DropDownAdapter.DropDownRow row = adapter.getItem(position);
				if (row instanceof DropDownAdapter.DropDownItem) {
					DropDownAdapter.DropDownItem item = (DropDownAdapter.DropDownItem) row;
					Intent i = new Intent(activity, ChannelPager.class);
					i.putExtra("urlEnding", item.url);
					i.putExtra("noFav", item.noFav);
					// Falls back to the item title when no page name is given.
					i.putExtra("displayText", item.pageDisplayName != null ? item.pageDisplayName : item.title);
					i.putExtra("id", item.id);
					i.putExtra("type", item.subtype);
					activity.startActivity(i);
				} else if (row instanceof DropDownAdapter.SearchItem) {
					activity.startActivity(new Intent(activity, SearchActivity.class));
				} else if (row instanceof DropDownAdapter.SportsHeader) {
					// a header only
				} else if (!loggedIn) {
					showLogInDialog(activity);
				} else if (row instanceof DropDownAdapter.ProfileItem) {
					activity.startActivity(new Intent(activity, YouPager.class));
				} else {
					// the favorites header and the empty favorites row lead to the favorites editor
					activity.startActivity(new Intent(activity, HomeSettings.class));
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		return adapter;
	}

	/*
	 * Adds the "new post" action: the post screen for a logged in user, else the log in dialog
	 */
	public static void addShareAction(ActionBar actionBar, final Activity activity) {
		actionBar.addAction(actionBar.newAction().setIcon(R.drawable.share_plus)
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						// Read at click time, so logging in later changes the result without
						// rebuilding the bar.
						if (loggedIn) {
							activity.startActivity(new Intent(activity, Report.class));
						} else {
							showLogInDialog(activity);
						}
						return true;
					}
				}));
	}

	/*
	 * Adds the search action, which opens the search screen
	 */
	public static void addSearchAction(ActionBar actionBar, final Activity activity) {
		actionBar.addAction(actionBar.newAction().setIcon(R.drawable.search)
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						activity.startActivity(new Intent(activity, SearchActivity.class));
						return true;
					}
				}));
	}

	/*
	 * Styles the page titles of a channel
	 */
	public static void setIndicatorProperties(ViewPager pager, TitlePageIndicator indicator) {
		indicator.setTypeface(FontUtil.RobotoBold);
		indicator.setSelectedBold(true);
	}

	// ==========================================================================================
	// DATA CLASSES
	// ==========================================================================================

	/*
	 * A friend to invite
	 */
	public static class ContactDetails {
		public String displayName;
		// e-mail address, phone number, Facebook id or user id, after typeOfContactInfo
		public String bestAvailableContact;
		// 0 e-mail, 1 phone, 2 Facebook, 3 Evverel user
		public int typeOfContactInfo;
		// 1 Evverel following list, 2 Facebook, 3 address book
		public int source;
		public boolean selected = false;

		/**
		 * Indexed by typeOfContactInfo, so that value must stay within 0-3; any other value throws
		 * ArrayIndexOutOfBoundsException.
		 */
		private static final String[] KINDS = { "email", "sms", "facebook", "user" };

		/**
		 * @return the invite target as "kind:value"
		 */
		public String typeIdString() {
			return KINDS[typeOfContactInfo] + ":" + bestAvailableContact;
		}
	}

	/*
	 * The new notifications shown in the notification bar (see checkForNotification)
	 */
	public static class Notification {
		// 0 one with points, 1 one without (the default), 2 several, 3 none, 4 add-team nag,
		// FANTASY_NOTIFICATION the fantasy league nag
		public int type = 1;
		public int notificationCount = 0;
		public String img = "";
		public boolean hasImage = false;
		public String notificationText = "";
		public boolean hasNotificationText = false;
		public boolean isComment = false;
		public boolean isCommentVote = false;
		public String commentId = "";
		public String pointsAdded = "";
		public boolean hasPoints = false;
		public String shareableId = "";
	}

	/*
	 * The counts of an item changed in the detail view, handed back to the list
	 */
	public static class NewDataObject {
		public int cheerCount = 0;
		public int answerCount = 0;
		public int commentCount = 0;
		public boolean userHasLiked = false;
		public String gameTime = "";
		public String gameTimeGameList = "";
		public String gameStatus = "";
		public String team1Score = "";
		public String team2Score = "";
		public String gameScore = "";
		public boolean gameLive = false;
		public String lastAction = "";
	}

	/*
	 * A favorite team
	 */
	public static class TeamItem {
		public String title;
		public String id;
		public String img;
	}

	public static class LocationObject {
		public double latitude;
		public double longitude;
	}

	// ==========================================================================================
	// BACKGROUND TASKS
	// ==========================================================================================

	/*
	 * Checks for new notifications and shows them in the notification bar of the screen
	 * (the RelativeLayout holding the views of R.layout.notification). It may be started from
	 * any thread, so views are touched only in onPostExecute.
	 */
	public static class checkForNotification extends AsyncTask<Void, Void, Notification> {
		View mNotification;
		Activity mActivity;
		Animation hideAnimation;
		private boolean mFromService;
		private boolean mInHome;

		public checkForNotification(RelativeLayout notificationLayout, Activity activity,
				boolean fromService, boolean inHome) {
			mNotification = notificationLayout;
			mActivity = activity;
			mFromService = fromService;
			mInHome = inHome;
		}

		@Override
		protected Notification doInBackground(Void... params) {
			try {
				Notification n = JSONUtil.notification(NetworkUtil.executeHTTPGet_Notification(mActivity),
						mFromService, mInHome, null);
				// The fantasy nag replaces only "none", so it appears only when there is nothing
				// else to show.
				if (n.type == 3 && JSONUtil.showFantasyNotification) {
					n.type = FANTASY_NOTIFICATION;
				}
				return n;
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(Notification n) {
			// On a failed fetch, or when there is no bar, the bar is left as it was.
			if (n == null || mNotification == null) {
				return;
			}
			// When there are no notifications, the bar is hidden without animation.
			if (n.type == 3) {
				mNotification.setVisibility(View.GONE);
				return;
			}
			hideAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.slide_up);

			View withPoints = mNotification.findViewById(R.id.SocialNotificationWithPoints);
			View noPoints = mNotification.findViewById(R.id.SocialNotificationNoPoints);
			View multiple = mNotification.findViewById(R.id.MultipleNotification);
			View addTeamNag = mNotification.findViewById(R.id.AddTeamNag);
			View fantasy = mNotification.findViewById(R.id.FantasyNotification);
			// All variants are hidden first, so a reused bar shows only the new one.
			withPoints.setVisibility(View.GONE);
			noPoints.setVisibility(View.GONE);
			multiple.setVisibility(View.GONE);
			addTeamNag.setVisibility(View.GONE);
			fantasy.setVisibility(View.GONE);

			// Types 0 and 1 share this case, and hasPoints, not the type, picks the view. Type 3
			// returned earlier, so default catches FANTASY_NOTIFICATION and any other type.
			switch (n.type) {
			case 0:
			case 1:
				if (n.hasPoints) {
					withPoints.setVisibility(View.VISIBLE);
					showSocial(n, R.id.UserImageWithPoints, R.id.NotificationTextWithPoints);
					((TextView) mNotification.findViewById(R.id.PointsAddedWithPoints)).setText(n.pointsAdded);
				} else {
					noPoints.setVisibility(View.VISIBLE);
					showSocial(n, R.id.UserImageNoPoints, R.id.NotificationTextNoPoints);
				}
				break;
			case 2:
				multiple.setVisibility(View.VISIBLE);
				((TextView) mNotification.findViewById(R.id.NotificationCountText)).setText(n.notificationText);
				break;
			case 4:
				addTeamNag.setVisibility(View.VISIBLE);
				break;
			default:
				fantasy.setVisibility(View.VISIBLE);
			}

			// The listeners are replaced on every run so they act on this notification.
			mNotification.setOnClickListener(new NotificationClickListener(this, n));
			mNotification.findViewById(R.id.closeX).setOnClickListener(new NotificationDismissListener(this, n));
			// Slides down only when the bar is hidden, so refreshing a visible bar does not replay
			// the animation.
			if (mNotification.getVisibility() != View.VISIBLE) {
				mNotification.setVisibility(View.VISIBLE);
				mNotification.startAnimation(AnimationUtils.loadAnimation(mActivity, R.anim.slide_down));
			}
		}

		private void showSocial(Notification n, int imageId, int textId) {
			ImageView image = (ImageView) mNotification.findViewById(imageId);
			if (n.hasImage) {
				image.setVisibility(View.VISIBLE);
				// Cleared first so the previous image does not show while the new one loads.
				image.setImageDrawable(null);
				ImageUtil.imageCache.loadAsync(n.img,
						new MyImageCallback(mActivity, image, MyImageCallback.THUMBNAIL, smallPictureSize / 2), mActivity);
			} else {
				image.setVisibility(View.GONE);
			}
			((TextView) mNotification.findViewById(textId)).setText(n.notificationText);
		}
	}

	/*
	 * Marks the user's notifications as read
	 */
	public static class clearNotifications extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			// Reset before the request, so the local count is cleared even if the request fails.
			IntentReceiver.notificationQueue = 0;
			NetworkUtil.executeHTTPClearNotifications(null);
			return null;
		}
	}

	/*
	 * Sends the push id of the device to the server
	 */
	public static class postApid extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			// null until push registration has produced an id; nothing is sent in that case.
			String apid = PushManager.shared().getAPID();
			if (apid != null) {
				NetworkUtil.executeHTTPPost_apid(apid);
			}
			return null;
		}
	}

	/*
	 * Logs in with a Google account of the device
	 */
	public static class requestSessionID extends AsyncTask<Void, Void, Void> {
		private Activity mActivity;
		private String mEmail;
		private Dialog mLoginDialog;

		public requestSessionID(Activity activity, String email, Dialog loginDialog) {
			mActivity = activity;
			mEmail = email;
			mLoginDialog = loginDialog;
		}

		@Override
		protected Void doInBackground(Void... params) {
			LoginUtil.requestSessionID(mActivity, (Evverel) mActivity.getApplication(), mEmail, mLoginDialog);
			return null;
		}
	}

	/*
	 * Reloads the navigation drop-down
	 */
	public static class updateLeftMenu extends AsyncTask<Void, Void, List<DropDownAdapter.DropDownRow>> {
		private Activity mActivity;
		private DropDownAdapter mAdapter;

		public updateLeftMenu(Activity activity, DropDownAdapter adapter) {
			mActivity = activity;
			mAdapter = adapter;
		}

		@Override
		protected List<DropDownAdapter.DropDownRow> doInBackground(Void... params) {
			try {
				return JSONUtil.leftMenu(NetworkUtil.executeHTTPGet_leftMenu(mActivity));
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(List<DropDownAdapter.DropDownRow> rows) {
			// A failed load or a missing adapter keeps the current menu.
			if (rows != null && mAdapter != null) {
				mAdapter.update(rows);
			}
		}
	}

	/*
	 * Reloads the profile of the logged in user
	 */
	public static class getMyProfile extends AsyncTask<Void, Void, Void> {
		private Activity mActivity;

		public getMyProfile(Activity activity) {
			mActivity = activity;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Failures are ignored and nothing is reported to the caller.
				JSONUtil.myprofile(NetworkUtil.executeHTTPGet_profile(mActivity));
			} catch (Exception e) {
			}
			return null;
		}
	}

	/*
	 * Tells the server that the user logs out. Created just before LoginUtil clears the stored
	 * session, so it keeps the session id for its own request.
	 */
	public static class logout extends AsyncTask<Void, Void, Void> {
		/**
		 * The field initializer runs on the creating thread at construction, before LoginUtil
		 * clears the stored id; reading it in doInBackground would be too late.
		 */
		private String mSessionID = returnSessionID();

		@Override
		protected Void doInBackground(Void... params) {
			// "" is what setSessionID stores for null, so either value means there is nobody to
			// log out.
			if (mSessionID == null || mSessionID.equals("")) {
				return null;
			}
			// returnSessionID on this thread now returns this id, so the request carries it.
			sessionIDOfThread.set(mSessionID);
			try {
				NetworkUtil.executeHTTPGet_logout();
			} catch (Exception e) {
			} finally {
				// Removed in finally because AsyncTask threads are pooled; a leftover id would
				// leak into later tasks on the same thread.
				sessionIDOfThread.remove();
			}
			return null;
		}
	}
}
