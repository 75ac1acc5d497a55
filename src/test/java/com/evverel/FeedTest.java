/*
 * Drives the team, league, region and user feeds, the favourite-teams screen and the action-bar
 * drop-down through AppDriver, and checks each result against the in-process TestServer. Before
 * each test, setUp signs in a new user, so follows and profile changes made by one test never show
 * up in another. Most tests set up server state with TestServer.call, open a screen, act on it
 * with click or choose, and then read back both the views and the server's JSON. Helpers find
 * action-bar buttons by the resource their icon was made from, and they read the rows of feed
 * lists and the drop-down from their adapters.
 */
package com.evverel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.adapter.DropDownAdapter;
import com.adapter.NewsFeedAdapter;
import com.commonsware.cwac.tlv.TouchListView;
import com.evverel.server.TestServer;
import com.markupartist.android.widget.ActionBar;
import com.markupartist.android.widget.PullToRefreshListView;
import com.util.GlobalUtil;
import com.util.JSONUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Team, league and user feeds with follow, the favourite teams screen (HomeSettings) and the
 * navigation drop-down of the action bar.
 */
@RunWith(EvverelTestRunner.class)
public class FeedTest {
	/**
	 * Session of the user created in setUp. It is passed to TestServer.call so that server queries
	 * see this user's follows, favourites and profile.
	 */
	private String session;

	@Before
	public void setUp() throws Exception {
		// AppDriver.setUp runs first. The GlobalUtil flags are static and are set back after it,
		// so every test starts from the same values whatever an earlier test left.
		AppDriver.setUp();
		GlobalUtil.hideWelcomeScreen();
		GlobalUtil.pictureAdded = false;
		GlobalUtil.facebookAuthed = false;
		GlobalUtil.twitterAuthed = false;
		// nanoTime makes the address different on every run, so signing up never collides with an
		// account already on the shared server.
		session = AppDriver.logIn("feeds" + System.nanoTime() + "@evverel.test", "Fay Feeds");
	}

	/**
	 * The type extra picks the kind of feed. As the tests use it, 0 is the own profile, 1 a
	 * league, 2 a team, 3 a region and 4 a user. idOfItem is the server id, and displayText may be
	 * null for user feeds, whose title then comes from the server.
	 */
	private static Intent feedIntent(int type, String id, String displayText) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewsFeed.class);
		return intent.putExtra("type", type).putExtra("idOfItem", id).putExtra("displayText", displayText);
	}

	private static NewsFeed startFeed(int type, String id, String displayText) throws Exception {
		return AppDriver.start(feedIntent(type, id, displayText));
	}

	/**
	 * Opens the favourite-teams screen directly, as the drop-down's favourites rows do.
	 */
	private static HomeSettings startHomeSettings() throws Exception {
		return AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), HomeSettings.class));
	}

	/** The action bar button showing the given icon, or null. */
	private static View action(Activity activity, int icon) {
		// Gathers the whole action-bar subtree, then returns the first ImageButton whose drawable
		// was created from the given resource. Buttons with no drawable are skipped. Returning
		// null lets tests assert that a button is absent, for example no unfollow before
		// following.
		List<View> views = new ArrayList<View>();
		collect(activity.findViewById(R.id.actionbar), views);
		for (View v : views) {
			if (v instanceof ImageButton && ((ImageButton) v).getDrawable() != null
					&& shadowOf(((ImageButton) v).getDrawable()).getCreatedFromResId() == icon) {
				return v;
			}
		}
		return null;
	}

	/**
	 * Depth-first, parent before children, so action() checks views in layout order.
	 */
	private static void collect(View v, List<View> into) {
		into.add(v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), into);
		}
	}

	/**
	 * Settling after the click lets the background requests and posted callbacks the click starts
	 * finish before the test asserts anything.
	 */
	private static void click(View v) {
		v.performClick();
		AppDriver.settle();
	}

	/** Clicks the drop-down title in the action bar; returns the list it opens. */
	private static AlertDialog openDropDown(Activity activity) {
		// The Title text view may not carry the listener itself, so the walk climbs through its
		// parents to the first view that has a click listener and clicks that.
		View v = activity.findViewById(R.id.actionbar).findViewById(R.id.Title);
		while (!v.hasOnClickListeners()) v = (View) v.getParent();
		click(v);
		// The dialog just opened is the most recent one, so the list it shows is the drop-down.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Chooses the first drop-down row of the given class (and title, for items); returns the screen it opens. */
	private static Intent choose(Activity activity, Class<?> rowClass, String title) {
		// A row matches when it is of rowClass and, when title is not null, its DropDownItem title
		// equals title. A null title takes the first row of the class whatever it shows.
		AlertDialog dialog = openDropDown(activity);
		ListAdapter rows = dialog.getListView().getAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			Object row = rows.getItem(i);
			if (rowClass.isInstance(row) && (title == null || title.equals(((DropDownAdapter.DropDownItem) row).title))) {
				// Clicking through the shadow runs the dialog's real item listener for position i,
				// the same as a tap on the row.
				shadowOf(dialog).clickOnItem(i);
				AppDriver.settle();
				// This is the intent of the screen the row started. It can be null when the row
				// starts nothing, as for a logged-out user's profile row.
				return AppDriver.nextStarted();
			}
		}
		// Fails the test when no row matches, instead of returning an intent for the wrong screen.
		throw new AssertionError("no drop-down row " + rowClass.getSimpleName() + " " + title);
	}

	private static List<String> dropDownTitles(Activity activity) {
		// The dialog is left open. Only DropDownItem rows are kept, in list order, so tests can
		// compare positions with indexOf. Headers, blanks and other row types are skipped.
		ListAdapter rows = openDropDown(activity).getListView().getAdapter();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < rows.getCount(); i++) {
			if (rows.getItem(i) instanceof DropDownAdapter.DropDownItem) titles.add(((DropDownAdapter.DropDownItem) rows.getItem(i)).title);
		}
		return titles;
	}

	/**
	 * Keeps the text of news rows only. Profile, follows and team rows mixed into user feeds are
	 * left out.
	 */
	private static List<String> posts(ListView list) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object row = list.getAdapter().getItem(i);
			if (row instanceof NewsFeedAdapter.NewsRow) titles.add(((NewsFeedAdapter.NewsRow) row).content);
		}
		return titles;
	}

	private String favouriteTeams() throws Exception {
		// Raw JSON from the server. Tests look in it for substrings such as "id":"t3" instead of
		// parsing it.
		return TestServer.call("get_favorite_teams_url", "", session);
	}

	private String myId() throws Exception {
		// Takes the first "id" value in the profile JSON as the user's id. The assert fails the
		// test if the profile has none.
		Matcher m = Pattern.compile("\"id\":\"([^\"]+)\"").matcher(TestServer.call("profile", "", session));
		assertTrue(m.find());
		return m.group(1);
	}

	private static String shown(View v) {
		return ((TextView) v).getText().toString();
	}

	// ------------------------------------------------------------------ feeds and follow

	@Test
	public void eachKindOfFeedShowsItsOwnPosts() throws Exception {
		// A team feed must show that team's post and not another team's.
		NewsFeed team = startFeed(2, "t3", "Philadelphia Eagles");
		assertTrue(posts(team.getListView()).contains("Who takes the NFC East?"));
		assertFalse(posts(team.getListView()).contains("Giants hold on for the win"));

		NewsFeed league = startFeed(1, "nba", "NBA");
		assertTrue(posts(league.getListView()).containsAll(Arrays.asList("Celtics need a big man", "Knicks looking sharp")));
		// League feeds offer no follow button.
		assertNull(action(league, R.drawable.follow));

		// User feeds use the separate listUser list. Its first row is the profile header, and it
		// mixes posts with rows for teams the user added.
		NewsFeed user = startFeed(4, "u3", null);
		ListView userList = (ListView) user.findViewById(R.id.listUser);
		assertEquals(View.VISIBLE, userList.getVisibility());
		assertTrue(userList.getAdapter().getItem(0) instanceof NewsFeedAdapter.ProfileNameRow);
		assertTrue(posts(userList).containsAll(Arrays.asList("Celtics need a big man", "Knicks looking sharp")));
		boolean celtics = false;
		for (int i = 0; i < userList.getAdapter().getCount(); i++) {
			Object row = userList.getAdapter().getItem(i);
			celtics |= row instanceof NewsFeedAdapter.TeamAdded && "Celtics".equals(((NewsFeedAdapter.TeamAdded) row).displayName);
		}
		assertTrue(celtics);
		assertEquals("Carl Cruz", shown(user.findViewById(R.id.actionbar).findViewById(R.id.Title)));
	}

	@Test
	public void aFeedOpenedAgainForAnotherItemShowsThatItemsPosts() throws Exception {
		// setup() runs create, start and resume. The settle lets the first load for t3 finish
		// before the intent is swapped.
		ActivityController<NewsFeed> controller = Robolectric.buildActivity(NewsFeed.class, feedIntent(2, "t3", "Philadelphia Eagles")).setup();
		AppDriver.settle();
		// as Android hands a singleTop activity a new intent
		controller.pause().newIntent(feedIntent(2, "t7", "Boston Celtics")).resume();
		AppDriver.settle();
		List<String> shown = posts(controller.get().getListView());
		assertTrue(shown.contains("Celtics need a big man"));
		assertFalse(shown.contains("Who takes the NFC East?"));
	}

	@Test
	public void aFeedLeftWhileLoadingStopsPollingOnceClosed() throws Exception {
		// Taking a snapshot of the refresh threads first means only threads started by this feed
		// are checked as ended.
		Set<Thread> before = AppDriver.refreshThreads(NewsFeed.class);
		// paused before its first load is back, then closed
		ActivityController<NewsFeed> c = Robolectric.buildActivity(NewsFeed.class, feedIntent(2, "t3", "Philadelphia Eagles"))
				.create().start().resume().pause();
		AppDriver.settle();
		c.stop().destroy();
		AppDriver.assertRefreshEnded(NewsFeed.class, before);
	}

	@Test
	public void aRecycledFollowsRowShowsEveryFollower() throws Exception {
		// Sets up the user's own page so it has two follows rows: following one user, and three
		// followers.
		String me = myId();
		TestServer.call("follow_url", "user/u1", session);
		for (int i = 0; i < 3; i++) {
			// Each fan signs up with its own session and follows this user, which gives the
			// followers count of three.
			TestServer.call("follow_url", "user/" + me, TestServer.signUp("fan" + i + "." + System.nanoTime() + "@evverel.test", "Fan " + i));
		}
		ListView list = (ListView) startFeed(4, me, null).findViewById(R.id.listUser);
		// the view of the first follows row (following: 1) handed back for the second (followers: 3)
		View row = null;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) instanceof NewsFeedAdapter.FollowsRow) row = list.getAdapter().getView(i, row, list);
		}
		// With three followers the third picture slot must show and the fourth stay hidden. A view
		// still laid out for one follower would not pass both checks.
		assertEquals(View.VISIBLE, row.findViewById(R.id.Image3).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.Image4).getVisibility());
	}

	@Test
	public void followingATeamPutsItInTheFavourites() throws Exception {
		NewsFeed feed = startFeed(2, "t3", "Philadelphia Eagles");
		// A fresh user follows nothing, so only the follow button is present at the start.
		assertNull(action(feed, R.drawable.unfollow));
		click(action(feed, R.drawable.follow));

		assertNotNull(action(feed, R.drawable.unfollow));
		// The follow must reach the server, not just change the button.
		assertTrue(favouriteTeams().contains("\"id\":\"t3\""));
		// A league feed opened afterwards must list the team among the favourites. In this menu
		// those come after "All Favorites" and before "All Sports".
		List<String> menu = dropDownTitles(startFeed(1, "nfl", "NFL"));
		assertTrue(menu.indexOf("Eagles") > menu.indexOf("All Favorites"));
		assertTrue(menu.indexOf("Eagles") < menu.indexOf("All Sports"));
	}

	@Test
	public void unfollowingATeamTakesItOutOfTheFavourites() throws Exception {
		// Following through the server first makes the feed open in the followed state, with the
		// unfollow button showing.
		TestServer.call("follow_url", "team/t1", session);
		NewsFeed feed = startFeed(2, "t1", "New York Giants");
		assertTrue(dropDownTitles(feed).contains("Giants"));
		click(action(feed, R.drawable.unfollow));

		assertNotNull(action(feed, R.drawable.follow));
		assertFalse(favouriteTeams().contains("\"id\":\"t1\""));
		assertFalse(dropDownTitles(startFeed(1, "nfl", "NFL")).contains("Giants"));
	}

	@Test
	public void followingAUserFromTheirFeed() throws Exception {
		NewsFeed feed = startFeed(4, "u2", null);
		click(action(feed, R.drawable.follow));
		assertTrue(TestServer.call("following_list_url", "", session).contains("\"id\":\"u2\""));
	}

	@Test
	public void aFollowTheServerRefusesIsUndone() throws Exception {
		// users cannot follow themselves
		NewsFeed feed = startFeed(4, myId(), null);
		click(action(feed, R.drawable.follow));

		assertNotNull(action(feed, R.drawable.follow));
		assertNull(action(feed, R.drawable.unfollow));
		assertTrue(GlobalUtil.loggedIn);
	}

	@Test
	public void aFollowThatCannotReachTheServerIsUndone() throws Exception {
		NewsFeed feed = startFeed(2, "t3", "Philadelphia Eagles");
		// With the server stopped the follow request fails. The finally block restarts it so the
		// tests that follow still have a backend.
		TestServer.stop();
		try {
			click(action(feed, R.drawable.follow));
			assertNotNull(action(feed, R.drawable.follow));
			assertNull(action(feed, R.drawable.unfollow));
		} finally {
			TestServer.ensureStarted();
		}
	}

	@Test
	public void aLoggedOutUserIsAskedToLogInToFollowOrPost() throws Exception {
		NewsFeed feed = startFeed(2, "t4", "Dallas Cowboys");
		// Logging out after the feed is built keeps the buttons on screen. Both follow and post
		// must then stop at the log-in dialog, start nothing and leave the server unchanged.
		GlobalUtil.loggedIn = false;
		click(action(feed, R.drawable.follow));
		assertEquals(feed.getString(R.string.mustBeLoggedIn), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		click(action(feed, R.drawable.share_plus));
		assertEquals(feed.getString(R.string.mustBeLoggedIn), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertNull(AppDriver.nextStarted());
		assertFalse(favouriteTeams().contains("\"id\":\"t4\""));

		// Once logged in again, the same post button opens the Report screen.
		GlobalUtil.loggedIn = true;
		click(action(feed, R.drawable.share_plus));
		assertEquals(Report.class.getName(), AppDriver.nextStarted().getComponent().getClassName());
	}

	@Test
	public void theFeedPagesAtItsEndAndRefreshesOnPull() throws Exception {
		String poster = TestServer.signUp("poster" + System.nanoTime() + "@evverel.test", "Pat Poster");
		// Twenty-two posts tagged with region r2, more than the first page of twenty.
		for (int i = 0; i < 22; i++) {
			TestServer.call("post_report", "", poster, "title", "Boston post " + i, "description", "d", "image_id", "img1", "tagged", "region:r2,");
		}
		NewsFeed feed = startFeed(3, "r2", "Boston");
		EvverelListView list = (EvverelListView) feed.getListView();
		assertEquals(20, posts(list).size());

		// The arguments describe the last row as the only visible one at the end of the list,
		// which is the condition that makes the list load the next page.
		list.onScroll(list, list.getAdapter().getCount() - 1, 1, list.getAdapter().getCount());
		AppDriver.settle();
		assertTrue(posts(list).size() > 20);

		// A post made after the pages were loaded stays hidden until the pull-to-refresh handler
		// reloads the feed.
		TestServer.call("post_report", "", poster, "title", "Fresh from Fenway", "description", "d", "image_id", "img1", "tagged", "region:r2,");
		assertFalse(posts(list).contains("Fresh from Fenway"));
		((PullToRefreshListView) list).onRefresh();
		AppDriver.settle();
		assertTrue(posts(list).contains("Fresh from Fenway"));
	}

	// ------------------------------------------------------------------ own profile

	@Test
	public void completeYourProfileCountsTheStepsAndUpdatesWhenOneIsDone() throws Exception {
		// Type 0 opens the user's own profile. The controller is kept so the screen can be paused
		// and resumed later.
		ActivityController<NewsFeed> controller = Robolectric.buildActivity(NewsFeed.class, feedIntent(0, myId(), "Me")).setup();
		AppDriver.settle();
		NewsFeed feed = controller.get();
		ListView list = (ListView) feed.findViewById(R.id.listUser);
		// The first row's view is built through the adapter so the click runs its real listener,
		// which opens the complete-profile dialog. A new user has done none of the five steps.
		list.getAdapter().getView(0, null, list).findViewById(R.id.CompleteProfileLayout).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("0/5", shown(dialog.findViewById(R.id.AccomplishedCount)));

		// The teams step opens the favourite-teams screen. The test then follows a team through
		// the server instead of working that screen.
		click(dialog.findViewById(R.id.add2teams));
		assertEquals(HomeSettings.class.getName(), AppDriver.nextStarted().getComponent().getClassName());
		TestServer.call("follow_url", "team/t9", session);
		// The pause and resume make the profile reload. The dialog already showing must stay open
		// and update in place.
		controller.pause().resume();
		AppDriver.settle();

		dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("1/5", shown(dialog.findViewById(R.id.AccomplishedCount)));
		assertEquals(View.GONE, dialog.findViewById(R.id.add2teams).getVisibility());
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.setprofilepic).getVisibility());
		// the word on a step's button goes with it
		assertEquals(0, ((ViewGroup) dialog.findViewById(R.id.add2teams).getParent()).getChildAt(1).getHeight());
		assertTrue(((ViewGroup) dialog.findViewById(R.id.setprofilepic).getParent()).getChildAt(1).getHeight() > 0);
	}

	@Test
	public void aNewProfilePictureIsUploadedAndBecomesTheUsersPicture() throws Exception {
		NewsFeed feed = startFeed(0, myId(), "Me");
		ListView list = (ListView) feed.findViewById(R.id.listUser);
		// Tapping the picture asks for an image with ACTION_GET_CONTENT and names a file in
		// EXTRA_OUTPUT for the result.
		list.getAdapter().getView(0, null, list).findViewById(R.id.UserImage).performClick();
		Intent pick = shadowOf(feed).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		Uri output = pick.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The test writes a 20 by 20 PNG to that file itself, as a picker would, before handing
		// back the result.
		FileOutputStream out = new FileOutputStream(output.getPath());
		Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();

		// Null result data leaves the screen to read the picture from the EXTRA_OUTPUT file.
		shadowOf(feed).receiveResult(pick, Activity.RESULT_OK, null);
		AppDriver.settle();

		assertTrue(GlobalUtil.pictureAdded);
		// The upload must leave a new img id in the profile, and the header row's image address
		// must end with that id.
		Matcher m = Pattern.compile("\"profile_img_id\":\"(img[0-9]+)\"").matcher(TestServer.call("profile", "", session));
		assertTrue(m.find());
		NewsFeedAdapter.ProfileNameRow row = (NewsFeedAdapter.ProfileNameRow) list.getAdapter().getItem(0);
		assertTrue(row.img.endsWith("/" + m.group(1)));
		assertFalse(feed.isFinishing());
	}

	@Test
	public void aPictureThatCannotBeReadShowsAnErrorAndClosesTheProfile() throws Exception {
		NewsFeed feed = startFeed(0, myId(), "Me");
		ListView list = (ListView) feed.findViewById(R.id.listUser);
		list.getAdapter().getView(0, null, list).findViewById(R.id.UserImage).performClick();
		Intent pick = shadowOf(feed).getNextStartedActivityForResult().intent;
		// Deleting the file means the returned result has nothing to read.
		new File(((Uri) pick.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).delete();

		shadowOf(feed).receiveResult(pick, Activity.RESULT_OK, null);
		AppDriver.settle();

		// The screen must show the camera error, close itself, and leave the server's picture id
		// still starting with "avatar".
		assertEquals(feed.getString(R.string.errorCameraNotSupported), ShadowToast.getTextOfLatestToast());
		assertTrue(feed.isFinishing());
		assertTrue(TestServer.call("profile", "", session).contains("\"profile_img_id\":\"avatar"));
	}

	// ------------------------------------------------------------------ favourite teams

	private static String group(ExpandableListView list, int i) {
		// Display text of the league group at index i.
		return ((HomeSettings.LeagueSettingRow) list.getExpandableListAdapter().getGroup(i)).displayText;
	}

	/** Clicks the row at a flat position of the list, as a tap does. */
	private static void tap(ExpandableListView list, int flat) {
		// getChildAt counts only the views on screen, so the flat position is made relative to the
		// first visible position.
		list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat, 0);
		AppDriver.settle();
	}

	private static void tapChild(ExpandableListView list, int group, String name) {
		// Finds the team by name, then turns its group and child index into a packed position and
		// then a flat position before tapping. Fails if the team is missing.
		for (int c = 0; c < list.getExpandableListAdapter().getChildrenCount(group); c++) {
			if (((JSONUtil.TeamInLeagueList) list.getExpandableListAdapter().getChild(group, c)).displayName.equals(name)) {
				tap(list, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, c)));
				return;
			}
		}
		throw new AssertionError("no team " + name);
	}

	@Test
	public void myTeamsAddsAndRemovesFavourites() throws Exception {
		ExpandableListView list = startHomeSettings().getExpandableListView();
		// Group 1 is the NBA league. Tapping it expands it to show its four teams.
		assertEquals("NBA Basketball", group(list, 1));
		tap(list, 1);
		assertEquals(4, list.getExpandableListAdapter().getChildrenCount(1));

		// The first tap on a team adds it to the favourites and raises the league's count to 1.
		// The second tap below removes it and brings the count back to 0.
		tapChild(list, 1, "Boston Celtics");
		assertTrue(favouriteTeams().contains("\"id\":\"t7\""));
		assertEquals(1, ((HomeSettings.LeagueSettingRow) list.getExpandableListAdapter().getGroup(1)).count);

		tapChild(list, 1, "Boston Celtics");
		assertFalse(favouriteTeams().contains("\"id\":\"t7\""));
		assertEquals(0, ((HomeSettings.LeagueSettingRow) list.getExpandableListAdapter().getGroup(1)).count);
	}

	@Test
	public void myTeamsShowsTheFavouritesTheServerKeeps() throws Exception {
		// With one team followed beforehand, the screen must open with a count of 1 on that
		// league. After expanding, only that team's check box drawable may be at level 1, and
		// every other team at 0.
		TestServer.call("follow_url", "team/t2", session);
		ExpandableListView list = startHomeSettings().getExpandableListView();
		assertEquals(1, ((HomeSettings.LeagueSettingRow) list.getExpandableListAdapter().getGroup(0)).count);
		tap(list, 0);
		for (int c = 0; c < 4; c++) {
			JSONUtil.TeamInLeagueList team = (JSONUtil.TeamInLeagueList) list.getExpandableListAdapter().getChild(0, c);
			View row = list.getChildAt(list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, c)) - list.getFirstVisiblePosition());
			assertEquals(team.displayName.equals("New York Jets") ? 1 : 0, ((android.widget.ImageView) row.findViewById(R.id.CheckBox)).getDrawable().getLevel());
		}
	}

	@Test
	public void draggingALeagueReordersThemOnTheServer() throws Exception {
		TouchListView list = (TouchListView) startHomeSettings().getExpandableListView();
		// Expands group 0 first, so the flat position of group 2 below counts the expanded teams.
		tap(list, 0);
		int mlb = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(2));
		View row = list.getChildAt(mlb - list.getFirstVisiblePosition());
		View grabber = row.findViewById(R.id.grabber);
		// Grabber centre in list coordinates, found by adding the row's offset inside the list to
		// the grabber's offset inside the row, plus half its size.
		int x = row.getLeft() + grabber.getLeft() + grabber.getWidth() / 2;
		int y = row.getTop() + grabber.getTop() + grabber.getHeight() / 2;
		// Half the height of the first row, so the drop falls on the top row and the dragged
		// league goes to the top.
		int top = list.getChildAt(0).getHeight() / 2;
		long t = SystemClock.uptimeMillis();
		// Down on the grabber, a move to the top and an up, 50 ms apart, give the list's drag
		// handling a full gesture.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, top, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, top, 0));
		AppDriver.settle();

		assertEquals("MLB Baseball", group(list, 0));
		assertEquals("NFL Football", group(list, 1));
		assertEquals("NBA Basketball", group(list, 2));
		// the teams move with their league
		assertEquals(0, list.getExpandableListAdapter().getChildrenCount(0));
		assertEquals("New York Giants", ((JSONUtil.TeamInLeagueList) list.getExpandableListAdapter().getChild(1, 0)).displayName);
		// The order of leagues in the server's home data must follow the new order.
		String leagues = TestServer.call("home_data_url", "", session + "&skeleton=1");
		assertTrue(leagues.indexOf("\"mlb\"") < leagues.indexOf("\"nfl\""));
		assertTrue(leagues.indexOf("\"nfl\"") < leagues.indexOf("\"nba\""));
		// The drop-down on any later screen must list the leagues in the new order.
		List<String> menu = dropDownTitles(startFeed(2, "t1", "Giants"));
		assertTrue(menu.indexOf("MLB") < menu.indexOf("NFL"));
	}

	@Test
	public void theYahooFantasyLinkConnectsThroughTheAuthPage() throws Exception {
		ExpandableListView list = startHomeSettings().getExpandableListView();
		// The fantasy group is the last group, after all the leagues.
		int yahoo = list.getExpandableListAdapter().getGroupCount() - 1;
		assertEquals("Yahoo! Fantasy", group(list, yahoo));
		tap(list, yahoo);
		AuthPage auth = AppDriver.startNext();
		WebView web = (WebView) auth.findViewById(R.id.webview);
		// Holds the address the auth page was asked to load. It must carry the session id.
		String address = shadowOf(web).getLastLoadedUrl();
		assertEquals(GlobalUtil.BASE_URL_NOSLASH + "/fantasy/yahoo/auth?session_id=" + session, address);

		// the browser follows the pages to the end of the flow
		HttpURLConnection page = (HttpURLConnection) new URL(address).openConnection();
		assertEquals(200, page.getResponseCode());
		shadowOf(web).getWebViewClient().onPageFinished(web, page.getURL().toString());
		AppDriver.settle();

		// The end of the flow closes the auth page and starts the favourites screen with
		// fromYahooAuth set.
		assertTrue(auth.isFinishing());
		Intent back = AppDriver.nextStarted();
		assertTrue(back.getBooleanExtra("fromYahooAuth", false));
		list = ((HomeSettings) AppDriver.start(back)).getExpandableListView();
		// Back on that screen, the fantasy group must be open and list the team the server made
		// for this user.
		assertTrue(list.isGroupExpanded(yahoo));
		assertEquals("Fay Feeds's Fantasy Team", ((JSONUtil.TeamInLeagueList) list.getExpandableListAdapter().getChild(yahoo, 0)).displayName);
	}

	// ------------------------------------------------------------------ navigation drop-down

	@Test
	public void theDropDownOpensATeamsChannel() throws Exception {
		// Following the team first gives the drop-down a favourite row for it.
		TestServer.call("follow_url", "team/t1", session);
		Intent channel = choose(startFeed(1, "nfl", "NFL"), DropDownAdapter.DropDownItem.class, "Giants");
		assertEquals(ChannelPager.class.getName(), channel.getComponent().getClassName());
		// The channel is told the URL ending, type, id and short title of the chosen favourite.
		assertEquals("team/t1", channel.getStringExtra("urlEnding"));
		assertEquals("team", channel.getStringExtra("type"));
		assertEquals("t1", channel.getStringExtra("id"));
		assertEquals("Giants", channel.getStringExtra("displayText"));
	}

	@Test
	public void aTitleSetBeforeTheDropDownIsDrawnIsShownWhenItIs() throws Exception {
		// Built with no rows and only the default item, so setTitle runs before any view exists.
		// The first view built afterwards must still show the title.
		DropDownAdapter adapter = new DropDownAdapter(Robolectric.buildActivity(Activity.class).setup().get(),
				new ArrayList<DropDownAdapter.DropDownRow>(), new DropDownAdapter.DropDownItem("All Sports", "", false, ""));
		adapter.setTitle("NFL");
		assertEquals("NFL", shown(adapter.getView(0, null, null).findViewById(R.id.Title)));
	}

	@Test
	public void theDropDownsOtherRowsOpenTheirScreens() throws Exception {
		NewsFeed feed = startFeed(2, "t3", "Philadelphia Eagles");
		// The feed's title is the displayText passed in.
		assertEquals("Philadelphia Eagles", shown(feed.findViewById(R.id.actionbar).findViewById(R.id.Title)));

		// Every row is chosen from the same feed, so each choose opens the drop-down again. The
		// noFav extra is set on the "All Sports" channel.
		Intent all = choose(feed, DropDownAdapter.DropDownItem.class, "All Sports");
		assertEquals("all", all.getStringExtra("urlEnding"));
		assertEquals("All Sports", all.getStringExtra("displayText"));
		assertTrue(all.getBooleanExtra("noFav", false));
		Intent favourites = choose(feed, DropDownAdapter.DropDownItem.class, "All Favorites");
		assertEquals("favorites", favourites.getStringExtra("urlEnding"));
		assertEquals("All Favorites", favourites.getStringExtra("displayText"));
		Intent league = choose(feed, DropDownAdapter.DropDownItem.class, "NBA");
		assertEquals("league/nba", league.getStringExtra("urlEnding"));
		// Both the blank favourite and the favourites header lead to the favourite-teams screen,
		// and the profile row leads to YouPager.
		assertEquals(HomeSettings.class.getName(), choose(feed, DropDownAdapter.BlankFavorite.class, null).getComponent().getClassName());
		assertEquals(HomeSettings.class.getName(), choose(feed, DropDownAdapter.FavoriteHeader.class, null).getComponent().getClassName());
		assertEquals(YouPager.class.getName(), choose(feed, DropDownAdapter.ProfileItem.class, null).getComponent().getClassName());
	}

	@Test
	public void theDropDownsSearchFindsATeamAndOpensItsFeed() throws Exception {
		Intent all = new Intent(RuntimeEnvironment.getApplication(), ChannelPager.class);
		// The same extras the drop-down gives the "All Sports" channel, so the search row is
		// reached from that screen.
		all.putExtra("urlEnding", "all").putExtra("noFav", true).putExtra("displayText", "All Sports");
		SearchActivity search = AppDriver.start(choose(AppDriver.start(all), DropDownAdapter.SearchItem.class, null));
		TextView field = (TextView) search.findViewById(R.id.SearchField);
		// A text that matches no team empties the result list.
		field.setText("zzq");
		AppDriver.settle();
		assertEquals(0, search.getListView().getAdapter().getCount());

		// "eag" matches exactly one team. Clicking it opens that team's feed, titled with the
		// short name and showing only that team's posts.
		field.setText("eag");
		AppDriver.settle();
		ListView results = search.getListView();
		assertEquals(1, results.getAdapter().getCount());
		assertEquals("Philadelphia Eagles", shown(results.getAdapter().getView(0, null, results).findViewById(R.id.ResultText)));
		shadowOf(results).performItemClick(0);
		NewsFeed feed = AppDriver.startNext();
		assertEquals("Eagles", shown(feed.findViewById(R.id.actionbar).findViewById(R.id.Title)));
		assertTrue(posts(feed.getListView()).contains("Who takes the NFC East?"));
		assertFalse(posts(feed.getListView()).contains("Giants hold on for the win"));
	}

	@Test
	public void theDropDownOfALoggedOutUserOffersTheSportsAndAsksToLogInForTheRest() throws Exception {
		GlobalUtil.loggedIn = false;
		// A logged-out user with an empty session id.
		GlobalUtil.setSessionID("", false);
		NewsFeed feed = startFeed(1, "nfl", "NFL");
		// The menu must still list the sports but no favourites. dropDownTitles leaves the dialog
		// open, so it is dismissed before choose opens it again.
		List<String> menu = dropDownTitles(feed);
		assertFalse(menu.contains("All Favorites"));
		assertTrue(menu.containsAll(Arrays.asList("All Sports", "NFL", "NBA", "MLB")));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		// The profile row starts no screen and asks the user to log in instead.
		assertNull(choose(feed, DropDownAdapter.ProfileItem.class, null));
		assertEquals(feed.getString(R.string.mustBeLoggedIn), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}
}
