/*
 * Robolectric tests that drive the New Post screen (Report) the way a user reaches it. Each test
 * opens it from a channel's share action or from an intent, then fills in the title, description
 * or poll answers. It tags the post through the ReportComplete picker, may choose a photo through
 * ImagePicker, and posts. It then checks the result in a team channel's feed, in the server's copy
 * of the post, or in the dialogs and toasts shown. The controller field ties the helpers together:
 * openReport sets it, and backToReport and the recreate test use it, so a Report must be opened
 * first. tearDown restarts the test server because several tests stop it.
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
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.adapter.NewsFeedAdapter;
import com.evverel.server.TestServer;
import com.util.GlobalUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.HashMap;

@RunWith(EvverelTestRunner.class)
public class ReportTest {
	/**
	 * Incremented in setUp so each test logs in with a fresh address and display name;
	 * aPostWithoutATeamLeagueOrPlayerTagIsRefused reuses it to name its friend account.
	 */
	private static int users = 0;
	/**
	 * Session token from AppDriver.logIn, passed to TestServer.call by serverPost and by the
	 * points check.
	 */
	private String session;
	/**
	 * Set by each openReport call, replacing any earlier Report; backToReport delivers new intents
	 * through it, and controller.recreate relies on it.
	 */
	private ActivityController<Report> controller;

	@Before
	public void setUp() throws Exception {
		AppDriver.setUp();
		GlobalUtil.hideWelcomeScreen();
		GlobalUtil.hideShareOverlay();
		// Raised before logging in so the address and name built next carry this test's number.
		users++;
		session = AppDriver.logIn("poster" + users + "@evverel.test", "Poster " + users);
	}

	@After
	public void tearDown() {
		// Social flags set by the Facebook and Twitter test are cleared so they cannot leak into
		// later tests.
		GlobalUtil.facebookAuthed = false;
		GlobalUtil.twitterAuthed = false;
		// Tests that call TestServer.stop leave the server down; restarting it here keeps the next
		// test's login working.
		TestServer.ensureStarted();
	}

	/** The phone's contacts (FriendsTest's address book): id, name and phone of each. */
	private static void contacts(String... idNamePhone) {
		// Both the contact list and the record of handed-out cursors are emptied, so the cursor
		// count checked later belongs to this test alone.
		FriendsTest.Contacts.people.clear();
		FriendsTest.Contacts.handedOut.clear();
		// Arguments are read as flat triples of id, name and phone; a length that is not a
		// multiple of three runs past the array end.
		for (int i = 0; i < idNamePhone.length; i += 3) FriendsTest.Contacts.add(idNamePhone[i], idNamePhone[i + 1], null, idNamePhone[i + 2]);
		// Registers the fake provider under the contacts authority so the screen's contact queries
		// reach it.
		Robolectric.setupContentProvider(FriendsTest.Contacts.class, ContactsContract.AUTHORITY);
	}

	// ---- helpers: the screens as the user reaches them ----

	/** Clicks the action bar button that shows the given icon. */
	static void clickAction(Activity activity, int icon) {
		// The whole action bar tree is searched, so buttons nested in inner layouts are found too;
		// a missing icon fails the test at once.
		ImageButton button = findAction((ViewGroup) activity.findViewById(R.id.actionbar), icon);
		if (button == null) throw new AssertionError("no action with that icon");
		button.performClick();
		// Lets queued work triggered by the click run before the caller inspects the result.
		AppDriver.settle();
	}

	/**
	 * Depth-first search that returns the first ImageButton whose drawable Robolectric records as
	 * created from the given resource id, or null when none matches.
	 */
	private static ImageButton findAction(ViewGroup group, int icon) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View v = group.getChildAt(i);
			if (v instanceof ImageButton && ((ImageButton) v).getDrawable() != null
					&& shadowOf(((ImageButton) v).getDrawable()).getCreatedFromResId() == icon) {
				return (ImageButton) v;
			}
			if (v instanceof ViewGroup) {
				ImageButton found = findAction((ViewGroup) v, icon);
				if (found != null) return found;
			}
		}
		return null;
	}

	/**
	 * Builds the ChannelPager intent with the extras the channel screen reads; serverPost passes
	 * the team id as the display text.
	 */
	private static Intent channelIntent(String urlEnding, String displayText) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChannelPager.class);
		return intent.putExtra("urlEnding", urlEnding).putExtra("noFav", true).putExtra("displayText", displayText);
	}

	/** New Post as the user opens it: the share action of the All Sports channel. */
	private Report openReportFromChannel() throws Exception {
		ChannelPager pager = AppDriver.start(channelIntent("all", "All Sports"));
		// The result is ignored: this consumes the intent the pager starts on opening, so the next
		// call returns the one the share action starts.
		AppDriver.nextStarted();
		clickAction(pager, R.drawable.share_plus);
		return openReport(AppDriver.nextStarted());
	}

	/** New Post started by the intent the share action sends (or another). */
	private Report openReport(Intent intent) {
		// Fails fast if the intent was meant for another screen, before building Report from it.
		assertEquals(Report.class.getName(), intent.getComponent().getClassName());
		// setup() takes the new activity through create, start and resume.
		controller = Robolectric.buildActivity(Report.class, intent).setup();
		AppDriver.settle();
		return controller.get();
	}

	private Report openReport() {
		return openReport(new Intent(RuntimeEnvironment.getApplication(), Report.class));
	}

	/** Hands an intent that a picker sent back to the open Report (singleTop: onNewIntent). */
	private void backToReport(Intent intent) {
		assertEquals(Report.class.getName(), intent.getComponent().getClassName());
		// Goes to the instance already held by controller, so the screen's existing fields stay in
		// place when the picker's result arrives.
		controller.newIntent(intent);
		AppDriver.settle();
	}

	/** Tags the post in ReportComplete: each search picks the result that shows the given text. */
	private void tag(Report report, String... searchAndPick) throws Exception {
		report.findViewById(R.id.TagBoxLayout).performClick();
		ReportComplete picker = AppDriver.startNext();
		// Arguments come in pairs of search text and result text, and each pair is searched and
		// picked in turn before Done is pressed.
		for (int n = 0; n < searchAndPick.length; n += 2) {
			((EditText) picker.findViewById(R.id.textEntry)).setText(searchAndPick[n]);
			AppDriver.settle();
			ListView list = picker.getListView();
			int found = -1;
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				View row = list.getAdapter().getView(i, null, list);
				// If several rows show the same text, the last one wins, because found is
				// overwritten on each match.
				if (((TextView) row.findViewById(R.id.ResultText)).getText().toString().equals(searchAndPick[n + 1])) found = i;
			}
			assertTrue("no result " + searchAndPick[n + 1], found >= 0);
			// A null view is passed; the item click is dispatched by position.
			list.performItemClick(null, found, 0);
		}
		clickAction(picker, R.drawable.action_done);
		// The Done action starts Report with the tags; that intent is handed back to the open
		// instance.
		backToReport(AppDriver.nextStarted());
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static void answer(Report report, int layout, String text) {
		((EditText) report.findViewById(layout).findViewById(R.id.PollQuestionBox)).setText(text);
	}

	/** Clicks post; a post still on its default photo is confirmed. */
	private void post(Report report) {
		clickAction(report, R.drawable.post);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Only the default-photo warning is confirmed; any other dialog, such as a validation
		// error, stays showing for latestMessage to read.
		if (dialog != null && dialog.isShowing()
				&& report.getString(R.string.warningPhotoNotChanged).equals(shadowOf(dialog).getMessage().toString())) {
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			AppDriver.settle();
		}
	}

	private static String latestMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Returns null when no dialog was shown or the latest one has been dismissed.
		return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
	}

	private static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** The list of the channel's feed and the position of the row that shows the given title, or null. */
	private static Object[] feedRow(ChannelPager pager, String title) {
		ViewPager viewPager = (ViewPager) pager.findViewById(R.id.pager);
		for (int p = 0; p < viewPager.getChildCount(); p++) {
			ListView list = (ListView) viewPager.getChildAt(p).findViewById(android.R.id.list);
			// Pages whose list adapter is not a HeaderViewListAdapter are skipped without looking
			// at their rows.
			if (!(list.getAdapter() instanceof HeaderViewListAdapter)) continue;
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				Object row = list.getAdapter().getItem(i);
				// Rows match by content equal to the title; the first match is returned as the
				// pair of list and position.
				if (row instanceof NewsFeedAdapter.NewsRow && title.equals(((NewsFeedAdapter.NewsRow) row).content)) {
					return new Object[] { list, i };
				}
			}
		}
		return null;
	}

	private static NewsFeedAdapter.NewsRow row(ChannelPager pager, String title) {
		Object[] found = feedRow(pager, title);
		// Null when no page holds the title, which lets callers assert on absence.
		return found == null ? null : (NewsFeedAdapter.NewsRow) ((ListView) found[0]).getAdapter().getItem((Integer) found[1]);
	}

	private static View rowView(ChannelPager pager, String title) {
		Object[] found = feedRow(pager, title);
		// Unlike row, this has no null check, so a missing title ends in a NullPointerException.
		ListView list = (ListView) found[0];
		return list.getAdapter().getView((Integer) found[1], null, list);
	}

	/** What the server holds for the post with that title in the team's channel. */
	private String serverPost(String teamId, String title) throws Exception {
		ChannelPager team = AppDriver.start(channelIntent("team/" + teamId, teamId));
		NewsFeedAdapter.NewsRow row = row(team, title);
		assertNotNull("not in the channel of " + teamId + ": " + title, row);
		// The feed row's id is what the server uses to look up the post's stored details,
		// including img_id and post_type.
		return TestServer.call("shareable_detail_url", row.id, session);
	}

	/** A small real JPEG, as a gallery or another app would hand it over. */
	private static Uri photo(String name) throws Exception {
		return photo(Uri.parse("content://media/external/images/media/" + name));
	}

	/** The same, at the given address (the camera's file). */
	private static Uri photo(Uri uri) throws Exception {
		// An 8x8 RGB image is encoded as JPEG in memory, giving the screen real image bytes to
		// read.
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB);
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		javax.imageio.ImageIO.write(img, "jpg", bytes);
		// Registered with Robolectric's content resolver so opening the uri yields these bytes; an
		// unregistered uri has nothing behind it.
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
				.registerInputStream(uri, new ByteArrayInputStream(bytes.toByteArray()));
		return uri;
	}

	// ---- the jobs ----

	@Test
	public void aPostWithATagShowsInItsTeamsChannelAndOpensInDetail() throws Exception {
		Report report = openReportFromChannel();
		type(report, R.id.TitleBox, "Knicks roll on");
		type(report, R.id.DescriptionBox, "Third straight win");
		tag(report, "knic", "New York Knicks");
		assertEquals("New York Knicks (NBA)", ((TextView) report.findViewById(R.id.TagBox)).getText().toString());
		post(report);

		// A successful post starts a ChannelPager and finishes New Post.
		Intent next = AppDriver.nextStarted();
		assertEquals(ChannelPager.class.getName(), next.getComponent().getClassName());
		assertTrue(report.isFinishing());
		ChannelPager team = AppDriver.start(channelIntent("team/t5", "Knicks"));
		NewsFeedAdapter.NewsRow row = row(team, "Knicks roll on");
		assertNotNull(row);
		// still on the default photo, the post took the tagged team's image
		assertTrue(row.img, row.img.contains("imgt5"));
		rowView(team, "Knicks roll on").performClick();
		Intent detail = AppDriver.nextStarted();
		assertEquals(ItemDetailView.class.getName(), detail.getComponent().getClassName());
		// The detail screen receives the row's id under the shareableid extra.
		assertEquals(row.id, detail.getStringExtra("shareableid"));
	}

	@Test
	public void aPollWithOneAnswerIsRefused() throws Exception {
		Report report = openReport();
		type(report, R.id.TitleBox, "Who wins tonight?");
		answer(report, R.id.Question1Layout, "Giants");
		tag(report, "giants", "New York Giants");
		post(report);
		// With only the first answer filled, the post is refused for having fewer than two
		// answers.
		assertEquals(string(R.string.errorMessageMinimum2Answers), latestMessage());
		assertFalse(report.isFinishing());
		// Nothing started means no post went out.
		assertNull(AppDriver.nextStarted());
	}

	@Test
	public void aPostWithoutATeamLeagueOrPlayerTagIsRefused() throws Exception {
		// Signs up the friend with the same number as this test's user, so the tag search below
		// finds exactly this account.
		TestServer.signUp("tagfriend" + users + "@evverel.test", "Tagfriend Person" + users);
		Report report = openReport();
		type(report, R.id.TitleBox, "Friends only");
		post(report);
		assertEquals(string(R.string.errorMessageAtLeast1TeamTag), latestMessage());
		// a friend alone is not enough either
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// The friend is tagged but no team, league or player, so the same error must come back.
		tag(report, "tagfriend", "Tagfriend Person" + users);
		post(report);
		assertEquals(string(R.string.errorMessageAtLeast1TeamTag), latestMessage());
		assertNull(AppDriver.nextStarted());
	}

	// ---- the rules and paths they rest on ----

	@Test
	public void theHeadlineIsRequiredAndAtMost90Characters() throws Exception {
		Report report = openReport();
		clickAction(report, R.drawable.post);
		assertEquals(string(R.string.errorMessageNoHeadline), latestMessage());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		// Builds exactly ninety characters; one more letter is appended below to cross the limit.
		String ninety = "";
		while (ninety.length() < 90) ninety += "x";
		type(report, R.id.TitleBox, ninety + "y");
		// The counter shows the characters left, so ninety-one typed gives 90 - 91 = -1.
		assertEquals("-1", ((TextView) report.findViewById(R.id.TitleBoxCount)).getText().toString());
		clickAction(report, R.drawable.post);
		assertEquals(string(R.string.errorMessageHeadlineTooLong), latestMessage());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		// 90 is allowed: the next check (the default photo) is reached
		type(report, R.id.TitleBox, ninety);
		clickAction(report, R.drawable.post);
		// Reaching the photo warning shows the headline checks passed for exactly ninety
		// characters.
		assertEquals(string(R.string.warningPhotoNotChanged), latestMessage());
	}

	@Test
	public void loggedOutUsersGetTheLogInDialogInsteadOfNewPost() throws Exception {
		// Marks the user as logged out for this test only; setUp logs the next test in again.
		GlobalUtil.loggedIn = false;
		ChannelPager pager = AppDriver.start(channelIntent("all", "All Sports"));
		AppDriver.nextStarted();
		clickAction(pager, R.drawable.share_plus);
		// The share action starts nothing and shows the must-log-in dialog instead.
		assertNull(AppDriver.nextStarted());
		assertEquals(string(R.string.mustBeLoggedIn), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		// an image shared from another app
		Intent send = new Intent(Intent.ACTION_SEND).setClass(RuntimeEnvironment.getApplication(), Report.class)
				.setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, photo("loggedout"));
		// Report is still started from an outside share; it reports the missing login with a toast
		// and finishes at once.
		Report report = openReport(send);
		assertEquals(string(R.string.mustBeLoggedIn), ShadowToast.getTextOfLatestToast());
		assertTrue(report.isFinishing());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void anImageSharedFromAnotherAppIsUploadedAndPostedWithTheReport() throws Exception {
		Intent send = new Intent(Intent.ACTION_SEND).setClass(RuntimeEnvironment.getApplication(), Report.class)
				.setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, photo("shared"));
		Report report = openReport(send);
		// The shared image is uploaded when the screen opens, and its id is stored before any
		// post.
		assertNotNull(report.imageId);
		assertEquals(View.VISIBLE, report.findViewById(R.id.ReportX).getVisibility());
		type(report, R.id.TitleBox, "Seen from my seat");
		tag(report, "jets", "New York Jets");
		// The action is clicked directly, not through post, since the photo is no longer the
		// default and no warning is expected.
		clickAction(report, R.drawable.post);
		assertEquals(ChannelPager.class.getName(), AppDriver.nextStarted().getComponent().getClassName());
		String post = serverPost("t2", "Seen from my seat");
		// The server's copy carries the uploaded image's id as img_id.
		assertTrue(post, post.contains("\"img_id\":\"" + report.imageId + "\""));
	}

	@Test
	public void aStockImageFromTheImagePickerIsPostedAndItsTeamsImagesAreOfferedNext() throws Exception {
		Report report = openReport();
		report.findViewById(R.id.photoSelector).performClick();
		// Item 0 of the photo dialog opens the image picker.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ImagePicker picker = AppDriver.startNext();
		GridView grid = (GridView) picker.findViewById(R.id.gridview);
		int celtics = -1;
		// Picks the grid position whose item is the Celtics image id; if it appears twice, the
		// last position is used.
		for (int i = 0; i < grid.getAdapter().getCount(); i++) if ("imgt7".equals(grid.getAdapter().getItem(i))) celtics = i;
		assertTrue(celtics >= 0);
		grid.performItemClick(null, celtics, 0);
		AppDriver.settle();
		backToReport(AppDriver.nextStarted());
		assertEquals("imgt7", report.imageId);
		// Picking a stock image sets both the image id and the team id, taken from the picked
		// image.
		assertEquals("t7", report.teamGameId);

		// the picker now shows the images of the post's team, the team's own first
		report.findViewById(R.id.photoSelector).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent again = AppDriver.nextStarted();
		// On reopening, the picker is told the post's team through the id extra.
		assertEquals("t7", again.getStringExtra("id"));
		picker = AppDriver.start(again);
		grid = (GridView) picker.findViewById(R.id.gridview);
		assertEquals("imgt7", grid.getAdapter().getItem(0));
		// The picker is closed so that only Report is left for the steps below.
		picker.finish();

		type(report, R.id.TitleBox, "Green day");
		tag(report, "celt", "Boston Celtics");
		clickAction(report, R.drawable.post);
		String post = serverPost("t7", "Green day");
		assertTrue(post, post.contains("\"img_id\":\"imgt7\""));
	}

	@Test
	public void theUsersOwnPhotoFromTheImagePickersGalleryIsUploaded() throws Exception {
		Report report = openReport();
		report.findViewById(R.id.photoSelector).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ImagePicker picker = AppDriver.startNext();
		clickAction(picker, R.drawable.choose_photo);
		// Item 2 of the choose-photo dialog asks the system for content through
		// ACTION_GET_CONTENT.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		Intent gallery = shadowOf(picker).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		// Hands back the registered JPEG as the gallery's result; the picker then finishes and
		// starts Report with it.
		shadowOf(picker).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(photo("gallery")));
		assertTrue(picker.isFinishing());
		String before = report.imageId;
		backToReport(AppDriver.nextStarted());
		assertNotNull(report.imageId);
		// A new id shows the user's own photo was uploaded, replacing the stock image's id.
		assertFalse(report.imageId.equals(before));
		// Once a photo is set, the choose-photo prompt is hidden.
		assertEquals(View.GONE, report.findViewById(R.id.ChoosePhoto).getVisibility());
	}

	@Test
	public void aPostWaitsForThePhotoStillUploadingAndAFailedUploadEndsTheWait() throws Exception {
		Report report = openReport();
		String stock = report.imageId;
		type(report, R.id.TitleBox, "Posted mid upload");
		tag(report, "jets", "New York Jets");
		// the picker hands back the user's photo (no looper turn: its upload is not back yet), then post
		Intent picked = new Intent(report, Report.class).putExtra("userPicture", true);
		// Called directly and without settle, so the upload has not finished when post is clicked
		// just below.
		report.onNewIntent(new Intent(picked).putExtra("outputFileUri", photo("midupload").toString()));
		clickAction(report, R.drawable.post);
		String post = serverPost("t2", "Posted mid upload");
		// The post went out only after the upload, since the image id changed and matches the
		// server's copy.
		assertFalse(report.imageId.equals(stock));
		assertTrue(post, post.contains("\"img_id\":\"" + report.imageId + "\""));

		// a photo that cannot be read closes New Post; the post that waited for it still goes out
		report = openReport();
		type(report, R.id.TitleBox, "Posted after a failed upload");
		tag(report, "jets", "New York Jets");
		// No stream is registered at this uri, so reading the photo fails.
		report.onNewIntent(new Intent(picked).putExtra("outputFileUri", "content://media/external/images/media/missing"));
		clickAction(report, R.drawable.post);
		// The failed read closes New Post, yet the post that waited for it is found in the Jets
		// channel below.
		assertTrue(report.isFinishing());
		assertNotNull(row(AppDriver.start(channelIntent("team/t2", "Jets")), "Posted after a failed upload"));
	}

	@Test
	public void aPollWithTwoAnswersIsPostedAsAPollWithItsAnswers() throws Exception {
		Report report = openReport();
		// Non-ASCII characters in the title and answers are checked to reach the server intact.
		type(report, R.id.TitleBox, "Playoffs this year, señor?");
		answer(report, R.id.Question1Layout, "Sí, surely");
		// The second answer's field is shown once the first answer is typed.
		assertEquals(View.VISIBLE, report.findViewById(R.id.Question2Layout).getVisibility());
		answer(report, R.id.Question2Layout, "No");
		tag(report, "mets", "New York Mets");
		post(report);
		String post = serverPost("t10", "Playoffs this year, señor?");
		// The server stores it as a poll, and both answers appear in its copy.
		assertTrue(post, post.contains("\"post_type\":\"poll\""));
		assertTrue(post, post.contains("Sí, surely"));
		assertTrue(post, post.contains("\"No\""));
	}

	@Test
	public void anUntaggedTeamNoLongerCounts() throws Exception {
		Report report = openReport();
		type(report, R.id.TitleBox, "Changed my mind");
		tag(report, "dodg", "Los Angeles Dodgers");
		report.findViewById(R.id.TagBoxLayout).performClick();
		ReportComplete picker = AppDriver.startNext();
		// The picker lists the tags already on the post; tapping one removes it.
		LinearLayout tagged = (LinearLayout) picker.findViewById(R.id.TaggedLayout);
		assertEquals(1, tagged.getChildCount());
		tagged.getChildAt(0).performClick();
		assertEquals(0, tagged.getChildCount());
		clickAction(picker, R.drawable.action_done);
		backToReport(AppDriver.nextStarted());
		// With the only tag removed, the tag line is empty, and posting is refused again.
		assertEquals("", ((TextView) report.findViewById(R.id.TagBox)).getText().toString());
		post(report);
		assertEquals(string(R.string.errorMessageAtLeast1TeamTag), latestMessage());
	}

	@Test
	public void theFacebookAndTwitterTogglesShareThePostForExtraPoints() throws Exception {
		GlobalUtil.facebookAuthed = true;
		GlobalUtil.twitterAuthed = true;
		Report report = openReport();
		// Each toggle is clicked only if its button is on the action bar, so a missing toggle does
		// not fail the test.
		if (findAction((ViewGroup) report.findViewById(R.id.actionbar), R.drawable.action_facebook) != null) {
			clickAction(report, R.drawable.action_facebook);
		}
		if (findAction((ViewGroup) report.findViewById(R.id.actionbar), R.drawable.action_twitter) != null) {
			clickAction(report, R.drawable.action_twitter);
		}
		type(report, R.id.TitleBox, "Shared everywhere");
		tag(report, "eagl", "Philadelphia Eagles");
		post(report);
		TextView points = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.points);
		// Both shares together earn twenty points, shown in the toast and stored on the server
		// profile.
		assertEquals("+20 points", points.getText().toString());
		assertTrue(TestServer.call("profile", "", session).contains("\"points\":20"));
	}

	@Test
	public void aPostThatCannotBeSentSaysSoAndStaysOpen() throws Exception {
		Report report = openReport();
		type(report, R.id.TitleBox, "Sent into the void");
		tag(report, "jets", "New York Jets");
		// The post is sent with the server down; tearDown restarts it.
		TestServer.stop();
		post(report);
		assertEquals(string(R.string.networkErrorOccurred), ShadowToast.getTextOfLatestToast());
		assertFalse(report.isFinishing());
		// The screen stays open and nothing starts, so the user can try again.
		assertNull(AppDriver.nextStarted());
	}

	@Test
	public void theContactsCursorsAreClosedOnceRead() throws Exception {
		// Two contacts in the fake address book.
		contacts("1", "Ann Archer", "555-0101", "2", "Bo Baker", "555-0102");
		openReport();
		// Opening the screen took three cursors on these contacts, and each was closed.
		assertEquals(3, FriendsTest.Contacts.handedOut.size());
		assertTrue(FriendsTest.Contacts.allClosed());
	}

	@Test
	public void theImageOfTheFirstTagIsTheTeamsThoughAContactIsTaggedAfterIt() throws Exception {
		// the contact's number comes after the team's id in the tags' map
		contacts("1", "Zed Zimmer", "555-0103");
		Report report = openReport();
		tag(report, "knic", "New York Knicks", "zed", "Zed Zimmer");
		// The post's image comes from the Knicks, the first tag, though a contact was tagged after
		// it.
		assertEquals("imgt5", report.imageId);
	}

	@Test
	public void aTeamImageThatCannotBeFetchedLeavesThePostsImage() throws Exception {
		Report report = openReport();
		String stock = report.imageId;
		// Builds by hand the result the tag picker would return: each id's type, and each shown
		// name's id, with no contacts removed.
		HashMap<String, String> types = new HashMap<String, String>();
		types.put("t5", "team");
		HashMap<String, String> names = new HashMap<String, String>();
		names.put("New York Knicks (NBA)", "t5");
		// the tag picker hands back a team while the server cannot be reached
		Intent tagged = new Intent(report, Report.class).putExtra("taggedDisplay", "New York Knicks (NBA)")
				.putExtra("mapOfIdsToTypes", types).putExtra("mapOfNamesToIds", names)
				.putExtra("deletedContacts", new HashMap<String, HashMap<String, String>>());
		// With the server down, fetching the tagged team's image fails.
		TestServer.stop();
		backToReport(tagged);
		// The failed fetch leaves the post's existing image in place.
		assertEquals(stock, report.imageId);
	}

	@Test
	public void theCameraPhotoArrivesThoughAndroidRecreatedTheScreenThatAskedForIt() throws Exception {
		// the image picker's camera was given its file (Robolectric starts no camera with a file address)
		ActivityController<ImagePicker> picker = Robolectric.buildActivity(ImagePicker.class,
				new Intent(RuntimeEnvironment.getApplication(), ImagePicker.class)).setup();
		AppDriver.settle();
		Uri file = Uri.fromFile(new File("/sdcard/tempCapture.jpg"));
		// Set by hand because Robolectric starts no camera; the check below holds only if this
		// value survives the recreation.
		picker.get().outputFileUri = file;
		picker.recreate();
		shadowOf(picker.get()).callOnActivityResult(ImagePicker.TAKE_PICTURE, Activity.RESULT_OK, null);
		// The picker passes the camera file on to Report as the outputFileUri extra.
		assertEquals(file.toString(), AppDriver.nextStarted().getStringExtra("outputFileUri"));

		// New Post's own camera
		Report report = openReport();
		// The JPEG is registered at the file uri, so the camera's file can be read after
		// recreation.
		report.outputFileUri = photo(Uri.fromFile(new File("/sdcard/tmp")));
		controller.recreate();
		// recreate replaces the activity, so the new instance must be fetched before the result is
		// delivered to it.
		report = controller.get();
		shadowOf(report).callOnActivityResult(Report.TAKE_PICTURE, Activity.RESULT_OK, null);
		AppDriver.settle();
		assertFalse(report.isFinishing());
		// The camera photo was read: the screen stays open and shows the ReportX control.
		assertEquals(View.VISIBLE, report.findViewById(R.id.ReportX).getVisibility());
	}
}
