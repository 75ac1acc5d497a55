/*
 * Drives the app's account flows end to end under Robolectric against a test server: the first-run
 * welcome, signup and login by e-mail, Google, Facebook and Twitter sign-in, the server's modal
 * prompt, and logging out. Each test resets the app through AppDriver and ends by clearing the
 * server's modal. Between those steps a test starts activities, clicks their views and calls
 * AppDriver.settle so background work can finish. It then reads, in order, the intents the app
 * started from AppDriver.nextStarted. Outcomes are checked in the static GlobalUtil and LoginUtil
 * state and by asking the server for the session's profile.
 */
package com.evverel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.widget.EditText;

import com.evverel.server.EvverelServer;
import com.evverel.server.TestServer;
import com.twitter.PrepareRequestTokenActivity;
import com.util.GlobalUtil;
import com.util.LoginUtil;
import com.util.NetworkUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;

@RunWith(EvverelTestRunner.class)
public class AccountsTest {
	/**
	 * Static, so it keeps rising across every test in the run; together with nanoTime in email()
	 * it keeps any two made-up addresses apart.
	 */
	private static int users = 0;

	@Before
	public void setUp() {
		AppDriver.setUp();
		// each test's app is new (GlobalUtil sets loggedIn from the stored session); these flags are not reset
		GlobalUtil.facebookAuthed = false;
		GlobalUtil.twitterAuthed = false;
	}

	@After
	public void tearDown() {
		// Clears a modal that a test set with setModal, so Main in a later test does not meet it.
		EvverelServer.setModal(null, null);
	}

	/** A new e-mail address for each user a test makes. */
	private static String email(String name) {
		// With users at 3, email("sam") gives "sam3.", then the nanoTime value, then
		// "@accounts.test", and leaves users at 4.
		return name + (users++) + "." + System.nanoTime() + "@accounts.test";
	}

	/** The next started activity of the given class, skipping others (FindFriends after a first log in...). */
	private static Intent started(Class<?> cls) {
		// Takes started intents in order until one names cls; those passed over are gone, so a
		// later started() or nextStarted() call cannot see them. An empty queue, where nextStarted
		// returns null, ends in the AssertionError.
		for (Intent i; (i = AppDriver.nextStarted()) != null; ) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) return i;
		}
		throw new AssertionError("no " + cls.getSimpleName() + " was started");
	}

	private static String profile(String session) throws Exception {
		// Tests search the returned text for JSON fields such as display_name, facebook or
		// twitter; after the session has ended, the reply is expected to contain Unauthorized.
		return TestServer.call("profile", "", session);
	}

	private static Dialog shownDialog(String message) {
		// Looks through every dialog shown so far, not only the latest, and keeps an AlertDialog
		// that is still showing and whose message equals the text exactly; a null message is
		// skipped before toString is called.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && d.isShowing() && shadowOf((AlertDialog) d).getMessage() != null
					&& message.equals(shadowOf((AlertDialog) d).getMessage().toString())) return d;
		}
		throw new AssertionError("no dialog shows: " + message);
	}

	private static MenuItem logOutItem(Activity activity) {
		// Both the create and prepare callbacks run, as the framework would run them before
		// showing the menu, so the log_out item's title reflects the current login state whichever
		// callback sets it.
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu.findItem(R.id.log_out);
	}

	private static Intent channel(String urlEnding, String displayText) {
		// Builds the intent the way the tests expect the app to open a channel; callers pass the
		// urlEnding and the title shown.
		return new Intent(RuntimeEnvironment.getApplication(), ChannelPager.class).putExtra("urlEnding", urlEnding)
				.putExtra("noFav", true).putExtra("displayText", displayText);
	}

	/** Blank routes only when it resumes over 100 ms after it opened WelcomePage, by the wall clock. */
	private static void aMomentLater() throws InterruptedException {
		// Thread.sleep really waits, so a wall-clock check in Blank sees 200 ms pass, twice the
		// 100 ms it needs.
		Thread.sleep(200);
	}

	/** The browser's part of Twitter's sign-in: the authorise page redirects to the app's callback, delivered to the activity. */
	private static void authoriseOnTwitter(ActivityController<PrepareRequestTokenActivity> oauth) throws Exception {
		// The browser intent is expected to be the very next start after the activity settled.
		Intent browser = AppDriver.nextStarted();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		HttpURLConnection page = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
		// Redirects are not followed, so the 302 and its Location header can be read instead of
		// the connection trying to reach the app's own callback scheme.
		page.setInstanceFollowRedirects(false);
		assertEquals(302, page.getResponseCode());
		Uri callback = Uri.parse(page.getHeaderField("Location"));
		assertEquals("x-evverel-oauth-twitter", callback.getScheme());
		// Hands the callback URI to the running activity as a new intent, the way a browser
		// returns to the app; settle lets the token exchange finish before the activity is
		// checked.
		oauth.newIntent(new Intent(Intent.ACTION_VIEW, callback));
		AppDriver.settle();
		assertTrue(oauth.get().isFinishing());
	}

	private static void fillSignup(Signup signup, String email, String name, String password) {
		// Opens the e-mail form before the boxes are filled; the sign-up button is left unpressed
		// so callers can first check whether it is enabled.
		signup.findViewById(R.id.SignupEmail).performClick();
		((EditText) signup.findViewById(R.id.emailBox)).setText(email);
		((EditText) signup.findViewById(R.id.nameBox)).setText(name);
		((EditText) signup.findViewById(R.id.passwordBox)).setText(password);
	}

	private static void logInByEmail(Login login, String email, String password) {
		login.findViewById(R.id.LoginEmail).performClick();
		((EditText) login.findViewById(R.id.emailBox)).setText(email);
		((EditText) login.findViewById(R.id.passwordBox)).setText(password);
		// Settling after the click lets the login request finish, so callers can check for a
		// dialog or a finishing activity.
		login.findViewById(R.id.LogInButton).performClick();
		AppDriver.settle();
	}

	@Test
	public void theFirstRunWelcomesTheUserWhoSignsUpAndBlankOpensTheirPages() throws Exception {
		Robolectric.buildActivity(Main.class).setup();
		AppDriver.settle();
		// Main's first run starts Blank and then WelcomePage; they are built in that order because
		// started() throws away whatever it passes over.
		ActivityController<Blank> blank = Robolectric.buildActivity(Blank.class, started(Blank.class)).setup();
		ActivityController<WelcomePage> welcome = Robolectric.buildActivity(WelcomePage.class, started(WelcomePage.class)).setup();
		// Once the welcome page has been shown, the app no longer asks for it.
		assertFalse(GlobalUtil.showWelcomeScreen());

		welcome.get().findViewById(R.id.signUp).performClick();
		Signup signup = AppDriver.start(started(Signup.class));
		String email = email("sam");
		fillSignup(signup, email, "Sam Signup", "goodpass");
		signup.findViewById(R.id.SignUpButton).performClick();
		AppDriver.settle();
		assertTrue(signup.isFinishing());
		assertTrue(GlobalUtil.loggedIn);
		assertTrue(profile(GlobalUtil.returnSessionID()).contains("\"display_name\":\"Sam Signup\""));

		// Pausing and resuming the welcome page after the signup makes it finish, since the user
		// is now logged in.
		welcome.pause().resume();
		assertTrue(welcome.get().isFinishing());
		aMomentLater();
		blank.pause().resume();
		// After the delay, Blank resumes and starts itself again with a settings extra.
		assertTrue(started(Blank.class).hasExtra("settings"));
	}

	@Test
	public void skippingTheWelcomePageOpensAllSportsAndItIsNotShownAgain() throws Exception {
		ActivityController<Blank> blank = Robolectric.buildActivity(Blank.class,
				new Intent(RuntimeEnvironment.getApplication(), Blank.class).putExtra("welcome", true)).setup();
		WelcomePage welcome = AppDriver.start(started(WelcomePage.class));
		// Log In starts Login but leaves the welcome page open; only Skip finishes it.
		welcome.findViewById(R.id.LogIn).performClick();
		assertEquals(Login.class.getName(), AppDriver.nextStarted().getComponent().getClassName());
		welcome.findViewById(R.id.Skip).performClick();
		assertTrue(welcome.isFinishing());
		aMomentLater();
		blank.pause().resume();
		assertEquals("All Sports", started(ChannelPager.class).getStringExtra("displayText"));

		// A fresh Main run goes straight to All Sports, so skipping is remembered.
		Robolectric.buildActivity(Main.class).setup();
		AppDriver.settle();
		assertEquals("All Sports", started(ChannelPager.class).getStringExtra("displayText"));
	}

	@Test
	public void anAccountLogsInWithItsPasswordButNotAWrongOne() throws Exception {
		String email = email("lee");
		// The account is made on the server directly with the password passed through
		// encryptedPassword, so the login below only succeeds if the app encrypts the typed
		// password the same way.
		TestServer.call("create_email", "", null, "email", email, "password", GlobalUtil.encryptedPassword("rightpass"), "name", "Lee Login");

		Login login = AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), Login.class));
		logInByEmail(login, email, "wrongpass");
		assertNotNull(shownDialog(login.getString(R.string.loginIncorrectInfo)));
		assertFalse(login.isFinishing());
		// A wrong password leaves no stored session.
		assertFalse(LoginUtil.sessionIDFound());

		logInByEmail(login, email, "rightpass");
		assertTrue(login.isFinishing());
		assertTrue(GlobalUtil.loggedIn);
		assertTrue(profile(GlobalUtil.returnSessionID()).contains("\"display_name\":\"Lee Login\""));
		// the post-login sequence loaded the profile
		assertEquals("Lee Login", LoginUtil.getUserName());
	}

	@Test
	public void forgotPasswordOpensTheServersPage() throws Exception {
		Login login = AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), Login.class));
		login.findViewById(R.id.LoginEmail).performClick();
		login.findViewById(R.id.forgotPassword).performClick();
		Intent browser = AppDriver.nextStarted();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// Checks the exact URL built from BASE_URL, then that the server answers it with 200.
		assertEquals(GlobalUtil.BASE_URL + "mobile/forgot_password/", browser.getDataString());
		HttpURLConnection c = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
		assertEquals(200, c.getResponseCode());
	}

	@Test
	public void signupChecksItsFieldsAndRefusesAnEmailInUse() throws Exception {
		Signup signup = AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), Signup.class));
		String email = email("dana");
		fillSignup(signup, email, "Dana Double", "12345");
		// Boundaries traced: a 5-character password keeps the button disabled and 6 characters
		// enable it; a one-letter name disables it, and so does an address without an @.
		assertFalse(signup.findViewById(R.id.SignUpButton).isEnabled());
		((EditText) signup.findViewById(R.id.passwordBox)).setText("123456");
		assertTrue(signup.findViewById(R.id.SignUpButton).isEnabled());
		((EditText) signup.findViewById(R.id.nameBox)).setText("D");
		assertFalse(signup.findViewById(R.id.SignUpButton).isEnabled());
		((EditText) signup.findViewById(R.id.nameBox)).setText("Dana Double");
		((EditText) signup.findViewById(R.id.emailBox)).setText("dana-at-nowhere");
		assertFalse(signup.findViewById(R.id.SignUpButton).isEnabled());
		((EditText) signup.findViewById(R.id.emailBox)).setText(email);
		assertTrue(signup.findViewById(R.id.SignUpButton).isEnabled());

		// The address is registered on the server only after the form is valid, so the refusal
		// comes from the server's reply and not from the field checks.
		TestServer.call("create_email", "", null, "email", email, "password", "x", "name", "First Dana");
		signup.findViewById(R.id.SignUpButton).performClick();
		AppDriver.settle();
		assertNotNull(shownDialog(signup.getString(R.string.errorSignupEmailNameUsed)));
		assertFalse(signup.isFinishing());
		assertFalse(GlobalUtil.loggedIn);
	}

	@Test
	public void aGoogleAccountOfTheDeviceLogsIn() throws Exception {
		Login login = AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), Login.class));
		String email = email("gina");
		// A device account of type com.google is added; the app's picker dialog lists it, and
		// clickOnItem(0) chooses it.
		shadowOf(AccountManager.get(login)).addAccount(new Account(email, "com.google"));
		login.findViewById(R.id.googleConnect).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		AppDriver.settle();
		assertTrue(login.isFinishing());
		assertTrue(GlobalUtil.loggedIn);
		String me = profile(GlobalUtil.returnSessionID());
		assertTrue(me, me.contains("\"display_name\":\"" + email.substring(0, email.indexOf('@')) + "\""));
	}

	@Test
	public void facebookLogsInThroughItsStandIn() throws Exception {
		Login login = AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), Login.class));
		// A single settle completes the Facebook sign-in with no dialog; the test then checks the
		// flag, the stored credentials and the server profile.
		login.findViewById(R.id.facebookConnect).performClick();
		AppDriver.settle();
		assertTrue(login.isFinishing());
		assertTrue(GlobalUtil.loggedIn);
		assertTrue(GlobalUtil.facebookAuthed);
		assertTrue(LoginUtil.fbCredentialsFound());
		assertTrue(profile(GlobalUtil.returnSessionID()).contains("\"facebook\":true"));
	}

	@Test
	public void aFacebookTokenWithAPipeReachesTheServerAsItIs() throws Exception {
		String session = AppDriver.logIn(email("pip"), "Pip Pipe");
		// The token contains a '|' character; the assertion shows the server received it byte for
		// byte.
		NetworkUtil.executeHTTPPost_facebook("100000000000001|standin-token");
		assertEquals("100000000000001|standin-token", TestServer.facebookToken(session));
	}

	@Test
	public void theVersionReplysModalConnectsFacebookOnceThenTheStartGoesOn() throws Exception {
		String session = AppDriver.logIn(email("mo"), "Mo Modal");
		// The modal text carries HTML tags, and "7" is its version; the dialog is expected to show
		// the text without tags.
		EvverelServer.setModal("Connect <b>Facebook</b> to share", "7");
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
		Main main = controller.get();
		AppDriver.settle();
		// Main opens FacebookAuth for a result, so the intent is read from the for-result queue.
		Intent modal = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(FacebookAuth.class.getName(), modal.getComponent().getClassName());
		// Main is paused and stopped as Android would do while FacebookAuth covers it.
		controller.pause().stop();
		FacebookAuth auth = AppDriver.start(modal);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Connect Facebook to share", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.settle();
		assertTrue(auth.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
		assertTrue(profile(session).contains("\"facebook\":true"));

		// back as Android comes back: the result, then onResume; one screen is launched
		while (AppDriver.nextStarted() != null);
		controller.restart();
		// The result is delivered before resume, in the order Android uses; exactly one
		// ChannelPager must follow, and nothing after it.
		shadowOf(main).receiveResult(modal, Activity.RESULT_OK, null);
		controller.resume();
		AppDriver.settle();
		assertEquals("All Favorites", started(ChannelPager.class).getStringExtra("displayText"));
		assertNull(AppDriver.nextStarted());

		// the same modal version is not asked again
		Robolectric.buildActivity(Main.class).setup();
		AppDriver.settle();
		// The first started intent is read directly instead of through started(), so any other
		// screen launched before ChannelPager would fail the check.
		Intent next = AppDriver.nextStarted();
		assertEquals(ChannelPager.class.getName(), next.getComponent().getClassName());
		assertEquals("All Favorites", next.getStringExtra("displayText"));
	}

	@Test
	public void twitterLogsInThroughTheServersOAuthStandIn() throws Exception {
		Login login = AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), Login.class));
		login.findViewById(R.id.twitterConnect).performClick();
		// The Twitter button starts PrepareRequestTokenActivity with login set to true; the test
		// builds that activity itself from the intent.
		Intent prepare = started(PrepareRequestTokenActivity.class);
		assertTrue(prepare.getBooleanExtra("login", false));
		ActivityController<PrepareRequestTokenActivity> oauth = Robolectric.buildActivity(PrepareRequestTokenActivity.class, prepare).setup();
		AppDriver.settle();
		authoriseOnTwitter(oauth);
		assertTrue(login.isFinishing());
		assertTrue(GlobalUtil.loggedIn);
		assertTrue(GlobalUtil.twitterAuthed);
		String me = profile(GlobalUtil.returnSessionID());
		// The display name comes from the Twitter account the server's OAuth flow returns, not
		// from anything the user typed.
		assertTrue(me, me.contains("\"display_name\":\"evverelfan\"") && me.contains("\"twitter\":true"));
	}

	@Test
	public void aLoggedInUserConnectsTwitterWithoutANewSession() throws Exception {
		String session = AppDriver.logIn(email("tia"), "Tia Tweets");
		// No login extra here, so the flow links Twitter to the current account; the unchanged
		// session ID below shows no new session was made.
		ActivityController<PrepareRequestTokenActivity> oauth = Robolectric.buildActivity(PrepareRequestTokenActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), PrepareRequestTokenActivity.class)).setup();
		AppDriver.settle();
		authoriseOnTwitter(oauth);
		assertEquals(session, GlobalUtil.returnSessionID());
		String me = profile(session);
		assertTrue(me, me.contains("\"display_name\":\"Tia Tweets\"") && me.contains("\"twitter\":true"));
	}

	@Test
	public void logOutFromTheMenuEndsTheSessionAndGoesBackToAllSports() throws Exception {
		String session = AppDriver.logIn(email("otto"), "Otto Out");
		// A Facebook token is stored and both service flags are set, so the logout can be seen
		// clearing each of them.
		RuntimeEnvironment.getApplication().getSharedPreferences(LoginUtil.FB_PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putString("access_token", "fb-token").commit();
		GlobalUtil.facebookAuthed = true;
		GlobalUtil.twitterAuthed = true;
		ChannelPager pager = AppDriver.start(channel("favorites", "All Favorites"));
		MenuItem item = logOutItem(pager);
		assertEquals(pager.getString(R.string.logOut), item.getTitle().toString());
		pager.onOptionsItemSelected(item);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The confirmation dialog's message equals the logoutConfirmationTitle string.
		assertEquals(pager.getString(R.string.logoutConfirmationTitle), shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.settle();

		assertTrue(pager.isFinishing());
		assertFalse(GlobalUtil.loggedIn || GlobalUtil.facebookAuthed || GlobalUtil.twitterAuthed);
		assertFalse(LoginUtil.sessionIDFound());
		assertFalse(LoginUtil.fbCredentialsFound());
		// The server rejects the old session, so the logout also ended it on the server.
		assertTrue(profile(session).contains("Unauthorized"));
		Intent main = started(Main.class);
		// Main started with the logout extra opens All Sports.
		assertTrue(main.hasExtra("logout"));
		AppDriver.start(main);
		assertEquals("All Sports", started(ChannelPager.class).getStringExtra("displayText"));
	}

	@Test
	public void aLoggedOutUserIsAskedToLogInOrSignUp() throws Exception {
		ChannelPager pager = AppDriver.start(channel("all", "All Sports"));
		MenuItem item = logOutItem(pager);
		// When logged out, the same menu item is titled "Log in".
		assertEquals("Log in", item.getTitle().toString());
		pager.onOptionsItemSelected(item);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(pager.getString(R.string.mustBeLoggedIn), shadowOf(dialog).getTitle().toString());
		// Item 0 of the dialog starts Login; the option is then selected again and item 1 starts
		// Signup.
		shadowOf(dialog).clickOnItem(0);
		assertEquals(Login.class.getName(), AppDriver.nextStarted().getComponent().getClassName());
		pager.onOptionsItemSelected(item);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(Signup.class.getName(), AppDriver.nextStarted().getComponent().getClassName());
	}

	@Test
	public void aSessionTheServerNoLongerKnowsForcesALogOut() throws Exception {
		String session = AppDriver.logIn(email("exp"), "Ex Pired");
		// Ends the session on the server only; the app still holds it.
		TestServer.call("url_logout", "", session);
		ChannelPager pager = AppDriver.start(channel("favorites", "All Favorites"));
		// ChannelPager's request with the dead session makes the app show the session error
		// dialog; its positive button logs out locally and restarts Main with the logout extra.
		Dialog forced = shownDialog(pager.getString(R.string.errorSomethingWrongWithSession));
		((AlertDialog) forced).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.settle();
		assertFalse(GlobalUtil.loggedIn);
		assertFalse(LoginUtil.sessionIDFound());
		assertTrue(started(Main.class).hasExtra("logout"));
	}

	/** The app as it starts for a user who logged in on an earlier run. */
	public static class ReturningUserApp extends Evverel {
		@Override
		public void onCreate() {
			// as in a new process
			GlobalUtil.loggedIn = false;
			try {
				String session = TestServer.signUp(email("back"), "Bea Back");
				getSharedPreferences("applicationPreferences", MODE_PRIVATE).edit().putString("session_id", session).commit();
			} catch (Exception e) {
				// onCreate cannot throw checked exceptions, so a failed signup is wrapped and
				// fails the test.
				throw new RuntimeException(e);
			}
			super.onCreate();
		}
	}

	@Test
	@Config(application = ReturningUserApp.class)
	public void aLoggedInStartGoesToAllFavorites() throws Exception {
		Robolectric.buildActivity(Main.class).setup();
		AppDriver.settle();
		assertTrue(GlobalUtil.loggedIn);
		assertEquals("All Favorites", started(ChannelPager.class).getStringExtra("displayText"));
	}
}
