/*
 * Robolectric tests of the app's start path and of the ChannelPager it opens on "All Sports". They
 * cover Main's version check and no-network dialog, the news feed's first page, paging and pull to
 * refresh, and game rows that open a chat. Each test seeds data through TestServer calls, builds
 * an activity and calls AppDriver.settle before asserting. Intents that screens start are read
 * back in order with AppDriver.nextStarted. The server state that some tests change (version pair,
 * running server) is restored in tearDown so it cannot leak into the next test.
 */
package com.evverel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.adapter.GameListAdapter;
import com.adapter.NewsFeedAdapter;
import com.evverel.server.EvverelServer;
import com.evverel.server.TestServer;
import com.markupartist.android.widget.PullToRefreshListView;
import com.util.GlobalUtil;
import com.util.JSONUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(EvverelTestRunner.class)
public class StartTest {

	@Before
	public void setUp() {
		AppDriver.setUp();
		GlobalUtil.hideWelcomeScreen();
	}

	@After
	public void tearDown() {
		// Resets the version pair that the two version tests change, then brings back the server
		// that theServerDownShowsTheNoNetworkDialog stops.
		EvverelServer.setVersion("6.21", "6.0");
		TestServer.ensureStarted();
	}

	private Main startMain() {
		// setup() takes Main through create, start and resume; the settle afterwards lets the work
		// it began finish before any dialog or started intent is inspected.
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		AppDriver.settle();
		return main;
	}

	/** The list of the pager's page whose adapter is of the given class. */
	static ListView pageList(ChannelPager pager, Class<?> adapterClass) {
		// ViewPager only holds views for pages near the current item, so a page that was never
		// selected has no child here and the search ends in the AssertionError.
		ViewPager viewPager = (ViewPager) pager.findViewById(R.id.pager);
		for (int i = 0; i < viewPager.getChildCount(); i++) {
			ListView list = (ListView) viewPager.getChildAt(i).findViewById(android.R.id.list);
			// A ListView with header views wraps its adapter in a HeaderViewListAdapter, so the
			// page's own adapter class is matched on the wrapped one.
			if (list.getAdapter() instanceof HeaderViewListAdapter
					&& adapterClass.isInstance(((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter())) {
				return list;
			}
		}
		throw new AssertionError("no page shows a " + adapterClass.getSimpleName());
	}

	private static List<String> titles(ListView list) {
		// Keeps only news rows, so header and other row kinds add no title; the list's size is the
		// number of news items shown.
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object row = list.getAdapter().getItem(i);
			if (row instanceof NewsFeedAdapter.NewsRow) titles.add(((NewsFeedAdapter.NewsRow) row).content);
		}
		return titles;
	}

	@Test
	public void startShowsAllSportsWithTheServersPagesAndRows() throws Exception {
		String session = TestServer.signUp("starter@evverel.test", "Star Ter");
		// Posted before Main starts, so this report is already on the server when the feed loads.
		TestServer.call("post_report", "", session, "title", "Hello from the start", "description", "d", "image_id", "img1", "tagged", "team:t1,");
		startMain();
		// Main does not show the feed itself: it starts ChannelPager, and that intent is then
		// launched by hand.
		Intent intent = AppDriver.nextStarted();
		assertEquals(ChannelPager.class.getName(), intent.getComponent().getClassName());
		assertEquals("All Sports", intent.getStringExtra("displayText"));

		ChannelPager pager = AppDriver.start(intent);
		ViewPager viewPager = (ViewPager) pager.findViewById(R.id.pager);
		ChannelPager.ChannelTitleAdapter pages = (ChannelPager.ChannelTitleAdapter) viewPager.getAdapter();
		assertTrue(pages.getCount() >= 2);
		ListView list = pageList(pager, NewsFeedAdapter.class);
		// The report posted at the start of this test is expected as the first news title.
		assertEquals("Hello from the start", titles(list).get(0));
	}

	@Test
	public void aWifiOnlyTabletOutOfWifiShowsTheNoNetworkDialog() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No mobile network at all and a disconnected wifi network: a wifi-only device out of wifi
		// range.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
		// Opens ChannelPager directly with the extras these tests use for the All Sports channel,
		// skipping Main.
		Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ChannelPager.class);
		intent.putExtra("urlEnding", "all").putExtra("noFav", true).putExtra("displayText", "All Sports");
		AppDriver.start(intent);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(RuntimeEnvironment_string(R.string.errorNoNetwork), shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void anOlderButAcceptableVersionAsksToUpdateAndCanGoOn() throws Exception {
		// With the second value at 6.0 the dialog lets the user go on; the next test shows that at
		// 6.5 the same button ends the app.
		EvverelServer.setVersion("7.0", "6.0");
		startMain();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// The negative button skips the update here, and the start path goes on to ChannelPager.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppDriver.settle();
		assertEquals(ChannelPager.class.getName(), AppDriver.nextStarted().getComponent().getClassName());
	}

	@Test
	public void anOutdatedVersionOnlyOffersTheUpdate() throws Exception {
		EvverelServer.setVersion("7.0", "6.5");
		Main main = startMain();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The same negative button as in the test above, but here it finishes Main and starts
		// nothing.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppDriver.settle();
		assertTrue(main.isFinishing());
		assertNull(AppDriver.nextStarted());
	}

	@Test
	public void theServerDownShowsTheNoNetworkDialog() throws Exception {
		// With the server down Main shows the no-network message and opens no channel; tearDown
		// restarts the server.
		TestServer.stop();
		startMain();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertEquals(RuntimeEnvironment_string(R.string.errorNoNetwork), shadowOf(dialog).getMessage().toString());
		assertNull(AppDriver.nextStarted());
	}

	private static String RuntimeEnvironment_string(int id) {
		return org.robolectric.RuntimeEnvironment.getApplication().getString(id);
	}

	@Test
	public void scrollingToTheEndLoadsTheNextPageAndPullingRefreshes() throws Exception {
		String session = TestServer.signUp("pager@evverel.test", "Page Turner");
		// 22 posts is more than one page: the first load shows 20 news rows, as checked below.
		for (int i = 0; i < 22; i++) {
			TestServer.call("post_report", "", session, "title", "Paging post " + i, "description", "d", "image_id", "img1", "tagged", "team:t1,");
		}
		Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ChannelPager.class);
		intent.putExtra("urlEnding", "all").putExtra("noFav", true).putExtra("displayText", "All Sports");
		ChannelPager pager = AppDriver.start(intent);
		ListView list = pageList(pager, NewsFeedAdapter.class);
		assertEquals(20, titles(list).size());

		EvverelListView evverelList = (EvverelListView) list;
		// Reports the last row as the only visible one (first visible = count - 1, one visible,
		// total = count), which is what makes the list load its next page.
		evverelList.onScroll(list, list.getAdapter().getCount() - 1, 1, list.getAdapter().getCount());
		AppDriver.settle();
		// The second page must add at least some of the 2 posts left over from the first 20.
		assertTrue(titles(list).size() > 20);

		TestServer.call("post_report", "", session, "title", "Fresh off the press", "description", "d", "image_id", "img1", "tagged", "team:t1,");
		((PullToRefreshListView) list).onRefresh();
		AppDriver.settle();
		assertEquals("Fresh off the press", titles(list).get(0));
	}

	@Test
	public void aGameOpensItsChatOnlyOnceTheDiscussionIsOpen() throws Exception {
		Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ChannelPager.class);
		intent.putExtra("urlEnding", "all").putExtra("noFav", true).putExtra("displayText", "All Sports");
		ChannelPager pager = AppDriver.start(intent);
		ViewPager viewPager = (ViewPager) pager.findViewById(R.id.pager);
		ChannelPager.ChannelTitleAdapter pages = (ChannelPager.ChannelTitleAdapter) viewPager.getAdapter();
		int games = -1;
		// Keeps the last page whose title contains "game" in any case.
		for (int i = 0; i < pages.getCount(); i++) if (pages.getTitle(i).toLowerCase().contains("game")) games = i;
		// Selecting the page makes ViewPager create its view, which pageList needs.
		viewPager.setCurrentItem(games);
		AppDriver.settle();
		ListView list = pageList(pager, GameListAdapter.class);
		int open = -1, closed = -1;
		List<String> days = new ArrayList<String>();
		// Starts at 1 so row 0 is never taken as a game. The indexes are list positions, the same
		// positions that performItemClick is given below.
		for (int i = 1; i < list.getAdapter().getCount(); i++) {
			Object row = list.getAdapter().getItem(i);
			if (row instanceof GameListAdapter.SectionRow) days.add(((GameListAdapter.SectionRow) row).sectionHeader);
			if (row instanceof JSONUtil.Game) {
				// An empty time-left string counts as a game whose discussion has opened; any
				// other text counts as not yet open. The last row of each kind is kept.
				if (com.util.DateUtil.returnTimeLeft(((JSONUtil.Game) row).discussionStart).equals("")) open = i;
				else closed = i;
			}
		}
		// games an hour either side of now: one of them is today
		assertTrue(days.toString(), days.contains("Today"));
		// A game whose discussion has not opened only shows a toast and starts no screen.
		list.performItemClick(null, closed, 0);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(pager.getString(R.string.toastGameDiscussionNotOpen)));
		assertNull(AppDriver.nextStarted());
		list.performItemClick(null, open, 0);
		// The open game starts ItemDetailView with the gameChat flag set.
		Intent chat = AppDriver.nextStarted();
		assertEquals(ItemDetailView.class.getName(), chat.getComponent().getClassName());
		assertTrue(chat.getBooleanExtra("gameChat", false));
	}
}
