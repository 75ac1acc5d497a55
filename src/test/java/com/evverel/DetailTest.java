/*
 * Robolectric tests of the item detail screen and of the channel pager's hand-off to it, run
 * against a TestServer. Each test gets a newly signed-up user from setUp, creates posts by a
 * second user through the server and opens activities through open(), which records each
 * controller so tearDown can close it. The tests then click views and check two things: the row
 * views DetailDataAdapter binds, and the JSON the server returns for this session.
 * AppDriver.settle follows every action so the main looper and the AsyncTasks have finished before
 * anything is asserted. The auth flags in GlobalUtil and the default preferences are static or
 * app-wide, so tearDown resets them for the next test.
 */
package com.evverel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.adapter.DetailDataAdapter;
import com.adapter.GameListAdapter;
import com.adapter.NewsFeedAdapter;
import com.evverel.server.TestServer;
import com.gallery.OneGallery;
import com.markupartist.android.widget.ActionBar;
import com.util.GlobalUtil;
import com.util.JSONUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

@RunWith(EvverelTestRunner.class)
public class DetailTest {
	/**
	 * Controllers of every activity opened through open(); tearDown closes each of them. A
	 * controller built directly in a test is not in this list and must be closed by that test.
	 */
	private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();
	/**
	 * Session id of this test's user; detailJson and the profile calls use it, so the server's
	 * per-user fields such as "user":"up" or "vote" refer to this user.
	 */
	private String session;

	@Before
	public void setUp() throws Exception {
		// Must run first: it installs the AsyncTask pool that settle waits on and rebuilds
		// LoginUtil for this test's application.
		AppDriver.setUp();
		GlobalUtil.hideWelcomeScreen();
		// The nanoTime suffix gives each test its own address, so no two tests sign up the same
		// user.
		session = AppDriver.logIn("detail" + System.nanoTime() + "@evverel.test", "Dee Tail");
	}

	@After
	public void tearDown() {
		// These flags and the default preferences outlive the activity. Clearing them keeps the
		// share toggles and defaults set by one test from reaching the next.
		GlobalUtil.facebookAuthed = false;
		GlobalUtil.twitterAuthed = false;
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
		// stops the detail view's refresh thread and photo timer
		for (ActivityController<?> c : opened) {
			// Each controller is closed on its own, and any exception is swallowed, so one
			// activity that fails to close does not stop the rest from being closed.
			try {
				c.pause().stop().destroy();
			} catch (Exception e) {}
		}
	}

	/** A new post (or poll, with answers "A,B") by another user; returns its id. */
	private static String newPost(String title, String answers) throws Exception {
		// The author is a different user from the logged-in one, so this test's user is never the
		// owner of the post.
		String other = TestServer.signUp("author" + System.nanoTime() + "@evverel.test", "Otto Author");
		// A null answers value gives a plain post. Any other value adds is_poll and the
		// comma-separated answers, e.g. "Giants,Jets" gives a two-answer poll.
		String reply = answers == null
				? TestServer.call("post_report", "", other, "title", title, "description", "About " + title, "image_id", "img1", "tagged", "team:t1,")
				: TestServer.call("post_report", "", other, "title", title, "description", "About " + title, "image_id", "img1", "tagged", "team:t1,",
						"is_poll", "yes", "answers", answers);
		// The leading greedy .* makes the pattern match the last "id":"…" in the reply. For
		// {"ok":1,"id":"p7"} it yields p7. If nothing matches, the whole reply comes back
		// unchanged.
		return reply.replaceAll(".*\"id\":\"([^\"]+)\".*", "$1");
	}

	private <T extends android.app.Activity> T open(Class<T> cls, Intent intent) {
		// setup() runs create, start and resume; settle then waits until the first load has come
		// back before the activity is returned.
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		opened.add(c);
		AppDriver.settle();
		return c.get();
	}

	private ItemDetailView openDetail(String id) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ItemDetailView.class);
		// The detail screen is told which item to load through the "shareableid" extra.
		intent.putExtra("shareableid", id);
		return open(ItemDetailView.class, intent);
	}

	private static DetailDataAdapter adapter(ItemDetailView detail) {
		return (DetailDataAdapter) detail.getListView().getAdapter();
	}

	/** The row view the list shows for the first row of the given kind. */
	private static View row(ItemDetailView detail, Class<?> kind) {
		return row(detail, kind, null);
	}

	/** The same, bound into a recycled view (or a new one for null). */
	private static View row(ItemDetailView detail, Class<?> kind, View recycled) {
		// Each call binds a fresh view through getView, so the text a test reads reflects the
		// adapter's data at that moment.
		DetailDataAdapter adapter = adapter(detail);
		for (int i = 0; i < adapter.getCount(); i++) {
			if (kind.isInstance(adapter.getItem(i))) {
				// Passing a view taken from another detail's adapter checks that getView rebinds a
				// recycled view to its new item.
				return adapter.getView(i, recycled, detail.getListView());
			}
		}
		// Fails when the list has no row of that kind.
		throw new AssertionError("no " + kind.getSimpleName());
	}

	private static String shown(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The action bar's buttons in order: cheer or un-cheer, comment, share. */
	private static List<View> actions(ItemDetailView detail) {
		List<View> l = new ArrayList<View>();
		// Callers index this list as 0 for cheer or un-cheer, 1 for comment and 2 for share, so
		// that order rests on the child order in the action bar layout.
		collect((ViewGroup) detail.findViewById(R.id.actionbar), l);
		return l;
	}

	private static void collect(ViewGroup group, List<View> l) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View v = group.getChildAt(i);
			// Only image buttons whose tag is an ActionBar.Action count. An ImageButton is not a
			// ViewGroup, so untagged ones are skipped rather than searched.
			if (v instanceof ImageButton && v.getTag() instanceof ActionBar.Action) l.add(v);
			else if (v instanceof ViewGroup) collect((ViewGroup) v, l);
		}
	}

	private static void comment(ItemDetailView detail, String text) {
		// The comment action opens the comment box. The text is then typed into it and
		// CommentButton sends it, and settle waits for the post to finish.
		actions(detail).get(1).performClick();
		((EditText) detail.findViewById(R.id.commentField)).setText(text);
		detail.findViewById(R.id.CommentButton).performClick();
		AppDriver.settle();
	}

	private String detailJson(String id) throws Exception {
		// The server's view of the item for this session, so per-user vote fields belong to this
		// test's user.
		return TestServer.call("shareable_detail_url", id, session);
	}

	@Test
	public void aCommentIsPostedShownAndKeptForTheNextLoad() throws Exception {
		String id = newPost("Comment on me", null);
		ItemDetailView detail = openDetail(id);
		comment(detail, "What a game! Olé");
		assertEquals("Dee Tail: What a game! Olé", shown(row(detail, DetailDataAdapter.CommentRow.class), R.id.Comment));
		assertEquals(detail.getString(R.string.detailCommentSingle),
				shown(row(detail, DetailDataAdapter.CommentHeaderRow.class), R.id.commentHeaderText));

		ItemDetailView again = openDetail(id);
		assertEquals("Dee Tail: What a game! Olé", shown(row(again, DetailDataAdapter.CommentRow.class), R.id.Comment));
	}

	@Test
	public void aCommentThatCannotBeSentStaysInTheBoxAndIsNotCounted() throws Exception {
		// Reading commentCount before the server stops gives the baseline; after a failed send,
		// the field text, the visible comment box and that count must all be unchanged.
		ItemDetailView detail = openDetail(newPost("Offline comment", null));
		int comments = detail.commentCount;
		TestServer.stop();
		// The finally restarts the server even if comment throws, so later tests still have one.
		try {
			comment(detail, "Lost in the tunnel");
		} finally {
			TestServer.ensureStarted();
		}
		assertEquals("Lost in the tunnel", ((EditText) detail.findViewById(R.id.commentField)).getText().toString());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.Comment).getVisibility());
		assertEquals(comments, detail.commentCount);
	}

	@Test
	public void aDetailLeftWhileLoadingStopsRefreshingOnceClosed() throws Exception {
		// Refresh threads left by earlier tests' activities are snapshotted here, so only a thread
		// started by this activity is checked.
		Set<Thread> before = AppDriver.refreshThreads(ItemDetailView.class);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ItemDetailView.class);
		intent.putExtra("shareableid", newPost("Left while loading", null));
		// paused before its first load is back, then closed
		ActivityController<ItemDetailView> c = Robolectric.buildActivity(ItemDetailView.class, intent).create().start().resume().pause();
		// The first load finishes while the activity is paused; the controller is then stopped and
		// destroyed, and its refresh thread must end.
		AppDriver.settle();
		c.stop().destroy();
		AppDriver.assertRefreshEnded(ItemDetailView.class, before);
	}

	@Test
	public void aRecycledRowShowsAndVotesOnItsNewItem() throws Exception {
		// Both posts are polls, so each detail has a content row and a poll row whose views can be
		// handed to the other.
		ItemDetailView first = openDetail(newPost("Best team?", "Giants,Jets"));
		String id = newPost("Best city?", "Boston,Chicago");
		ItemDetailView second = openDetail(id);
		// the first detail's row views, handed back for the second's rows
		View content = row(second, DetailDataAdapter.ContentRow.class, row(first, DetailDataAdapter.ContentRow.class));
		assertEquals("About Best city?", shown(content, R.id.content));
		View poll = row(second, DetailDataAdapter.PollRow.class, row(first, DetailDataAdapter.PollRow.class));
		// Answer2Layout is the second answer, "Chicago" here. The vote must reach the second
		// post's id, not the post the recycled view last showed.
		poll.findViewById(R.id.Answer2Layout).performClick();
		AppDriver.settle();
		String json = detailJson(id);
		assertTrue(json, json.matches(".*\"text\":\"Chicago\",\"votes\":1.*"));
	}

	@Test
	public void aCheerCountsAndAnUnCheerTakesItBack() throws Exception {
		String id = newPost("Cheer me", null);
		ItemDetailView detail = openDetail(id);
		// CheerBlank in the cheer row is the cheer button. The header then reads the single-cheer
		// text, and the server shows one up vote by this user.
		row(detail, DetailDataAdapter.CheerRow.class).findViewById(R.id.CheerBlank).performClick();
		AppDriver.settle();
		assertEquals(detail.getString(R.string.detailCheerSingle),
				shown(row(detail, DetailDataAdapter.CheerRow.class), R.id.cheerHeaderText));
		assertTrue(detailJson(id).contains("\"votes\":{\"up\":1,\"user\":\"up\"}"));

		// the action bar now offers the un-cheer
		actions(detail).get(0).performClick();
		AppDriver.settle();
		// After the un-cheer the header uses the plural text with a count of 0, e.g. "0 " followed
		// by detailCheerMultiple.
		assertEquals("0 " + detail.getString(R.string.detailCheerMultiple),
				shown(row(detail, DetailDataAdapter.CheerRow.class), R.id.cheerHeaderText));
		assertTrue(detailJson(id).contains("\"votes\":{\"up\":0"));
	}

	@Test
	public void aPollVoteIsCountedAndTheResultsShown() throws Exception {
		String id = newPost("Best team?", "Giants,Jets");
		// The accounts are marked connected and the Twitter default is set off before the screen
		// opens, so the confirm dialog's toggles come from these values.
		GlobalUtil.facebookAuthed = true;
		GlobalUtil.twitterAuthed = true;
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("twitterDefault", false).commit();
		ItemDetailView detail = openDetail(id);
		View poll = row(detail, DetailDataAdapter.PollRow.class);
		poll.findViewById(R.id.Answer2Layout).performClick();
		AppDriver.settle();
		Dialog confirm = ShadowDialog.getLatestDialog();
		// The vote is the only one on the poll, so Jets has 1 of 1 votes, which is 100%.
		assertEquals("100%", ((TextView) confirm.findViewById(R.id.PercentageText)).getText().toString());
		// the share toggles start as the defaults say, for the connected accounts
		assertTrue(((ToggleButton) confirm.findViewById(R.id.facebookToggle)).isChecked());
		assertFalse(((ToggleButton) confirm.findViewById(R.id.twitterToggle)).isChecked());
		confirm.findViewById(R.id.DoneButton).performClick();
		AppDriver.settle();

		// poll is the view bound before voting, so this checks that the same view is updated in
		// place after Done.
		TextView percentage = (TextView) poll.findViewById(R.id.Answer2Layout).findViewById(R.id.AnswerPercentage);
		assertEquals(View.VISIBLE, percentage.getVisibility());
		assertEquals("100%", percentage.getText().toString());
		assertEquals(detail.getString(R.string.detailAnswerSingle),
				((TextView) poll.findViewById(R.id.pollHeaderText)).getText().toString());
		String json = detailJson(id);
		assertTrue(json, json.matches(".*\"text\":\"Jets\",\"votes\":1.*"));
		// shared to Facebook: the points the app showed
		assertTrue(TestServer.call("profile", "", session).matches(".*\"points\":5[,}].*"));
	}

	@Test
	public void loggedOutActionsAskToLogInAndChangeNothing() throws Exception {
		String id = newPost("Not logged in", "Yes,No");
		// The comment is posted while still logged in, so a comment row exists to try a vote on
		// after logging out.
		TestServer.call("shareable_comment_post", id, session, "text", "Mine");
		GlobalUtil.loggedIn = false;
		ItemDetailView detail = openDetail(id);
		// comment, share, cheer, poll vote, comment vote
		View[] asks = {
				actions(detail).get(1),
				actions(detail).get(2),
				row(detail, DetailDataAdapter.CheerRow.class).findViewById(R.id.CheerBlank),
				row(detail, DetailDataAdapter.PollRow.class).findViewById(R.id.Answer1Layout),
				row(detail, DetailDataAdapter.CommentRow.class).findViewById(R.id.upImage) };
		for (View v : asks) {
			// Resetting before each click means the dialog checked is the one this click opened,
			// not one left from the click before.
			ShadowAlertDialog.reset();
			v.performClick();
			AppDriver.settle();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertNotNull(dialog);
			assertEquals(detail.getString(R.string.mustBeLoggedIn), shadowOf(dialog).getTitle().toString());
		}
		// After all the clicks the comment box is still hidden, the server shows no cheer, comment
		// vote or poll vote, and no activity was asked to start.
		assertEquals(View.GONE, detail.findViewById(R.id.Comment).getVisibility());
		String json = detailJson(id);
		assertTrue(json, json.contains("\"votes\":{\"up\":0") && json.contains("\"ups\":0") && !json.contains("\"votes\":1"));
		assertNull(AppDriver.nextStarted());
	}

	@Test
	public void aCommentSharedToFacebookEarnsPointsAndTheToggleIsRemembered() throws Exception {
		String id = newPost("Share my comment", null);
		GlobalUtil.facebookAuthed = true;
		ItemDetailView detail = openDetail(id);
		ToggleButton facebook = (ToggleButton) detail.findViewById(R.id.facebookCommentToggle);
		// The Facebook comment toggle starts off even with Facebook connected, so the checked
		// state on the next screen must come from what this comment stored.
		assertFalse(facebook.isChecked());
		facebook.setChecked(true);
		comment(detail, "Shared");
		assertTrue(TestServer.call("profile", "", session).matches(".*\"points\":5[,}].*"));
		assertTrue(((ToggleButton) openDetail(id).findViewById(R.id.facebookCommentToggle)).isChecked());
	}

	@Test
	public void aCommentIsVotedUpThenDown() throws Exception {
		String id = newPost("Vote my comment", null);
		// A third user writes the comment, so the voter is neither the comment's author nor the
		// post's.
		String other = TestServer.signUp("commenter" + System.nanoTime() + "@evverel.test", "Cora Commenter");
		TestServer.call("shareable_comment_post", id, other, "text", "Hot take");
		ItemDetailView detail = openDetail(id);
		View comment = row(detail, DetailDataAdapter.CommentRow.class);
		comment.findViewById(R.id.upImage).performClick();
		AppDriver.settle();
		assertEquals("1", shown(comment, R.id.upCount));
		assertTrue(detailJson(id).contains("\"ups\":1,\"downs\":0,\"vote\":\"up\""));

		// Voting down after up moves the vote: ups falls back to 0 and downs becomes 1 on the same
		// row view. A new detail then shows the down count loaded from the server.
		comment.findViewById(R.id.downImage).performClick();
		AppDriver.settle();
		assertEquals("0", shown(comment, R.id.upCount));
		assertTrue(detailJson(id).contains("\"ups\":0,\"downs\":1,\"vote\":\"down\""));
		assertEquals("1", shown(row(openDetail(id), DetailDataAdapter.CommentRow.class), R.id.downCount));
	}

	@Test
	public void flaggingReachesTheServer() throws Exception {
		String id = newPost("Flag me", null);
		ItemDetailView detail = openDetail(id);
		// The report item is passed straight to onOptionsItemSelected, with no menu inflated; the
		// server must then record exactly one flag for the post.
		detail.onOptionsItemSelected(new RoboMenuItem(R.id.report));
		AppDriver.settle();
		assertEquals(1, TestServer.flags(id).size());
	}

	@Test
	public void sharingOffersTheShortUrlInTheChooser() throws Exception {
		String id = newPost("Share me", null);
		ItemDetailView detail = openDetail(id);
		// Share is the third action. The app starts a chooser that wraps a send intent, and the
		// text is the base URL, "s/p/", the id, then the message.
		actions(detail).get(2).performClick();
		AppDriver.settle();
		Intent chooser = AppDriver.nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(GlobalUtil.BASE_URL + "s/p/" + id + " Check out this post on Evverel", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void aGameRowOpensItsChatAndGetsTheNewCountsBack() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChannelPager.class);
		intent.putExtra("urlEnding", "all").putExtra("noFav", true).putExtra("displayText", "All Sports");
		ChannelPager pager = open(ChannelPager.class, intent);
		ViewPager viewPager = (ViewPager) pager.findViewById(R.id.pager);
		ChannelPager.ChannelTitleAdapter pages = (ChannelPager.ChannelTitleAdapter) viewPager.getAdapter();
		// Every tab whose title contains "game" is selected in turn, so the last such tab stays
		// current.
		for (int i = 0; i < pages.getCount(); i++) if (pages.getTitle(i).toLowerCase().contains("game")) viewPager.setCurrentItem(i);
		AppDriver.settle();
		ListView list = StartTest.pageList(pager, GameListAdapter.class);
		int open = -1;
		// The scan starts at 1, so row 0 is never read as a game. open ends as the last row whose
		// game id is "g2".
		for (int i = 1; i < list.getAdapter().getCount(); i++) {
			Object r = list.getAdapter().getItem(i);
			if (r instanceof JSONUtil.Game && ((JSONUtil.Game) r).id.equals("g2")) open = i;
		}
		JSONUtil.Game game = (JSONUtil.Game) list.getAdapter().getItem(open);
		int comments = game.commentCount;
		list.performItemClick(null, open, 0);
		// The game row starts the chat for a result. That intent is opened here and later given
		// back to the pager along with the chat's result.
		Intent chatIntent = shadowOf(pager).getNextStartedActivityForResult().intent;
		ItemDetailView chat = open(ItemDetailView.class, chatIntent);

		View title = row(chat, DetailDataAdapter.PictureRow.class);
		assertEquals(View.VISIBLE, title.findViewById(R.id.GameChatTitle).getVisibility());
		// The score text carries a trailing space, as the PictureRow binds it.
		assertEquals("14 ", shown(title, R.id.Team1Score));
		// the gallery: the two teams' pictures first
		OneGallery gallery = (OneGallery) title.findViewById(R.id.gamechatImages);
		assertTrue(((DetailDataAdapter.ImageData) gallery.getAdapter().getItem(0)).img.endsWith("/imgt3"));
		assertTrue(((DetailDataAdapter.ImageData) gallery.getAdapter().getItem(1)).img.endsWith("/imgt4"));
		comment(chat, "Go birds");
		// Back on the chat sets its result. receiveResult hands it to the pager, whose row for g2
		// must then count the new comment.
		chat.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

		shadowOf(pager).receiveResult(chatIntent, shadowOf(chat).getResultCode(), shadowOf(chat).getResultIntent());
		assertEquals(comments + 1, ((JSONUtil.Game) list.getAdapter().getItem(open)).commentCount);
	}

	@Test
	public void aDayFirstLocaleShowsAGameChatDaysAheadAndAnOlderPost() throws Exception {
		Locale locale = Locale.getDefault();
		// The default locale is switched to a day-first one for the date format, and the finally
		// restores it for later tests.
		Locale.setDefault(Locale.FRANCE);
		try {
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), ItemDetailView.class);
			// A game chat is opened by "gameChat" and "gameid" rather than by "shareableid".
			intent.putExtra("gameChat", true).putExtra("gameid", "g3");
			View title = row(open(ItemDetailView.class, intent), DetailDataAdapter.PictureRow.class);
			// "14 décembre 10:00 PM": the date as the locale writes it, then the time
			String time = shown(title, R.id.GameTime);
			// The pattern wants one or two digits, a space, one word, a space, then the rest.
			assertTrue(time, time.matches("\\d{1,2} \\S+ .+"));
			// the seed's post of two days ago and its comments
			assertNotNull(row(openDetail("s1"), DetailDataAdapter.PictureRow.class));
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void changedCountsGoBackToTheFeedRow() throws Exception {
		String id = newPost("Counts go back", null);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChannelPager.class);
		intent.putExtra("urlEnding", "all").putExtra("noFav", true).putExtra("displayText", "All Sports");
		ChannelPager pager = open(ChannelPager.class, intent);
		ListView list = StartTest.pageList(pager, NewsFeedAdapter.class);
		// The feed list wraps its adapter in a HeaderViewListAdapter; positions here are in the
		// wrapped adapter, so header rows are not counted.
		NewsFeedAdapter feed = (NewsFeedAdapter) ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		int position = -1;
		for (int i = 0; i < feed.getCount(); i++) {
			Object r = feed.getItem(i);
			if (r instanceof NewsFeedAdapter.NewsRow && id.equals(((NewsFeedAdapter.NewsRow) r).id)) position = i;
		}
		// Clicking the bound row view, not the list item, is what starts the detail for a result.
		feed.getView(position, null, list).performClick();
		Intent detailIntent = shadowOf(pager).getNextStartedActivityForResult().intent;
		ItemDetailView detail = open(ItemDetailView.class, detailIntent);
		// Action 0 is a cheer here, as the post is new. The cheer and the comment must both reach
		// the feed row through the result.
		actions(detail).get(0).performClick();
		comment(detail, "Counting");
		detail.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(detail.isFinishing());

		// The detail's result code and intent are handed to the pager, which updates the row in
		// place: one cheer, one comment, and liked by this user.
		shadowOf(pager).receiveResult(detailIntent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
		NewsFeedAdapter.NewsRow row = (NewsFeedAdapter.NewsRow) feed.getItem(position);
		assertEquals(1, row.cheerCount);
		assertEquals(1, row.commentCount);
		assertTrue(row.userHasLiked);
	}
}
