/*
 * Robolectric tests of what a logged-in user sees and sets. They cover the notification bar on
 * ChannelPager, YouPager's profile, notification, team and leaderboard pages, and links routed
 * through LinkInterceptor and UserInterceptor. They also cover the preference screens and the
 * status bar notifications from NotifyService, boot and pushes. setUp logs in a new user for every
 * test, and helpers seed posts that another user comments on, so each test starts from its own
 * count of unseen notifications on the server. TestServer responses are read with a small regex
 * helper, and screens are driven through AppDriver, which starts activities, settles background
 * work and returns the intents those screens start. Service controllers the tests create are kept
 * in a list and destroyed afterwards.
 */
package com.evverel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.adapter.HomeListAdapter;
import com.adapter.NewsFeedAdapter;
import com.adapter.NotificationAdapter;
import com.evverel.server.TestServer;
import com.urbanairship.push.PushManager;
import com.util.GlobalUtil;
import com.util.LoginUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(EvverelTestRunner.class)
public class YouTest {
	/**
	 * Controllers of services a test created, each destroyed in tearDown.
	 */
	private final List<ServiceController<?>> services = new ArrayList<ServiceController<?>>();
	/**
	 * Static so the slow time-format warm-up below runs once, not before every test.
	 */
	private static boolean timeFormatsLoaded = false;
	private Application app;
	private String session;

	@Before
	public void setUp() throws Exception {
		AppDriver.setUp();
		GlobalUtil.hideWelcomeScreen();
		app = RuntimeEnvironment.getApplication();
		if (!timeFormatsLoaded) {
			// the first relative time loads ICU's data for many seconds; not inside a settle
			android.text.format.DateUtils.getRelativeTimeSpanString(0);
			android.text.format.DateUtils.formatDateRange(app, 0, 0, 0);
			timeFormatsLoaded = true;
		}
		// The nanoTime suffix gives every test a new account, so no notifications or posts carry
		// over from earlier tests.
		session = AppDriver.logIn("you" + System.nanoTime() + "@evverel.test", "Yolanda You");
	}

	@After
	public void tearDown() {
		// stops the refresh thread of NotifyService
		for (ServiceController<?> s : services) s.destroy();
	}

	private static String field(String json, String name) {
		// Matches "name": followed by an optional quote and takes characters up to the next quote,
		// comma or brace. For {"id":"s9","notifications":3}, "id" gives s9 and "notifications"
		// gives 3. Only the first match counts, and a value that holds a comma is cut at it.
		Matcher m = Pattern.compile("\"" + name + "\":\"?([^\",}]+)").matcher(json);
		// A missing field fails the test with the whole response as its message.
		assertTrue(json, m.find());
		return m.group(1);
	}

	/** Posts an item as the logged in user and has another user comment on it; returns its id. */
	private String postCommentedOnByAnother(String title) throws Exception {
		// Posting as the logged-in user makes them the owner, so the other user's comment gives
		// them one new notification.
		String post = field(TestServer.call("post_report", "", session, "title", title, "description", "d",
				"image_id", "img1", "tagged", "team:t1,"), "id");
		// A new commenter for each call, so repeated calls never reuse an account; the name Otto
		// is what the bar and push texts show.
		String other = TestServer.signUp("other" + System.nanoTime() + "@evverel.test", "Otto");
		TestServer.call("shareable_comment_post", post, other, "text", "Great call");
		return post;
	}

	private int freshNotifications() throws Exception {
		// The server's count of notifications the user has not yet seen, read as an int.
		return Integer.parseInt(field(TestServer.call("notification_count_url", "", session), "notifications"));
	}

	private ChannelPager startChannel() throws Exception {
		Intent intent = new Intent(app, ChannelPager.class);
		intent.putExtra("urlEnding", "all").putExtra("noFav", true).putExtra("displayText", "All Sports");
		return AppDriver.start(intent);
	}

	private static ListAdapter page(YouPager you, int position) {
		((ViewPager) you.findViewById(R.id.pager)).setCurrentItem(position);
		AppDriver.settle();
		return you.fragments.get(position).getListAdapter();
	}

	/** Taps a preference in the list of its screen. */
	@SuppressWarnings("deprecation")
	private static void click(android.preference.PreferenceActivity screen, android.preference.Preference preference) {
		// Category rows also sit in the root adapter, so the preference's row is found by identity
		// and clicked at that flattened position.
		ListAdapter root = screen.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < root.getCount(); i++) {
			if (root.getItem(i) == preference) {
				screen.getListView().performItemClick(null, i, 0);
				return;
			}
		}
		throw new AssertionError("no preference " + preference.getKey());
	}

	private static String started(Intent intent) {
		// Fails with a clear message instead of a NullPointerException when no intent was started.
		assertNotNull("nothing was started", intent);
		return intent.getComponent().getClassName();
	}

	// ---------------------------------------------------------------- notification bar

	@Test
	public void aCommentByAnotherUserShowsInTheBarAndDismissingClearsIt() throws Exception {
		postCommentedOnByAnother("Bar post");
		ChannelPager channel = startChannel();

		View bar = channel.findViewById(R.id.Notification);
		// One comment by another user, made before the channel opens, is enough to show the bar
		// with its text.
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals("Otto commented on your post",
				((TextView) bar.findViewById(R.id.NotificationTextNoPoints)).getText().toString());

		// Closing the bar also marks the notification seen on the server, so the unseen count
		// drops to 0.
		bar.findViewById(R.id.closeX).performClick();
		AppDriver.settle();
		assertEquals(View.GONE, bar.getVisibility());
		assertEquals(0, freshNotifications());
	}

	@Test
	public void theBarOpensTheItemOrSeveralNotificationsOnTheYouPager() throws Exception {
		String post = postCommentedOnByAnother("One post");
		View bar = startChannel().findViewById(R.id.Notification);
		// With a single notification the bar opens that item directly, scrolled to the comment,
		// and then hides.
		bar.performClick();
		Intent detail = AppDriver.nextStarted();
		assertEquals(ItemDetailView.class.getName(), started(detail));
		assertEquals(post, detail.getStringExtra("shareableid"));
		assertTrue(detail.getBooleanExtra("scrollToComment", false));
		assertEquals(View.GONE, bar.getVisibility());

		postCommentedOnByAnother("Another post");
		bar = startChannel().findViewById(R.id.Notification);
		// Once the second post is commented on, the count text shows 2, and a tap opens YouPager
		// on its notifications instead of a single item.
		assertTrue(((TextView) bar.findViewById(R.id.NotificationCountText)).getText().toString().contains("2"));
		bar.performClick();
		Intent you = AppDriver.nextStarted();
		assertEquals(YouPager.class.getName(), started(you));
		assertTrue(you.getBooleanExtra("notification", false));
	}

	@Test
	public void theBarHidesOnceTheNotificationsAreClearedElsewhere() throws Exception {
		postCommentedOnByAnother("Cleared post");
		ChannelPager channel = startChannel();
		RelativeLayout bar = (RelativeLayout) channel.findViewById(R.id.Notification);
		assertEquals(View.VISIBLE, bar.getVisibility());

		// The notifications are cleared on the server only; re-running the bar's check on the same
		// bar view must then hide it.
		TestServer.call("notifications_clear", "", session);
		new GlobalUtil.checkForNotification(bar, channel, false, false).execute();
		AppDriver.settle();
		assertEquals(View.GONE, bar.getVisibility());
	}

	// ---------------------------------------------------------------- the You pages

	@Test
	public void theYouPagesLoadProfileNotificationsTeamsAndLeaderboard() throws Exception {
		// Following team t1 is what puts a team row on the HOME page.
		TestServer.call("follow_url", "team/t1", session);
		String post = postCommentedOnByAnother("Listed post");
		YouPager you = AppDriver.start(new Intent(app, YouPager.class));

		ListAdapter profile = page(you, YouPager.PROFILE);
		assertEquals("Yolanda You", ((NewsFeedAdapter.ProfileNameRow) profile.getItem(0)).displayName);
		// loaded beside Profile, not yet seen
		assertEquals(1, freshNotifications());

		// Opening this page marks the notification seen, which the count check after it relies on.
		ListAdapter notifications = page(you, YouPager.NOTIFICATIONS);
		NotificationAdapter.NotificationItem item = (NotificationAdapter.NotificationItem) notifications.getItem(0);
		assertEquals("Listed post", item.title);
		assertEquals(post, item.shareableId);
		// seen on the page, so no longer new
		assertEquals(0, freshNotifications());

		ListAdapter teams = page(you, YouPager.HOME);
		boolean team = false;
		// Passes if any row of the page is a team row.
		for (int i = 0; i < teams.getCount(); i++) team |= teams.getItem(i) instanceof HomeListAdapter.TeamOldRow;
		assertTrue(team);
		// a newer post on the team is its news line once the page loads again
		TestServer.call("post_report", "", session, "title", "Newer team post", "description", "d", "image_id", "img1", "tagged", "team:t1,");
		// teams is the adapter fetched before the reload, so the check below relies on the reload
		// refilling that same adapter.
		you.fragments.get(YouPager.HOME).reload();
		AppDriver.settle();
		for (int i = 0; i < teams.getCount(); i++) {
			if (teams.getItem(i) instanceof HomeListAdapter.TeamOldRow) assertEquals("Newer team post", ((HomeListAdapter.TeamOldRow) teams.getItem(i)).newsText);
		}

		ListAdapter leaders = page(you, YouPager.LEADERBOARD);
		assertTrue(leaders.getCount() > 0);
		ListView list = you.fragments.get(YouPager.LEADERBOARD).getListView();
		// getView builds a new row view and clicks it, so this tests the row's own click listener,
		// not ListView's item click.
		leaders.getView(0, null, list).performClick();
		Intent board = AppDriver.nextStarted();
		assertEquals(FanList.class.getName(), started(board));
		assertEquals("leaderboard", board.getStringExtra("type"));
	}

	@Test
	public void aNotificationRowOpensItsItemAndATeamRowItsFeed() throws Exception {
		TestServer.call("follow_url", "team/t1", session);
		String post = postCommentedOnByAnother("Row post");
		// The notification extra makes YouPager open on its NOTIFICATIONS page, as the next
		// assertion checks.
		YouPager you = AppDriver.start(new Intent(app, YouPager.class).putExtra("notification", true));
		assertEquals(YouPager.NOTIFICATIONS, ((ViewPager) you.findViewById(R.id.pager)).getCurrentItem());
		ListView list = you.fragments.get(YouPager.NOTIFICATIONS).getListView();
		list.getAdapter().getView(0, null, list).performClick();
		// The notification row starts its item for a result, so it is read through the shadow's
		// started-for-result record instead of AppDriver.
		Intent detail = shadowOf(you).getNextStartedActivityForResult().intent;
		assertEquals(post, detail.getStringExtra("shareableid"));

		ListAdapter teams = page(you, YouPager.HOME);
		list = you.fragments.get(YouPager.HOME).getListView();
		for (int i = 0; i < teams.getCount(); i++) {
			if (teams.getItem(i) instanceof HomeListAdapter.TeamOldRow) {
				// Clicks the first team row only.
				list.performItemClick(null, i, 0);
				break;
			}
		}
		Intent feed = AppDriver.nextStarted();
		assertEquals(NewsFeed.class.getName(), started(feed));
		// A team row opens NewsFeed with type 2 and the team's id.
		assertEquals(2, feed.getIntExtra("type", 0));
		assertEquals("t1", feed.getStringExtra("idOfItem"));
	}

	@Test
	public void theProfileOffersToCompleteItAndToPickANewPicture() throws Exception {
		YouPager you = AppDriver.start(new Intent(app, YouPager.class));
		ListView list = you.fragments.get(YouPager.PROFILE).getListView();
		View profile = list.getAdapter().getView(0, null, list);
		// The profile row's complete-profile part opens a dialog that offers adding teams and
		// picking a picture.
		profile.findViewById(R.id.CompleteProfileLayout).performClick();
		android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.add2teams).getVisibility());

		dialog.findViewById(R.id.setprofilepic).performClick();
		// The picture is picked for a result through a GET_CONTENT intent for any image type.
		Intent pick = shadowOf(you).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());
	}

	@Test
	public void theProfilePageLoadsMoreAtItsEnd() throws Exception {
		// 22 posts: 20 come with the first load, as the paging test in StartTest shows, so one
		// more request adds the remaining 2.
		for (int i = 0; i < 22; i++) {
			TestServer.call("post_report", "", session, "title", "Mine " + i, "description", "d", "image_id", "img1", "tagged", "team:t1,");
		}
		YouPager you = AppDriver.start(new Intent(app, YouPager.class));
		YouPager.MyFragment profile = you.fragments.get(YouPager.PROFILE);
		int before = profile.getListAdapter().getCount();
		profile.requestMore();
		AppDriver.settle();
		assertEquals(before + 2, profile.getListAdapter().getCount());
		// A null cursor after the last page means there is nothing more to ask for; a further
		// request adds no rows.
		assertNull(profile.cursor);
		profile.requestMore();
		AppDriver.settle();
		assertEquals(before + 2, profile.getListAdapter().getCount());
	}

	// ---------------------------------------------------------------- links

	/** Opens a link as Android would, through LinkInterceptor and the YouPager; returns what it opens. */
	private Intent openLink(String link) throws Exception {
		// LinkInterceptor gets the link as a VIEW intent, the way the system would deliver it.
		Robolectric.buildActivity(LinkInterceptor.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
		Intent next = AppDriver.nextStarted();
		// An intent with no component is implicit, for example one carrying a userhitpost link,
		// and is returned as it is for the caller to follow.
		if (next.getComponent() == null) {
			return next;
		}
		assertEquals(YouPager.class.getName(), started(next));
		// Every other link goes through YouPager, which is started in turn; the screen it starts
		// is what the link opens.
		AppDriver.start(next);
		return AppDriver.nextStarted();
	}

	@Test
	public void eachLinkFormatOpensItsScreen() throws Exception {
		Intent i = openLink("http://www.evverel.com/s/p/s1");
		assertEquals(ItemDetailView.class.getName(), started(i));
		assertEquals("s1", i.getStringExtra("shareableid"));

		i = openLink("http://www.evverel.com/?type=activity&sid=s2");
		assertEquals(ItemDetailView.class.getName(), started(i));
		assertEquals("s2", i.getStringExtra("shareableid"));

		i = openLink("http://www.evverel.com/?type=altimage&sid=s3&iid=img2");
		assertEquals(ItemDetailView.class.getName(), started(i));
		assertEquals("s3", i.getStringExtra("shareableid"));
		assertEquals("img2", i.getStringExtra("galleryimageid"));

		i = openLink("http://www.evverel.com/?id=img3&type=report&eid=t5&etype=team&ename=Bears");
		assertEquals(Report.class.getName(), started(i));
		assertEquals("img3", i.getStringExtra("imgId"));
		assertEquals("t5", i.getStringExtra("teamId"));
		assertEquals("team", i.getStringExtra("typeOfId"));
		assertEquals("Bears", i.getStringExtra("title"));

		i = openLink("http://www.evverel.com/?type=preferences");
		assertEquals(Preferences.class.getName(), started(i));

		i = openLink("http://www.evverel.com/?id=u3&type=user");
		// A user link becomes an implicit userhitpost intent, which UserInterceptor then turns
		// into that user's feed.
		assertEquals("userhitpost://u3", i.getDataString());
		Robolectric.buildActivity(UserInterceptor.class, i).setup();
		Intent feed = AppDriver.nextStarted();
		assertEquals(NewsFeed.class.getName(), started(feed));
		// A user feed is NewsFeed with type 4 and the user's id.
		assertEquals(4, feed.getIntExtra("type", 0));
		assertEquals("u3", feed.getStringExtra("idOfItem"));
	}

	@Test
	public void theUsersOwnLinkOpensTheProfilePageAndPreferencesNeedNoLogIn() throws Exception {
		// The user's own id is read from the server's profile and set locally, so UserInterceptor
		// can tell this link is the user's own.
		String me = field(TestServer.call("profile", "", session), "id");
		LoginUtil.setUserId(me);
		Robolectric.buildActivity(UserInterceptor.class, new Intent(Intent.ACTION_VIEW, GlobalUtil.getUserProfileUri(me))).setup();
		Intent you = AppDriver.nextStarted();
		assertEquals(YouPager.class.getName(), started(you));
		// The user's own link opens YouPager on the profile, not a user feed.
		assertTrue(you.getBooleanExtra("profile", false));

		// Logged out, the same preferences link opens the logged-out preference screen.
		GlobalUtil.loggedIn = false;
		assertEquals(PreferencesLoggedOut.class.getName(), started(openLink("http://www.evverel.com/?type=preferences")));
	}

	// ---------------------------------------------------------------- preferences

	@Test
	public void aNotificationPreferenceChangeIsKept() throws Exception {
		Preferences prefs = AppDriver.start(new Intent(app, Preferences.class));
		Thread.sleep(500);
		AppDriver.settle();
		android.preference.PreferenceCategory cat =
				(android.preference.PreferenceCategory) prefs.findPreference("notifications");
		// The first preference of the notifications category; for a new user its follow_email side
		// is checked.
		com.util.DualTogglePreference followsMe = (com.util.DualTogglePreference) cat.getPreference(0);
		assertEquals("follow_email", followsMe.getLeftKey());
		assertTrue(followsMe.isLeftChecked());

		// Clicking the left toggle of a fresh row view must send false for follow_email to the
		// server.
		followsMe.getView(null, null).findViewById(R.id.left).performClick();
		AppDriver.settle();
		assertTrue(TestServer.call("get_preferences_data", "", session).contains("{\"id\":\"follow_email\",\"value\":false}"));

		// A newly started screen reads the values back: the left side is now off and the right
		// side is unchanged.
		prefs = AppDriver.start(new Intent(app, Preferences.class));
		Thread.sleep(500);
		AppDriver.settle();
		followsMe = (com.util.DualTogglePreference)
				((android.preference.PreferenceCategory) prefs.findPreference("notifications")).getPreference(0);
		assertFalse(followsMe.isLeftChecked());
		assertTrue(followsMe.isRightChecked());
	}

	@Test
	public void aSharingDefaultIsKeptOnlyWhenConnected() throws Exception {
		// Without Facebook authorisation the Facebook sharing default is disabled and cannot be
		// set.
		GlobalUtil.facebookAuthed = false;
		Preferences prefs = AppDriver.start(new Intent(app, Preferences.class));
		android.preference.CheckBoxPreference facebook =
				(android.preference.CheckBoxPreference) prefs.findPreference("facebookDefault");
		assertFalse(facebook.isEnabled());

		// After authorising on the server, a new screen enables the option, and clicking it sets
		// the local default and some fb setting to true on the server.
		TestServer.call("facebook_auth", "", session);
		prefs = AppDriver.start(new Intent(app, Preferences.class));
		facebook = (android.preference.CheckBoxPreference) prefs.findPreference("facebookDefault");
		assertTrue(facebook.isEnabled());
		click(prefs, facebook);
		AppDriver.settle();
		assertTrue(GlobalUtil.facebookDefault());
		assertTrue(TestServer.call("get_preferences_data", "", session).matches(".*\"id\":\"fb[a-z_]*\",\"value\":true.*"));
	}

	@Test
	public void vibrateSoundAndOngoingSettingsAreKeptAndApplied() throws Exception {
		Preferences prefs = AppDriver.start(new Intent(app, Preferences.class));
		android.preference.CheckBoxPreference vibrate =
				(android.preference.CheckBoxPreference) prefs.findPreference("vibrateOnNotification");
		// The vibrate setting is on at first, so one click turns it off locally, checked right
		// away without a settle.
		click(prefs, vibrate);
		assertFalse(GlobalUtil.getVibrateEnabled());
		PushManager.shared().deliverPush(app, "Quiet push");
		AppDriver.settle();
		// The vibrate bit of the pushed notification's defaults must be clear.
		assertEquals(0, latestNotification().defaults & Notification.DEFAULT_VIBRATE);

		Uri chosen = Uri.parse("content://media/internal/audio/media/7");
		// a sound the device has
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, chosen), new ShadowMediaPlayer.MediaInfo());
		// The sound preference starts a ringtone picker for a result; feeding the chosen URI back
		// as RESULT_OK stands in for the user's pick.
		click(prefs, prefs.findPreference("soundOnNotification"));
		shadowOf(prefs).receiveResult(shadowOf(prefs).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, chosen));
		PushManager.shared().deliverPush(app, "Loud push");
		AppDriver.settle();
		// The next push must use the picked sound.
		assertEquals(chosen, latestNotification().sound);

		android.preference.CheckBoxPreference ongoing =
				(android.preference.CheckBoxPreference) prefs.findPreference("ongoingNotification");
		click(prefs, ongoing);
		assertFalse(GlobalUtil.getOngoingEnabled());
		// Turning the ongoing notification off must start NotifyService with a remove extra.
		Intent remove = shadowOf(app).getNextStartedService();
		assertEquals(NotifyService.class.getName(), remove.getComponent().getClassName());
		assertTrue(remove.hasExtra("remove"));
	}

	// ---------------------------------------------------------------- status bar: trending, boot, push

	private Notification latestNotification() {
		// Notifications in the order they were posted; the last one is the newest, and none at all
		// fails the test.
		List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertFalse(all.isEmpty());
		return all.get(all.size() - 1);
	}

	@Test
	public void theTrendingNotificationOpensItsItem() throws Exception {
		// create() runs onCreate and startCommand runs onStartCommand, so both can start a refresh
		// thread.
		ServiceController<NotifyService> service = Robolectric.buildService(NotifyService.class).create().startCommand(0, 1);
		services.add(service);
		AppDriver.settle();
		// the start command's refresh thread takes over from onCreate's
		int refreshing = 0;
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			// Counts stack frames of UpdateRunnable across all live threads; exactly one means the
			// start command's thread replaced onCreate's instead of adding a second.
			for (StackTraceElement e : stack) if (e.getClassName().equals(NotifyService.class.getName() + "$UpdateRunnable")) refreshing++;
		}
		assertEquals(1, refreshing);
		// The trending notification is posted under id 30.
		Notification trending = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(30);
		assertNotNull(trending);
		assertTrue(shadowOf(trending).getContentTitle().toString().startsWith("Trending"));

		// The notification's tap opens ChannelPager, which forwards to ItemDetailView with the
		// same shareableid the notification carried.
		Intent open = shadowOf(trending.contentIntent).getSavedIntent();
		assertEquals(ChannelPager.class.getName(), started(open));
		AppDriver.start(open);
		Intent detail = AppDriver.nextStarted();
		assertEquals(ItemDetailView.class.getName(), started(detail));
		assertEquals(open.getStringExtra("shareableid"), detail.getStringExtra("shareableid"));
	}

	@Test
	public void bootStartsTheTrendingNotificationUnlessItIsTurnedOff() throws Exception {
		// Boot completion alone starts NotifyService.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		AppDriver.settle();
		assertEquals(NotifyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		PreferencesLoggedOut prefs = AppDriver.start(new Intent(app, PreferencesLoggedOut.class));
		android.preference.CheckBoxPreference ongoing =
				(android.preference.CheckBoxPreference) prefs.findPreference("ongoingNotification");
		click(prefs, ongoing);
		// getNextStartedService takes each intent off the record, so this consumes the remove
		// request. The null below then means the second boot started no service.
		assertTrue(shadowOf(app).getNextStartedService().hasExtra("remove"));
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		AppDriver.settle();
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void aPushIsCountedAndShownAndOpeningItClearsAndOpensTheNotifications() throws Exception {
		postCommentedOnByAnother("Pushed post");
		// The queue counter is static, so it is zeroed to make this test's count start from 0.
		IntentReceiver.notificationQueue = 0;
		PushManager.shared().deliverPush(app, "Otto commented on your post");
		AppDriver.settle();
		// One push counts one notification in the queue.
		assertEquals(1, IntentReceiver.notificationQueue);
		Notification push = latestNotification();
		assertEquals("Otto commented on your post", shadowOf(push).getContentText().toString());

		// Opening the push starts ClearNotificationsService and opens YouPager on its
		// notifications.
		push.contentIntent.send();
		AppDriver.settle();
		Intent clear = shadowOf(app).getNextStartedService();
		assertEquals(ClearNotificationsService.class.getName(), clear.getComponent().getClassName());
		Intent you = AppDriver.nextStarted();
		assertEquals(YouPager.class.getName(), started(you));
		assertTrue(you.getBooleanExtra("notification", false));

		// Only create() is run on the clearing service, so the queue and the server's unseen count
		// must reach 0 from its creation. It is added to the list so tearDown destroys it.
		services.add(Robolectric.buildService(ClearNotificationsService.class, clear).create());
		AppDriver.settle();
		assertEquals(0, IntentReceiver.notificationQueue);
		assertEquals(0, freshNotifications());
	}
}
