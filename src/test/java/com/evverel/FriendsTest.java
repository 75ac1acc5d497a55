/*
 * Tests finding, inviting and following friends (FindFriends, FindFriendsList, InviteFriends,
 * ShareApp and FanList) against the in-process TestServer. The phone's address book is the nested
 * Contacts provider, registered under the contacts authority for each test. setUp clears its
 * static lists and the contacts InviteFriends keeps, and tearDown restarts the server, which some
 * tests stop. Helpers remove header wrappers from adapters and build row views through them, so
 * clicks on a row run the real listeners. Tests then check the row state (drawable level, enabled)
 * and what the server recorded, through its invite list, its follow lists or FanList screens.
 */
package com.evverel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.Preference;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evverel.server.TestServer;
import com.twitter.PrepareRequestTokenActivity;
import com.util.GlobalUtil;
import com.util.LoginUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(EvverelTestRunner.class)
public class FriendsTest {

	/**
	 * Counts the addresses made by email(). Its value is also added to display names, so each test
	 * looks up users by a name no earlier test in this run used.
	 */
	private static int users = 0;

	@Before
	public void setUp() {
		AppDriver.setUp();
		GlobalUtil.hideWelcomeScreen();
		GlobalUtil.facebookAuthed = false;
		GlobalUtil.twitterAuthed = false;
		// Any exception from clearing the stored Facebook credentials is ignored, so setUp goes on
		// either way.
		try {
			LoginUtil.clearFBCredentials();
		} catch (Exception e) {
		}
		// The provider keeps its data in static lists, so both are emptied before each test and a
		// new provider is registered.
		Contacts.people.clear();
		Contacts.handedOut.clear();
		// InviteFriends keeps the contacts it read until it stops
		InviteFriends.contacts = null;
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
	}

	@After
	public void tearDown() {
		TestServer.ensureStarted();
	}

	/** A new, unique e-mail address. */
	private static String email(String name) {
		// The name, the counter and nanoTime together keep each address different within a run and
		// across runs on the shared server.
		return name + (users++) + "." + System.nanoTime() + "@friends.evverel.test";
	}

	/** The server's id of the user of a session. */
	private static String idOf(String session) throws Exception {
		Matcher m = Pattern.compile("\"id\":\"([^\"]+)\"").matcher(TestServer.call("profile", "", session));
		assertTrue(m.find());
		return m.group(1);
	}

	/** The adapter behind a list, without its header views. */
	private static Adapter rows(ListView list) {
		// When a list has header views, ListView wraps its adapter. Unwrapping makes positions
		// count data rows only.
		Adapter a = list.getAdapter();
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	/** The row view the list's adapter makes for a position, with its real listeners. */
	private static View row(ListView list, int position) {
		// A null convertView means a fresh view on every call, made with the adapter's real
		// listeners. Tests click and read this same view, not the one on screen.
		return ((android.widget.ListAdapter) rows(list)).getView(position, null, list);
	}

	private static int level(View row, int id) {
		// Tests read drawable levels as button states. For example, a follow button goes from 0 to
		// 1 once the follow is done.
		return ((ImageView) row.findViewById(id)).getDrawable().getLevel();
	}

	/** Whether a view, or one inside it, shows the text. */
	private static boolean shows(View v, String text) {
		// Searches the view and its descendants depth-first for a TextView whose text equals the
		// given text exactly.
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return true;
		for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
			if (shows(((android.view.ViewGroup) v).getChildAt(i), text)) return true;
		}
		return false;
	}

	private static Intent intent(Class<?> cls) {
		return new Intent(RuntimeEnvironment.getApplication(), cls);
	}

	/** FanList as NewsFeedAdapter, DetailDataAdapter and YouPager open it. */
	private static FanList fanList(String type, String id, String title, String blankText) throws Exception {
		// The same extras FanList is opened with from other screens: list type, user id, title and
		// the text shown when the list is empty.
		Intent i = intent(FanList.class);
		i.putExtra("type", type).putExtra("id", id).putExtra("title", title).putExtra("blankText", blankText);
		return AppDriver.start(i);
	}

	private static int fanRow(ListView list, String name) {
		Adapter a = rows(list);
		// Returns -1 when no fan has the name. A null adapter, before anything has loaded, also
		// gives -1.
		for (int i = 0; a != null && i < a.getCount(); i++) {
			if (((FanList.FanItem) a.getItem(i)).displayName.equals(name)) return i;
		}
		return -1;
	}

	private static int friendRow(ListView list, String name) {
		Adapter a = rows(list);
		for (int i = 0; i < a.getCount(); i++) {
			Object item = a.getItem(i);
			// Rows are FindFriendsRow items on the friends list and ContactDetails items on the
			// contacts list. The name is compared with name.equals so a null name never matches.
			String n = item instanceof FindFriendsList.FindFriendsRow ? ((FindFriendsList.FindFriendsRow) item).getName()
					: ((GlobalUtil.ContactDetails) item).displayName;
			if (name.equals(n)) return i;
		}
		return -1;
	}

	/** FindFriends, opened from the settings as the user reaches it. */
	private static FindFriends openFindFriends() throws Exception {
		// Calls the findFriends preference's click listener, as a tap in the settings would, and
		// then starts the screen it asked for.
		Preferences prefs = Robolectric.buildActivity(Preferences.class).setup().get();
		Preference find = prefs.findPreference("findFriends");
		find.getOnPreferenceClickListener().onPreferenceClick(find);
		return AppDriver.startNext();
	}

	// ==== FindFriends -> FindFriendsList ====

	@Test
	public void followingAFriendFoundThroughFacebookShowsThemInFollowingAndMeInTheirFollowers() throws Exception {
		String friendName = "Fran Found " + users, myName = "Fin Finder " + users;
		// The friend signs up and links Facebook through the server, so the friend counts as a
		// Facebook friend already using the app.
		String friendSession = TestServer.signUp(email("fran"), friendName);
		TestServer.call("facebook_auth", "", friendSession);
		String session = AppDriver.logIn(email("finder"), myName);

		FindFriends find = openFindFriends();
		// Finding through Facebook connects the account and starts the list screen with the
		// FACEBOOK type.
		find.findViewById(R.id.findFacebook).performClick();
		AppDriver.settle();
		Intent next = AppDriver.nextStarted();
		assertEquals(FindFriendsList.class.getName(), next.getComponent().getClassName());
		assertEquals(FindFriends.FACEBOOK, next.getIntExtra("type", -1));
		assertTrue(GlobalUtil.facebookAuthed);

		// paused while the friends are still loading (the load held back), then resumed
		List<Runnable> held = new ArrayList<Runnable>();
		// AsyncTasks are handed to held and never run, so the first load stays unfinished while
		// the screen is paused. The rows checked afterwards come from what the screen loads after
		// resume.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		ActivityController<FindFriendsList> controller = Robolectric.buildActivity(FindFriendsList.class, next).setup();
		controller.pause();
		AppDriver.setUp();
		controller.resume();
		AppDriver.settle();
		FindFriendsList found = controller.get();
		ListView list = found.getListView();
		// The list starts with the header for friends already using the app. Facebook friends who
		// are not yet members appear as invite rows.
		assertEquals(FindFriendsList.ALREADY_HEADER, ((FindFriendsList.FindFriendsRow) rows(list).getItem(0)).type);
		int al = friendRow(list, "Al Alvarez");
		assertEquals(FindFriendsList.INVITE_ITEM, ((FindFriendsList.FindFriendsRow) rows(list).getItem(al)).type);
		// only those who linked Facebook
		assertEquals(-1, friendRow(list, "Jane Doe"));
		// Follow button at level 0. After the click it must be at level 1.
		int fran = friendRow(list, friendName);
		View row = row(list, fran);
		assertEquals(friendName, ((TextView) row.findViewById(R.id.DisplayName)).getText().toString());
		assertEquals(0, level(row, R.id.Button));
		row.findViewById(R.id.Button).performClick();
		AppDriver.settle();
		assertEquals(1, level(row, R.id.Button));

		// The follow is checked through FanList in both directions: the friend in my following
		// list, and me in the friend's followers.
		String me = idOf(session), friend = idOf(friendSession);
		FanList following = fanList("following", me, "Fin is Following", "Not Following Anyone Yet");
		assertTrue(fanRow(following.getListView(), friendName) >= 0);
		FanList followers = fanList("followers", friend, "Followers of Fran", "No Followers Yet");
		assertTrue(fanRow(followers.getListView(), myName) >= 0);
	}

	@Test
	public void twitterFriendsAreFoundAfterTheOAuthStandInAndAnInviteReachesTheServer() throws Exception {
		String session = AppDriver.logIn(email("tweeter"), "Tim Tweeter");
		// The controller is kept so the screen can be stopped while Twitter sign-in runs and
		// resumed after it.
		ActivityController<FindFriends> finder = Robolectric.buildActivity(FindFriends.class, intent(FindFriends.class)).setup();
		AppDriver.settle();
		finder.get().findViewById(R.id.findTwitter).performClick();
		Intent prepare = AppDriver.nextStarted();
		assertEquals(PrepareRequestTokenActivity.class.getName(), prepare.getComponent().getClassName());
		finder.pause().stop();

		// Twitter's pages: the authorise page sends the browser back to the app's callback
		ActivityController<PrepareRequestTokenActivity> oauth = Robolectric.buildActivity(PrepareRequestTokenActivity.class, prepare).setup();
		AppDriver.settle();
		Intent browser = AppDriver.nextStarted();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// The test fetches the authorise page itself without following redirects. The 302's
		// Location is the app's callback, which is then handed to the sign-in activity as a new
		// intent.
		HttpURLConnection page = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
		page.setInstanceFollowRedirects(false);
		assertEquals(302, page.getResponseCode());
		oauth.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location"))));
		AppDriver.settle();
		assertTrue(oauth.get().isFinishing());

		// Coming back to the finder after sign-in makes it start the Twitter friends list.
		finder.restart().start().resume();
		AppDriver.settle();
		Intent next = AppDriver.nextStarted();
		assertEquals(FindFriends.TWITTER, next.getIntExtra("type", -1));
		FindFriendsList found = AppDriver.start(next);
		assertTrue(shows(found.findViewById(R.id.actionbar), found.getString(R.string.findFriendsTwitterTitle)));
		ListView list = found.getListView();
		View cy = row(list, friendRow(list, "Cy Young"));
		// Level 2 is this row's invite state. Inviting moves it to 3 and disables the button, and
		// the server records one Twitter invite.
		assertEquals(2, level(cy, R.id.Button));
		cy.findViewById(R.id.Button).performClick();
		AppDriver.settle();
		assertEquals(3, level(cy, R.id.Button));
		assertFalse(cy.findViewById(R.id.Button).isEnabled());
		assertEquals("[twitter:cyyoung]", TestServer.invites(session).toString());
	}

	@Test
	public void friendsThatCannotBeFetchedCloseTheListWithAMessage() throws Exception {
		AppDriver.logIn(email("offline"), "Off Line");
		// Marking Facebook as connected makes the click go straight to the list intent. Stopping
		// the server before the list starts makes its friends request fail.
		GlobalUtil.facebookAuthed = true;
		FindFriends find = AppDriver.start(intent(FindFriends.class));
		find.findViewById(R.id.findFacebook).performClick();
		Intent next = AppDriver.nextStarted();
		TestServer.stop();
		FindFriendsList found = AppDriver.start(next);
		assertTrue(found.isFinishing());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Something went wrong syncing your friends"));
	}

	@Test
	public void findFriendsListsThePhonesContactsToInvite() throws Exception {
		String session = AppDriver.logIn(email("contacts"), "Con Tacts");
		// One contact with only an e-mail address and one with both an e-mail address and a phone
		// number.
		Contacts.add("1", "Zoe Zimmer", "zoe@example.com", null);
		Contacts.add("2", "Ann Archer", "ann@example.com", "555-0101");
		FindFriends find = AppDriver.start(intent(FindFriends.class));
		ListView list = find.getListView();
		Adapter a = rows(list);
		// There is one row per address or number, so the second contact gives two rows and the
		// first gives one. The rows are ordered by name, which puts the second contact first.
		assertEquals(3, a.getCount());
		assertEquals("ann@example.com", ((GlobalUtil.ContactDetails) a.getItem(0)).bestAvailableContact);
		assertEquals("555-0101", ((GlobalUtil.ContactDetails) a.getItem(1)).bestAvailableContact);
		assertEquals("Zoe Zimmer", ((GlobalUtil.ContactDetails) a.getItem(2)).displayName);
		// the address book's cursors are closed once read, not kept until the screen goes
		assertTrue(Contacts.allClosed());

		View phone = row(list, 1);
		// Icon level 1 marks a phone row. Inviting from it disables the button and records an SMS
		// invite on the server.
		assertEquals(1, level(phone, R.id.ContactIcon));
		phone.findViewById(R.id.Invite).performClick();
		AppDriver.settle();
		assertFalse(phone.findViewById(R.id.Invite).isEnabled());
		assertEquals("[sms:555-0101]", TestServer.invites(session).toString());
	}

	// ==== InviteFriends ====

	@Test
	public void shareAppLeadsToTheContactsWhichFilterAndSendAnInvite() throws Exception {
		String session = AppDriver.logIn(email("inviter"), "Ivy Inviter");
		// Three contacts: one with only an e-mail address, one with both, one with only a phone
		// number. That makes four rows.
		Contacts.add("1", "Zoe Zimmer", "zoe@example.com", null);
		Contacts.add("2", "Ann Archer", "ann@example.com", "555-0101");
		Contacts.add("3", "Bill Banner", null, "555-0102");

		ShareApp share = AppDriver.start(intent(ShareApp.class));
		share.findViewById(R.id.shareContacts).performClick();
		// Choosing contacts closes the share screen and opens the invite list.
		assertTrue(share.isFinishing());
		InviteFriends invite = AppDriver.startNext();
		ListView list = invite.getListView();
		assertEquals(4, rows(list).getCount());
		assertEquals("Ann Archer", ((GlobalUtil.ContactDetails) rows(list).getItem(0)).displayName);
		assertTrue(Contacts.allClosed());

		((EditText) invite.findViewById(R.id.searchField)).setText("arc");
		AppDriver.settle();
		assertEquals(2, rows(list).getCount());
		((EditText) invite.findViewById(R.id.searchField)).setText("b");
		AppDriver.settle();
		assertEquals(1, rows(list).getCount());
		assertEquals("Bill Banner", ((GlobalUtil.ContactDetails) rows(list).getItem(0)).displayName);
		((EditText) invite.findViewById(R.id.searchField)).setText("");
		AppDriver.settle();
		assertEquals(4, rows(list).getCount());

		View ann = row(list, 0);
		assertEquals("ann@example.com", ((TextView) ann.findViewById(R.id.ContactItem)).getText().toString());
		ann.findViewById(R.id.Invite).performClick();
		AppDriver.settle();
		// Inviting by e-mail sets the button to level 1, disables it and records an e-mail invite
		// on the server.
		assertEquals(1, level(ann, R.id.Invite));
		assertFalse(ann.findViewById(R.id.Invite).isEnabled());
		assertEquals("[email:ann@example.com]", TestServer.invites(session).toString());
	}

	@Test
	public void onceFacebookIsConnectedItsFriendsAreListedToInvite() throws Exception {
		AppDriver.logIn(email("fbinviter"), "Fay Inviter");
		ShareApp share = AppDriver.start(intent(ShareApp.class));
		// Connecting Facebook on the share screen means the contacts screen lists Facebook
		// friends, whose best contact is their Facebook id. This test adds no phone contacts.
		share.findViewById(R.id.shareFacebook).performClick();
		AppDriver.settle();
		share.findViewById(R.id.shareContacts).performClick();
		ListView list = ((InviteFriends) AppDriver.startNext()).getListView();
		assertEquals(2, rows(list).getCount());
		GlobalUtil.ContactDetails al = (GlobalUtil.ContactDetails) rows(list).getItem(0);
		assertEquals("Al Alvarez", al.displayName);
		assertEquals("100000000000101", al.bestAvailableContact);
	}

	@Test
	public void theInviteNagOffersToStayOrSkip() throws Exception {
		AppDriver.logIn(email("nag"), "Nat Nag");
		// Opened as after logging in, the screen shows the invite nag. The positive button only
		// closes the dialog.
		InviteFriends stay = AppDriver.start(intent(InviteFriends.class).putExtra("fromLogin", true));
		AlertDialog nag = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(stay.getString(R.string.inviteFriendsNagMessage), shadowOf(nag).getMessage().toString());
		nag.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.settle();
		assertFalse(nag.isShowing());
		assertFalse(stay.isFinishing());

		InviteFriends skip = AppDriver.start(intent(InviteFriends.class).putExtra("fromLogin", true));
		// The negative button skips inviting and closes the screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppDriver.settle();
		assertTrue(skip.isFinishing());
	}

	// ==== FanList ====

	@Test
	public void theWeeklyLeaderboardIsOrderedByPointsPageByPage() throws Exception {
		String scorer = TestServer.signUp(email("scorer"), "Sky Scorer");
		// Three tagged posts give this user points, and twenty-one more users with none push the
		// list past the first page of twenty.
		for (int i = 0; i < 3; i++) {
			TestServer.call("post_report", "", scorer, "title", "Scoring " + i, "description", "d", "image_id", "img1", "tagged", "team:t1,");
		}
		for (int i = 0; i < 21; i++) {
			TestServer.signUp(email("bench"), "Bench Warmer");
		}
		AppDriver.logIn(email("leader"), "Lee Leader");

		FanList leaders = fanList("leaderboard", "id", "Weekly Leaderboard", "No Users Found");
		EvverelListViewNoPull list = (EvverelListViewNoPull) leaders.getListView();
		assertEquals(20, rows(list).getCount());
		View top = row(list, 0);
		assertEquals("1.", ((TextView) top.findViewById(R.id.Ranking)).getText().toString());
		// Keeps scrolling to the last row until a load adds nothing. Then every page has been
		// fetched.
		while (true) {
			int count = rows(list).getCount();
			list.onScroll(list, count - 1, 1, count);
			AppDriver.settle();
			if (rows(list).getCount() == count) break;
		}
		Adapter a = rows(list);
		// Rankings run 1, 2, 3 and so on, and the points in subtitle never rise from one row to
		// the next.
		for (int i = 0; i < a.getCount(); i++) {
			FanList.FanItem fan = (FanList.FanItem) a.getItem(i);
			assertEquals(i + 1, fan.ranking);
			if (i > 0) assertTrue(Integer.parseInt(((FanList.FanItem) a.getItem(i - 1)).subtitle) >= Integer.parseInt(fan.subtitle));
		}
		assertTrue(a.getCount() > 20);
		assertTrue(fanRow(list, "Sky Scorer") < fanRow(list, "Lee Leader"));
		// The newest user, with no points, must end up on the last row.
		assertEquals(a.getCount() - 1, fanRow(list, "Lee Leader"));
	}

	@Test
	public void aRowFollowsTheFanAndAFollowTheServerRefusesIsUndone() throws Exception {
		String fanName = "Fay Fan " + users, starName = "Stu Star " + users;
		String fan = TestServer.signUp(email("fay"), fanName);
		String session = AppDriver.logIn(email("star"), starName);
		String me = idOf(session);
		// The fan follows this user, so the fan appears in this user's followers.
		TestServer.call("follow_url", "user/" + me, fan);

		FanList followers = fanList("followers", me, "Followers of Stu", "No Followers Yet");
		View fay = row(followers.getListView(), fanRow(followers.getListView(), fanName));
		// Following back from the row raises the button to level 1, and the server then lists this
		// user among the fan's followers.
		fay.findViewById(R.id.Button).performClick();
		AppDriver.settle();
		assertEquals(1, level(fay, R.id.Button));
		assertTrue(TestServer.call("get_fans", "followers/" + idOf(fan), session).contains(starName));

		// following oneself is refused: the button goes back
		FanList hers = fanList("followers", idOf(fan), "Followers of Fay", "No Followers Yet");
		ListView list = hers.getListView();
		View self = row(list, fanRow(list, starName));
		// The button changes to level 1 before the request returns. Once settled, the server's
		// refusal of a self-follow sets it back to 0.
		self.findViewById(R.id.Button).performClick();
		assertEquals(1, level(self, R.id.Button));
		AppDriver.settle();
		assertEquals(0, level(self, R.id.Button));

		// logged out, the button asks to log in
		GlobalUtil.loggedIn = false;
		self.findViewById(R.id.Button).performClick();
		assertEquals(hers.getString(R.string.mustBeLoggedIn), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void anEmptyListShowsItsBlankText() throws Exception {
		String session = AppDriver.logIn(email("lonely"), "Lon Ely");
		FanList following = fanList("following", idOf(session), "Lon is Following", "Not Following Anyone Yet");
		TextView blank = (TextView) following.findViewById(R.id.noFansYetText);
		// An empty list shows its own blank text with the title passed in, and keeps the list's
		// empty view hidden.
		assertEquals(View.VISIBLE, blank.getVisibility());
		assertEquals("Not Following Anyone Yet", blank.getText().toString());
		assertEquals(View.INVISIBLE, following.getListView().getEmptyView().getVisibility());
	}

	// ==== ShareApp ====

	@Test
	public void theAppIsSharedOnFacebookAfterConnectingAndOnTwitter() throws Exception {
		String session = AppDriver.logIn(email("sharer"), "Sha Rer");
		ShareApp share = AppDriver.start(intent(ShareApp.class));
		share.findViewById(R.id.shareFacebook).performClick();
		// Sharing on Facebook first connects the account, which the server profile then reports,
		// and then confirms the share with a toast.
		AppDriver.settle();
		assertTrue(GlobalUtil.facebookAuthed);
		assertTrue(TestServer.call("profile", "", session).contains("\"facebook\":true"));
		assertEquals(share.getString(R.string.shareAppConfirm), ShadowToast.getTextOfLatestToast());

		// Clearing the toasts means the next check can only see a toast from the Twitter share.
		// Setting twitterAuthed skips the Twitter sign-in.
		ShadowToast.reset();
		GlobalUtil.twitterAuthed = true;
		share.findViewById(R.id.shareTwitter).performClick();
		AppDriver.settle();
		assertEquals(share.getString(R.string.shareAppConfirm), ShadowToast.getTextOfLatestToast());
	}

	/** The phone's address book: people (id, name, e-mail or null, phone or null). */
	public static class Contacts extends ContentProvider {
		/**
		 * Each entry is id, name, e-mail or null, and phone or null, at indexes 0 to 3.
		 */
		static final List<String[]> people = new ArrayList<String[]>();
		/**
		 * Every cursor query() returned, kept so tests can check that all of them were closed.
		 */
		static final List<Cursor> handedOut = new ArrayList<Cursor>();

		/** Whether every cursor the provider handed out has been closed. */
		static boolean allClosed() {
			for (Cursor c : handedOut) if (!c.isClosed()) return false;
			// An empty list gives false, so a screen that never read the contacts fails the check.
			return !handedOut.isEmpty();
		}

		static void add(String id, String name, String email, String phone) {
			people.add(new String[] { id, name, email, phone });
		}

		@Override
		public boolean onCreate() {
			// Returning true reports the provider as loaded. Its data lives in the static lists.
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// The contacts path lists every person. HAS_PHONE_NUMBER is "1" only when a phone
			// number is set.
			if (uri.getPath().equals("/contacts")) {
				MatrixCursor c = new MatrixCursor(new String[] { ContactsContract.Contacts._ID,
						ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER });
				for (String[] p : people) c.addRow(new Object[] { p[0], p[1], p[3] == null ? "0" : "1" });
				handedOut.add(c);
				return c;
			}
			// Any other path is a data query for one contact. "/data/emails" gives the e-mail
			// column and every other path gives the phone column, and args[0] must hold the
			// contact id.
			int field = uri.getPath().equals("/data/emails") ? 2 : 3;
			MatrixCursor c = new MatrixCursor(new String[] { ContactsContract.Data.CONTACT_ID, ContactsContract.Data.DATA1 });
			for (String[] p : people) {
				// Only rows for that contact that have a value are added, so a contact without an
				// e-mail address yields an empty e-mail cursor.
				if (p[0].equals(args[0]) && p[field] != null) c.addRow(new Object[] { p[0], p[field] });
			}
			handedOut.add(c);
			return c;
		}

		@Override
		public String getType(Uri uri) {
			// The provider only answers queries. Type lookups and every write below return null or
			// 0 and change nothing.
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
